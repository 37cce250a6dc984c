/*
 * Runs a snapshot group command, as its context describes, through the session manager, keeping
 * the result or the CSMException for whoever polls the task.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.command.SnapGroupCommandContext;

/**
 * Runs a session command on snapshot groups.
 */
public class RunSnapGroupCommand extends Command {
	private final SnapGroupCommandContext context;

	public RunSnapGroupCommand(SnapGroupCommandContext context) {
		this.context = context;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().runSnapGroupCommand(context));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
