package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Pairs this management server with the given one as its standby, which the standby then
 * synchronizes with.
 */
public class SyncServerCommand extends Command {
	private final String ip;
	private final String port;
	private final String username;
	private final String password;

	public SyncServerCommand(String ip, String port, String username, String password) {
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getHAMgr().setStandbyServer(ip, username, password, port));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
