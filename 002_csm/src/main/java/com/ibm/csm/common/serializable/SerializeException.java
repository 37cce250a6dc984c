package com.ibm.csm.common.serializable;

/**
 * An object could not be written out, e.g. as XML.
 */
public class SerializeException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerializeException(String message) {
		super(message);
	}

	public SerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
