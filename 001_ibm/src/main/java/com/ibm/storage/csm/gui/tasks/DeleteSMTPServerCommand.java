package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Removes the mail server setting, so no e-mail alerts are sent.
 */
public class DeleteSMTPServerCommand extends Command {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getEmailMgr().removeSMTPServer());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
