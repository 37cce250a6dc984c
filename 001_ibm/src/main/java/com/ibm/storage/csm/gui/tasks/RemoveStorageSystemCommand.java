/*
 * Removes a storage system through the SVC, ESS or XIV manager chosen by its general type. It
 * removes the system from the local hardware manager only when that manager reports success.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Removes a storage system from the server's configuration by the manager of its type and, when
 * it is gone, from the hardware manager.
 */
public class RemoveStorageSystemCommand extends Command {
	private final StorageSystem storageSystem;

	public RemoveStorageSystemCommand(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, storageSystem.getName());
		try {
			String name = storageSystem.getName();
			ServerMappingResult result;
			// equals is called on the literal, so a null general type does not throw. Like any
			// type other than SVC or ESS, it falls through to the XIV manager.
			if ("SVC".equals(storageSystem.getGeneralType())) {
				result = getClient().getSVCMgr().removeStorageSystem(name);
			} else if ("ESS".equals(storageSystem.getGeneralType())) {
				result = getClient().getESSMgr().removeStorageSystem(name);
			} else {
				result = getClient().getXIVMgr().removeStorageSystem(name);
			}
			addResult(result);
			if (result.isSuccessful()) {
				CSMSystem.getHWManager().removeStorageSystem(name);
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
