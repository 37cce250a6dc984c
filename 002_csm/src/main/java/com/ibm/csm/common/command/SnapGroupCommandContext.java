/*
 * An immutable record of one request: a command to run on named snapshot groups of a session, with
 * its options.
 */
package com.ibm.csm.common.command;

import com.ibm.csm.common.options.Options;

import java.io.Serializable;

/**
 * A command to run on snapshot groups of a session, with its options.
 */
public class SnapGroupCommandContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String sessionName;
	private final String command;
	/**
	 * The array is kept and returned just as passed, without copying, so changes the caller makes
	 * to it show through the getter.
	 */
	private final String[] snapGroupNames;
	private final Options options;

	public SnapGroupCommandContext(String sessionName, String command, String[] snapGroupNames, Options options) {
		this.sessionName = sessionName;
		this.command = command;
		this.snapGroupNames = snapGroupNames;
		this.options = options;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getCommand() {
		return command;
	}

	public String[] getSnapGroupNames() {
		return snapGroupNames;
	}

	public Options getOptions() {
		return options;
	}
}
