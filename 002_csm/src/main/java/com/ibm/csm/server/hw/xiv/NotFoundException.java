package com.ibm.csm.server.hw.xiv;

/**
 * An XIV box or volume is not in the memory map.
 */
public class NotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
