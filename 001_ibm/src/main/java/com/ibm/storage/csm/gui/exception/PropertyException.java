package com.ibm.storage.csm.gui.exception;

/**
 * A property file of the GUI could not be found or read.
 */
public class PropertyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyException(String message, Throwable cause) {
		super(message, cause);
	}

	public PropertyException(String message) {
		super(message);
	}
}
