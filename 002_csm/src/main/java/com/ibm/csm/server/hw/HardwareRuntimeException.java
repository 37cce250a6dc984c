package com.ibm.csm.server.hw;

/**
 * An unexpected failure inside the hardware layer.
 */
public class HardwareRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HardwareRuntimeException(String message) {
		super(message);
	}
}
