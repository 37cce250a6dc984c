package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * A hardware command failed; carries the results of the commands that were sent.
 */
public class CommandException extends HardwareException {
	private static final long serialVersionUID = 1L;

	private final CommandResult[] commandResults;

	public CommandException(String message) {
		this(new CommandResult[0], null, new String[0], message);
	}

	public CommandException(CommandResult[] commandResults, String hwMessage, String[] messageInserts, String message) {
		super(hwMessage, messageInserts, message);
		this.commandResults = commandResults;
	}

	public CommandResult[] commandResults() {
		return commandResults;
	}
}
