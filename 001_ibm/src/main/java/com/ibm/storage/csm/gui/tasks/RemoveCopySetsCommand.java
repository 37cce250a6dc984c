package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Removes copy sets from a session; force removes them even when the hardware cannot be cleaned
 * up, soft leaves the relationships on the hardware.
 */
public class RemoveCopySetsCommand extends Command {
	private final String sessionName;
	private final String[] copysets;
	private final boolean force;
	private final boolean soft;

	public RemoveCopySetsCommand(String sessionName, String[] copysets, boolean force, boolean soft) {
		this.sessionName = sessionName;
		this.copysets = copysets;
		this.force = force;
		this.soft = soft;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getSessionMgr().destroyCopyset(sessionName, copysets, force, soft, null));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
