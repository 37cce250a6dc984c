package com.ibm.csm.client;

import com.ibm.csm.common.CSMException;

/**
 * A call through a client failed; {@link #getType()} tells why.
 */
public class CSMClientException extends CSMException {
	private static final long serialVersionUID = 1L;

	/** The server could not be reached, or the connection broke. */
	public static final int CONNECTION_FAILED = 1;
	/** The server did not accept the credentials. */
	public static final int AUTHENTICATION_FAILED = 2;
	/** The client is not connected (any more). */
	public static final int NOT_CONNECTED = 3;
	/** The server did not answer in time. */
	public static final int TIMEOUT = 4;
	/** The server answered with something the call cannot return. */
	public static final int BAD_RESPONSE = 5;

	private final int type;

	/**
	 * @param type one of the constants of this class
	 * @param cause what went wrong, or null
	 */
	public CSMClientException(int type, Throwable cause) {
		super("CSM client error " + type + (cause == null ? "" : ": " + cause));
		this.type = type;
		if (cause != null) {
			initCause(cause);
		}
	}

	public int getType() {
		return type;
	}
}
