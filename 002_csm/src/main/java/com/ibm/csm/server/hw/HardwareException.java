package com.ibm.csm.server.hw;

/**
 * A hardware operation failed; carries the message id and inserts to report.
 */
public class HardwareException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String hwMessage;
	private final String[] messageInserts;

	public HardwareException() {
		this(null, new String[0], null);
	}

	public HardwareException(String hwMessage, String[] messageInserts, String message) {
		super(message);
		this.hwMessage = hwMessage;
		this.messageInserts = messageInserts;
	}

	public HardwareException(String hwMessage, String[] messageInserts, String message, Throwable cause) {
		this(hwMessage, messageInserts, message);
		initCause(cause);
	}

	/** @return the message id */
	public String hwMessage() {
		return hwMessage;
	}

	public String[] messageInserts() {
		return messageInserts;
	}
}
