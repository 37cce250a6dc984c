package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Turns the server's heartbeat to the ESS/DS storage systems on or off.
 */
public class SetESSHeartbeatCommand extends Command {
	private final boolean heartbeat;

	public SetESSHeartbeatCommand(boolean heartbeat) {
		this.heartbeat = heartbeat;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().setHeartbeat(heartbeat));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
