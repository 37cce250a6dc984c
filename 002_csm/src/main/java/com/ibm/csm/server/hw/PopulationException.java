package com.ibm.csm.server.hw;

/**
 * The element catalog could not be populated.
 */
public class PopulationException extends Exception {
	private static final long serialVersionUID = 1L;

	public PopulationException(String message) {
		super(message);
	}
}
