package com.ibm.csm.server.hw.ess.db;

/**
 * A path could not be stored.
 */
public class ESSPathUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public ESSPathUpdateException(String message) {
		super(message);
	}
}
