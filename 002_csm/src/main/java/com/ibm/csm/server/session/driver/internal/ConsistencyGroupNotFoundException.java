package com.ibm.csm.server.session.driver.internal;

/**
 * The consistency group a driver works on is not on the hardware (or has no name).
 */
public class ConsistencyGroupNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConsistencyGroupNotFoundException(String message) {
		super(message);
	}
}
