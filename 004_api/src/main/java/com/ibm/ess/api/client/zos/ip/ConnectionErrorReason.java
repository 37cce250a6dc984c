package com.ibm.ess.api.client.zos.ip;

/**
 * Maps the numeric codes reported by the native library and the agent to names. Values must stay
 * unique because fromInt returns the first match. Declaration order does not need to follow value
 * order (913 comes before 912).
 */
public enum ConnectionErrorReason {
	// Internal to the native C++ library
	/**
	 * Native library encountered an error with malloc to register a new object
	 */
	NATIVE_LIBRARY_MALLOC_FAILED(-101),

	/**
	 * this condition is never returned, but is used in the reconnect logic
	 */
	CONNECTED(-5),
	/**
	 * 
	 * this condition is never returned, but is used in the reconnect logic
	 */
	CONNECTING(-4),
	/**
	 * Native library encountered a throwable, weird error of some kind
	 */
	NATIVE_LIBRARY_THROWABLE(-3),

	/**
	 * There was a link error in JNI.
	 */
	NATIVE_LIBRARY_LINK_ERROR(-1),

	/**
	 * Connection has clean closed by the agent, could be a restart or something. Possible we lost a command sent earlier
	 */
	CLOSED(0),
	/**
	 * While attempting to resolve the ip host name we got an Unknown Host Exception.
	 */
	UNKNOWN_HOST(1),
	/**
	 * An IO Exception was returned while attempting to write to the output channel.
	 */
	IO_WRITE_EXCEPTION(2),
	/**
	 * An IO Exception was returned while attempting to read from the input channel.
	 */
	IO_READ_EXCEPTION(3),

	/**
	 * This should never get returned.  It is just something to say if a value is not found in our enumeration list
	 */
	UNKNOWN(4),

	/**
	 * Just updated list so reconnect thread will make sure everything is still good.
	 */
	UPDATING(5),

	/**
	 * Reconnect thread found connection is still recovering from unsolicited failure.
	 */
	RECONNECTING(6),

	/**
	 * The login was rejected by the agent
	 */
	AUTHENTICATION_ERROR(7),

	/**
	 * This is a general connection failure
	 */
	CONNECTION_FAILED(8),

	/**
	 * Client reported path is not accessible from this agent
	 */
	PATH_NOT_ACCESSIBLE(9),

	/**
	 * Client reported path is accessible from this agent
	 */
	PATH_NOW_ACCESSIBLE(10),
	
	/* *************************************************
	 * SDM Specific Error Codes
	 */
	
	/**
	 * A duplicate instance of SDM is running on the LPAR
	 */
	SDM_DUPLICATE_INSTANCE(900),

	/**
	 * Agent retry attempt status from agent.  An unsolicited shutdown and client is attempting to reconnect to the socket
	 */
	SDM_RECONNECT_ATTEMPT(913),

	/**
	 * The password has expired or the userid has not been setup for SDM
	 */
	SDM_RACF_ERROR(912),

	/**
	 * The agent has already shutdown/initiated it's shutdown process
	 */
	SDM_ALREADY_SHUTDOWN(926),
	
	/**
	 * The agent has already shutdown with an abend
	 */
	SDM_ABEND(999),

	/**
	 * The passphrase is not supported by the connected agent
	 */
	PASSPHRASE_UNSUPPORTED(1024),

	/**
	 * New constants go above this semicolon; the constructor and fields follow it.
	 */
	;

	/* *********************************************
	 * Class Methods
	 */

	private int value;

	ConnectionErrorReason(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Linear scan over values(). Any code not listed maps to UNKNOWN instead of null or an
	 * exception, so callers always get a constant back.
	 */
	public static ConnectionErrorReason fromInt(int value) {
		for (ConnectionErrorReason connectionErrorReason : ConnectionErrorReason.values()) {
			if (connectionErrorReason.getValue() == value) {
				return connectionErrorReason;
			}
		}
		return UNKNOWN;
	}

}
