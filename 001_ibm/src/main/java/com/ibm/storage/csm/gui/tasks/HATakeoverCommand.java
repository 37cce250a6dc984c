/*
 * Asks the HA manager to make this standby server active and records the result, or logs and
 * records a CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Makes this standby management server the active one.
 */
public class HATakeoverCommand extends Command {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getHAMgr().haTakeover());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
