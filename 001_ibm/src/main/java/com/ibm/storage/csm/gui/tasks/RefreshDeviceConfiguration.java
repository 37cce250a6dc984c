package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.storage.csm.gui.hw.StorageSystem;

/**
 * Has the server read the configuration of a storage system again, by the manager of its type.
 */
public class RefreshDeviceConfiguration extends Command {
	private final StorageSystem storageSystem;

	public RefreshDeviceConfiguration(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/**
	 * @return the server's manager of the storage system's type
	 */
	static IHwMgr getHwMgr(Command command, StorageSystem storageSystem) {
		String type = storageSystem.getGeneralType();
		if ("SVC".equals(type)) {
			return command.getClient().getSVCMgr();
		}
		if ("ESS".equals(type)) {
			return command.getClient().getESSMgr();
		}
		return command.getClient().getXIVMgr();
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, storageSystem.getName());
		try {
			addResult(getHwMgr(this, storageSystem).refreshStorageSystemConfigSynchronous(storageSystem.getName()));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
