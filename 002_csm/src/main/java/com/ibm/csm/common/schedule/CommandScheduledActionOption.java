/*
 * A scheduled action that runs one named command on a session; its type constant identifies it,
 * and the command is its only option.
 */
package com.ibm.csm.common.schedule;

import java.util.Map;

/**
 * Runs a session command.
 */
public class CommandScheduledActionOption extends ScheduledActionOption {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "Command Scheduled Action Option";

	private final String command;

	public CommandScheduledActionOption(String sessionName, String command) {
		super(sessionName);
		this.command = command;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public String getCommand() {
		return command;
	}

	@Override
	protected void putOptions(Map<String, Object> options) {
		// The stored options become a JSON object whose single key is command.
		options.put("command", command);
	}
}
