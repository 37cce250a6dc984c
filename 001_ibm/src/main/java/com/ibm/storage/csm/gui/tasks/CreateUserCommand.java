/*
 * Queued task that adds a user with the given name, password and role to the server's own
 * registry. The server's result is recorded; if the call throws CSMException, that exception is
 * logged and recorded instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;

/**
 * Adds a user to the server's own user registry, with a role.
 */
public class CreateUserCommand extends Command {
	private final String username;
	private final String password;
	private final CSMUserRole role;

	public CreateUserCommand(String username, String password, CSMUserRole role) {
		this.username = username;
		this.password = password;
		this.role = role;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getUserMgr().addUser(username, password, role));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
