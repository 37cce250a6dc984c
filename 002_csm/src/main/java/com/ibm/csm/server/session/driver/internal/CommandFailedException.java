package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * A hardware command or query that came back unsuccessful; keeps the hardware result.
 */
public class CommandFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final CommandResult commandResult;

	public CommandFailedException(String message, CommandResult commandResult) {
		super(message);
		this.commandResult = commandResult;
	}

	public CommandResult getCommandResult() {
		return commandResult;
	}
}
