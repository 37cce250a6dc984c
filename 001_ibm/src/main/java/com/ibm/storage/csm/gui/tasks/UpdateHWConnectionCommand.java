/*
 * Updates a storage connection through the manager that the type string selects, building the
 * parameters with AddStorageDeviceCommand's builders. It queues a background hardware discovery
 * only when the update succeeds. A null connection ends the task at once with an IWNG3004E result.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.Cluster;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.Arrays;

/**
 * Changes the addresses and credentials of a storage connection on the server, then has the
 * hardware discovered again.
 */
public class UpdateHWConnectionCommand extends Command {
	private final HWConnection connection;
	private final Cluster[] clusters;
	private final String type;

	public UpdateHWConnectionCommand(HWConnection connection, Cluster[] clusters, String type) {
		this.connection = connection;
		this.clusters = clusters;
		this.type = type;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, type);
		// This check comes before any branch because the ESS and HMC branches read the connection;
		// the early return also skips the exit log.
		if (connection == null) {
			addResult(new GUIXMLResult("IWNG3004E", new String[] { "" }));
			return;
		}
		try {
			ServerMappingResult result;
			if ("ess".equalsIgnoreCase(type)) {
				// the device name finds the connection when its addresses change
				String[] parms = Arrays.copyOf(AddStorageDeviceCommand.essParameters(clusters), 9);
				parms[8] = connection.getServerConfig().getDeviceName();
				result = getClient().getESSMgr().updateHardwareMapping(parms);
			} else if ("HMC".equalsIgnoreCase(type)) {
				// the HMC connection is found by its location
				String[] parms = Arrays.copyOf(AddStorageDeviceCommand.hmcParameters(clusters), 6);
				parms[5] = connection.getServerLocation();
				result = getClient().getESSMgr().updateHardwareMapping(parms);
			} else if ("svc".equalsIgnoreCase(type)) {
				// The SVC and XIV updates use only the first cluster, so the array must hold at
				// least one.
				result = getClient().getSVCMgr().updateHardwareMapping(AddStorageDeviceCommand.svcParameters(clusters[0]));
			} else {
				result = getClient().getXIVMgr().updateHardwareMapping(AddStorageDeviceCommand.xivConnection(clusters[0]));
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
}
