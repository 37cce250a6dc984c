/*
 * Carries a RUN_CMD dual control request: the session command to run once approved, its options
 * and the logMessage flag, all set once in the constructor.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.options.Options;

/**
 * A request to run a session command.
 */
public class RunCmdDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	private final String command;
	private final Options options;
	private final boolean logMessage;

	public RunCmdDCEvent(String session, String requestingUser, String command, Options options, boolean logMessage) {
		super(DualControlEventType.RUN_CMD, session, requestingUser);
		this.command = command;
		this.options = options;
		this.logMessage = logMessage;
	}

	public String getCommand() {
		return command;
	}

	public Options getOptions() {
		return options;
	}

	public boolean isLogMessage() {
		return logMessage;
	}

	@Override
	public String toString() {
		// Appends the command to the base text, e.g. "RUN_CMD s1 by admin Start".
		return super.toString() + " " + command;
	}
}
