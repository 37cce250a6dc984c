/*
 * Queued task that makes the given management server, reached with the user name, password and
 * port, the standby of this one. One call goes to the HA manager; its result, or the CSMException
 * it throws, is recorded for the user once the task completes.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Makes the given management server the standby of this one.
 */
public class HADefineStandbyServerCommand extends Command {
	private final String server;
	private final String userName;
	private final String password;
	private final String port;

	public HADefineStandbyServerCommand(String server, String userName, String password, String port) {
		this.server = server;
		this.userName = userName;
		this.password = password;
		this.port = port;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getHAMgr().setStandbyServer(server, userName, password, port));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
