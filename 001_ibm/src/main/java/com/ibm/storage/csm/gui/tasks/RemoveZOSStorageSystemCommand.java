/*
 * Removes a storage system from a z/OS connection, converting the box name to its ESS form first,
 * then queues a background hardware discovery.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Removes a storage system from a z/OS connection: from the native z/OS connection itself, or
 * from the named host system connection.
 */
public class RemoveZOSStorageSystemCommand extends Command {
	private static final String ZOS_NATIVE = "ZOS:NATIVE";
	private final String storageSystemName;
	private final String connectionName;

	public RemoveZOSStorageSystemCommand(String storageSystemName, String connectionName) {
		this.storageSystemName = storageSystemName;
		this.connectionName = connectionName;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, storageSystemName + " from " + connectionName);
		String boxName = HWLayerUtils.boxNameToESSName(storageSystemName);
		try {
			// A null connection name is handled like the native marker, so both remove from the
			// native z/OS connection; any other name goes to the proxy call.
			if (connectionName == null || ZOS_NATIVE.equals(connectionName)) {
				addResult(getClient().getESSMgr().removeStorageSystemFromZOS(boxName));
			} else {
				addResult(getClient().getESSMgr().removeStorageSystemFromProxy(connectionName, boxName));
			}
			// Discovery is queued whatever the removal result reports, and is skipped only when a
			// CSMException is thrown.
			CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
