package com.ibm.csm.server.hw;

/**
 * A hardware command did not complete in time.
 */
public class CommandTimeoutException extends CommandException {
	private static final long serialVersionUID = 1L;

	public CommandTimeoutException(String message) {
		super(message);
	}
}
