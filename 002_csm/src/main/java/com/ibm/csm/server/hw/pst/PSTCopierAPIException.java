package com.ibm.csm.server.hw.pst;

/**
 * A call into the heat-map transfer library failed.
 */
public class PSTCopierAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public PSTCopierAPIException() {
		super();
	}
}
