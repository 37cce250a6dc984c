/*
 * Assigns the given sessions to one named group through the session manager in a single call,
 * keeping its result or the CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

import java.util.Arrays;

/**
 * Puts the given sessions into a session group.
 */
public class SetGroupNameCommand extends Command {
	private final String groupName;
	private final String[] sessionNames;

	public SetGroupNameCommand(String groupName, String[] sessionNames) {
		this.groupName = groupName;
		this.sessionNames = sessionNames;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// Arrays.asList wraps the array as a fixed-size list backed by it, without copying.
			addResult(getClient().getSessionMgr().setSessionGroup(Arrays.asList(sessionNames), groupName));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
