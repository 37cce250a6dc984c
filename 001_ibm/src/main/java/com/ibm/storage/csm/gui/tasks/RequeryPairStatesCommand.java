package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Asks the server to query the states of a session's pairs from the hardware again.
 */
public class RequeryPairStatesCommand extends Command {
	private final String sessionName;

	public RequeryPairStatesCommand(String sessionName) {
		this.sessionName = sessionName;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().requeryStates(sessionName));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
