package com.ibm.csm.server.hw;

/**
 * A hardware command failed.
 */
public class CommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandException(String message) {
		super(message);
	}
}
