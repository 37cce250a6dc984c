/*
 * Runs as a task that asks the connection service to detach a session from the host system
 * connection found by RemoveHostSystemCommand.lookup, keeping the result or the exception for the
 * task's caller.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Ends the association of a session with a host system connection.
 */
public class RemoveSessionAssociationCommand extends Command {
	private final String id;
	private final String ipAddress;
	private final String port;
	private final String session;

	public RemoveSessionAssociationCommand(String id, String ipAddress, String port, String session) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.port = port;
		this.session = session;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, id + " " + session);
		try {
			// An IllegalArgumentException raised here is caught below along with CSMException, so
			// it is logged and kept rather than ending the task.
			addResult(getClient().getConnectionService().removeSession(RemoveHostSystemCommand.lookup(id, ipAddress, port), session));
		}
		catch (CSMException | IllegalArgumentException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
