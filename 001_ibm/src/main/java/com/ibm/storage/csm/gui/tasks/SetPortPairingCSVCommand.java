/*
 * Sends the given port pairing CSV text to the ESS manager as a task, keeping the manager's result
 * or the CSMException it throws.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Replaces the server's port pairing CSV for ESS/DS paths.
 */
public class SetPortPairingCSVCommand extends Command {
	private final String content;

	public SetPortPairingCSVCommand(String content) {
		this.content = content;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getESSMgr().setPortPairingCSV(content));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
