package com.ibm.csm.server.hw;

/**
 * The device reported an error.
 */
public class HardwareDeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public HardwareDeviceException(String message) {
		super(message);
	}
}
