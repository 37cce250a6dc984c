/*
 * Asks the server's HA manager to reconnect the active and standby servers and records the result;
 * a CSMException is logged and recorded.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Reconnects the active and the standby management server.
 */
public class HAReconnectCommand extends Command {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getHAMgr().reconnect());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
