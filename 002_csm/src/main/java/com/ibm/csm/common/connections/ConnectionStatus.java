package com.ibm.csm.common.connections;

/**
 * The state of a connection to a host system or storage system.
 */
public enum ConnectionStatus {
	Uninitialized, Pending, Connecting, Connected, Degraded, Disconnecting, Disconnected, Inactive, Unknown;

	/** The state's name, as shown to users. */
	public String getState() {
		return toString();
	}
}
