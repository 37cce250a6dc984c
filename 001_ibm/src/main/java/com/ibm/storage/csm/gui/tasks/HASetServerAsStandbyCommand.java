/*
 * Asks the HA manager to make this server the standby of the active server given at construction,
 * recording the result or the logged CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Makes this management server the standby of the given active server.
 */
public class HASetServerAsStandbyCommand extends Command {
	/**
	 * Handed to setServerAsStandby as given; it is not checked here.
	 */
	private final String activeServer;

	public HASetServerAsStandbyCommand(String activeServer) {
		this.activeServer = activeServer;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getHAMgr().setServerAsStandby(activeServer));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
