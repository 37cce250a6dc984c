/*
 * Queued task that hands the given storage system element IDs to the PST copier manager.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

import java.util.Arrays;

/**
 * Adds storage systems, by element ID, to the PST copier.
 */
public class AddSystemToPSTCopierTask extends Command {
	private final String[] deviceIDList;

	public AddSystemToPSTCopierTask(String[] deviceIDList) {
		this.deviceIDList = deviceIDList;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// Arrays.asList wraps the array without copying it, so all IDs go in one call with one
			// result.
			addResult(getClient().getPSTCopierMgr().addStorageSystems(Arrays.asList(deviceIDList)));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
