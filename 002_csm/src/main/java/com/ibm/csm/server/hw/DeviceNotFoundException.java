package com.ibm.csm.server.hw;

/**
 * No device is managed under the given name.
 */
public class DeviceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
