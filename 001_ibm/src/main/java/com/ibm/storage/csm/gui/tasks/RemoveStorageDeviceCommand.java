/*
 * Removes a storage connection through the manager that matches its connection class. It drops the
 * connection from the local hardware manager only when the server reports success. The result is
 * added either way, so a failed removal still shows its messages.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.ZOSConnection;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Removes a storage connection from the server and, when it is gone, from the hardware manager
 * with the storage systems only it reached.
 */
public class RemoveStorageDeviceCommand extends Command {
	private final HWConnection connection;

	public RemoveStorageDeviceCommand(HWConnection connection) {
		this.connection = connection;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, connection.getName());
		try {
			ServerMappingResult result;
			// The instanceof checks run in this order, and a connection of none of the three
			// classes goes to the ESS manager by its server location.
			if (connection instanceof ZOSConnection) {
				result = getClient().getESSMgr().removeZOSConnection(connection.getName());
			} else if (connection instanceof SVCDirectConnection) {
				result = getClient().getSVCMgr().removeHardwareMapping(connection.getServerLocation());
			} else if (connection instanceof XIVDirectConnection) {
				StorageSystem[] systems = connection.getStorageSystems();
				// An XIV connection is removed by the name of its first storage system, or by the
				// connection name when it lists none.
				result = getClient().getXIVMgr().removeStorageSystem(systems.length > 0 ? systems[0].getName() : connection.getName());
			} else {
				result = getClient().getESSMgr().removeHardwareMapping(connection.getServerLocation());
			}
			addResult(result);
			if (result.isSuccessful()) {
				CSMSystem.getHWManager().removeConnection(connection.getName());
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
