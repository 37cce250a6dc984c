package com.ibm.csm.server.session.driver.internal;

/**
 * A wait for the hardware that ran out of time (or could not start in time).
 */
public class TimeoutException extends CommandFailedException {

	private static final long serialVersionUID = 1L;

	private final long timeout;

	public TimeoutException(String message) {
		this(message, 0);
	}

	/**
	 * @param timeout the time waited in milliseconds
	 */
	public TimeoutException(String message, long timeout) {
		super(message, null);
		this.timeout = timeout;
	}

	/** @return the time waited, in whole minutes, as a message insert */
	public String getTimeoutInMinutes() {
		return Long.toString(timeout / 60000);
	}
}
