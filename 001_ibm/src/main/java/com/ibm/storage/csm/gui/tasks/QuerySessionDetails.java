package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

/**
 * Reads a session's details from the server again, in place of the cached ones.
 */
public class QuerySessionDetails extends Query {
	private final String sessionName;

	public QuerySessionDetails(String sessionName) {
		this.sessionName = sessionName;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		Session session = CSMSystem.getInstance().getSession(sessionName);
		if (session != null) {
			session.refreshSessionDetails(true);
		}
		logger.exit("doWork#" + taskId);
	}
}
