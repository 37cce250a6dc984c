package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.Cluster;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.PasswordAuthentication;

/**
 * Adds a connection to a storage system (ess: the two clusters of an ESS/DS; HMC: a pair of
 * management consoles; svc; XIV) to the server, then has the hardware discovered again.
 */
public class AddStorageDeviceCommand extends Command {
	private final Cluster[] clusters;
	private final String type;

	public AddStorageDeviceCommand(Cluster[] clusters, String type) {
		this.clusters = clusters;
		this.type = type;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, type);
		try {
			ServerMappingResult result;
			if ("ess".equalsIgnoreCase(type)) {
				result = getClient().getESSMgr().addHardwareMapping(essParameters(clusters));
			} else if ("HMC".equalsIgnoreCase(type)) {
				result = getClient().getESSMgr().addHardwareMapping(hmcParameters(clusters));
			} else if ("svc".equalsIgnoreCase(type)) {
				result = getClient().getSVCMgr().addHardwareMapping(svcParameters(clusters[0]));
			} else {
				result = getClient().getXIVMgr().addHardwareMapping(xivConnection(clusters[0]));
			}
			addResult(result);
			if (result.isSuccessful()) {
				CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}

	/**
	 * address, port, user and password of cluster 0, then of cluster 1
	 */
	static String[] essParameters(Cluster[] clusters) {
		return new String[] { clusters[0].getIpAddress(), String.valueOf(clusters[0].getPort()), clusters[0].getUserName(),
				clusters[0].getPassword(), clusters[1].getIpAddress(), String.valueOf(clusters[1].getPort()), clusters[1].getUserName(),
				clusters[1].getPassword() };
	}

	/**
	 * address, user and password of the primary console, the address of the secondary, no site location
	 */
	static String[] hmcParameters(Cluster[] clusters) {
		return new String[] { clusters[0].getIpAddress(), clusters[0].getUserName(), clusters[0].getPassword(),
				clusters[1].getIpAddress(), null };
	}

	static String[] svcParameters(Cluster cluster) {
		return new String[] { cluster.getIpAddress(), cluster.getUserName(), cluster.getPassword() };
	}

	static XIVDirectConnection xivConnection(Cluster cluster) {
		return new XIVDirectConnection(cluster.getIpAddress(), new PasswordAuthentication(cluster.getUserName(),
				cluster.getPassword().toCharArray()));
	}
}
