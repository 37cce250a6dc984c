package com.ibm.csm.server.hw.ess.db;

/**
 * No path with the given id is stored.
 */
public class ESSPathNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ESSPathNotFoundException(String message) {
		super(message);
	}
}
