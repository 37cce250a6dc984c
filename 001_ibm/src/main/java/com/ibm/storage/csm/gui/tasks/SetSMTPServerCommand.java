/*
 * Passes the mail server host, port and reply-to address, all as strings, to the email manager in
 * one call, keeping its result or the CSMException for the task's caller.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Sets the mail server the alerts are sent through.
 */
public class SetSMTPServerCommand extends Command {
	private final String server;
	private final String port;
	private final String replyTo;

	public SetSMTPServerCommand(String server, String port, String replyTo) {
		this.server = server;
		this.port = port;
		this.replyTo = replyTo;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getEmailMgr().setSMTPServer(server, port, replyTo));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
