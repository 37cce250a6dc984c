package com.ibm.csm.server.session.driver;

/**
 * The status query of a Global Mirror master failed.
 */
public class MasterQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public MasterQueryException(String message) {
		super(message);
	}
}
