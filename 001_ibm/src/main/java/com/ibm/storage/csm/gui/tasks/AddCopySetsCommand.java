/*
 * Queued task that adds the given copy sets to the named session with one server call.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;

/**
 * Adds copy sets to a session.
 */
public class AddCopySetsCommand extends Command {
	private final String sessionName;
	private final CopySet[] copysets;

	public AddCopySetsCommand(String sessionName, CopySet[] copysets) {
		this.sessionName = sessionName;
		this.copysets = copysets;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// All copy sets go in a single call, so one result covers them all; a CSMException is
			// logged and recorded in place of that result.
			addResult(getClient().getSessionMgr().createCopyset(sessionName, copysets));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
