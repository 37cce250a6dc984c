/*
 * Asks the PST copier manager to remove one storage system by its device ID, keeping the result or
 * the CSMException for the task's caller.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

import java.util.Collections;

/**
 * Removes a storage system, by element ID, from the PST copier.
 */
public class RemoveSystemFromPSTCopierTask extends Command {
	private final String deviceID;

	public RemoveSystemFromPSTCopierTask(String deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// The manager takes a list, so the single ID is wrapped in an immutable one-element
			// list.
			addResult(getClient().getPSTCopierMgr().removeStorageSystems(Collections.singletonList(deviceID)));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
