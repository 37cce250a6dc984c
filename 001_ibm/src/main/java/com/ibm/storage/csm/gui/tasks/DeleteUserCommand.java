/*
 * Queued task that deletes a user from the server's own registry, by name.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.storage.csm.system.User;

/**
 * Deletes a user from the server's own user registry.
 */
public class DeleteUserCommand extends Command {
	private final User user;

	public DeleteUserCommand(User user) {
		this.user = user;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// Only the name is sent; the User object's other fields play no part.
			addResult(getClient().getUserMgr().deleteUser(user.getName()));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
