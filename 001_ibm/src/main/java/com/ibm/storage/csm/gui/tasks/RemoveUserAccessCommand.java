/*
 * Revokes a user's or group's access through the user manager, choosing the kind of principal from
 * the user's classification.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.storage.csm.system.User;

/**
 * Takes away all access of a user or group to the server.
 */
public class RemoveUserAccessCommand extends Command {
	private final User user;

	public RemoveUserAccessCommand(User user) {
		this.user = user;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// Classifications 0 and 2 give a user principal; any other value, such as 1, gives a
			// group principal with the same name.
			addResult(getClient().getUserMgr().revokeAccess(user.getClassification() != 0 && user.getClassification() != 2 ? new CSMGroupPrincipal(user.getName()) : new CSMPrincipal(user.getName())));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
