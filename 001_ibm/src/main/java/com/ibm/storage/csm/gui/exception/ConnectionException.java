package com.ibm.storage.csm.gui.exception;

/**
 * A connection agent could not connect to or disconnect from the replication server.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
