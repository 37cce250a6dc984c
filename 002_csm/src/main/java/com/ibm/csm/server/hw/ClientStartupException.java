package com.ibm.csm.server.hw;

/**
 * A hardware client could not be created or connected.
 */
public class ClientStartupException extends HardwareException {
	private static final long serialVersionUID = 1L;

	public ClientStartupException() {
		super();
	}

	public ClientStartupException(String hwMessage, String[] messageInserts, String message) {
		super(hwMessage, messageInserts, message);
	}
}
