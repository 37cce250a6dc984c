/*
 * An exception for an error the device reported; the message-only constructor sets no message id
 * and an empty insert array.
 */
package com.ibm.csm.server.hw;

/**
 * The device reported an error.
 */
public class HardwareDeviceException extends HardwareException {
	private static final long serialVersionUID = 1L;

	public HardwareDeviceException(String message) {
		this(null, new String[0], message);
	}

	public HardwareDeviceException(String hwMessage, String[] messageInserts, String message) {
		super(hwMessage, messageInserts, message);
	}
}
