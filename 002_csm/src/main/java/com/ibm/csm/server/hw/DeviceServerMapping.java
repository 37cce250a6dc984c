/*
 * Pairs a device name with the server locations that reach it; the single-location constructor
 * wraps its location in a one-entry array, so both forms read back as an array.
 */
package com.ibm.csm.server.hw;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A device (storage system) and the server locations through which it is reached.
 */
public class DeviceServerMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] serverLocation;
	private final String deviceName;

	public DeviceServerMapping(String[] serverLocation, String deviceName) {
		this.serverLocation = serverLocation;
		this.deviceName = deviceName;
	}

	public DeviceServerMapping(String serverLocation, String deviceName) {
		this(new String[] { serverLocation }, deviceName);
	}

	public String[] getServerLocation() {
		return serverLocation;
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String toString() {
		// Arrays.toString brackets the locations, so location "a" and device "d" give "[a]:d".
		return Arrays.toString(serverLocation) + ":" + deviceName;
	}
}
