/*
 * Queued task that registers an SNMP manager host and port with the server so it receives the
 * server's alerts.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Adds an SNMP manager the server sends its alerts to.
 */
public class AddSnmpCommand extends Command {
	private final String hostname;
	private final String port;

	public AddSnmpCommand(String hostname, String port) {
		this.hostname = hostname;
		this.port = port;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, hostname + ":" + port);
		try {
			// The port is trimmed before parsing, so " 162 " works; a non-numeric port is recorded
			// as a NumberFormatException and the server is not called.
			addResult(getClient().getSnmpMgr().addSNMPManager(hostname, Integer.parseInt(port.trim())));
		}
		catch (CSMException | NumberFormatException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
