package com.ibm.csm.server.hw.svc;

/**
 * No cluster of the given name is managed.
 */
public class ClusterNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String deviceName;

	public ClusterNotFoundException(String deviceName) {
		super("Cluster not found: " + deviceName);
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
