package com.ibm.storage.csm.gui.hw;

/**
 * The path commands of the paths page, with the command code of the server's path command:
 * 1 establishes the paths over the port pairs given, 0 removes paths.
 */
public enum PathCommand {
	ESTABLISH_PATH(1), REMOVE_PATH(0), FORCE_REMOVE_PATH(0);

	private final int command;

	private PathCommand(int command) {
		this.command = command;
	}

	public int getCommand() {
		return command;
	}
}
