/*
 * Destroys a session on the server by its name as a task, keeping the session manager's result, or
 * the CSMException it throws, for the task's caller.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.storage.csm.system.Session;

/**
 * Removes a session from the server.
 */
public class RemoveSessionCommand extends Command {
	private final Session session;

	public RemoveSessionCommand(Session session) {
		this.session = session;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().destroySession(session.getSessionName()));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
