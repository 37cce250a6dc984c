/*
 * Queued task that asks the user manager to change a registry user's password. The current
 * password is passed along with the new one, and the server's result, or the CSMException it
 * throws, is recorded for the user to read once the task completes.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Changes the password of a user of the server's own registry.
 */
public class ChangePasswordCommand extends Command {
	private final String username;
	private final String currentPassword;
	private final String newPassword;

	public ChangePasswordCommand(String username, String currentPassword, String newPassword) {
		this.username = username;
		this.currentPassword = currentPassword;
		this.newPassword = newPassword;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getUserMgr().changePassword(username, currentPassword, newPassword));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
