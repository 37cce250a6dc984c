package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Writes the licence files into the export directory for download.
 */
public class ExportLicenseCommand extends Command {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().exportLicenseFiles());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
