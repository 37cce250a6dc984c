package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Sends this server's authentication key store and its properties to the server at the given
 * address, which then authenticates with the same certificate.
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
		logger.entry("doWork#" + taskId, ip + ":" + port);
		try {
			addResult(getClient().getSystemMgr().syncCertToAuthServer(ip, Integer.parseInt(port.trim()), username, password));
		}
		catch (CSMException | NumberFormatException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
