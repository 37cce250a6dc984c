package com.ibm.storage.csm.gui.hw;

/**
 * How to reach one cluster (or management console) of a storage system: address, port (-1 for the
 * default) and the user to log in as.
 */
public class Cluster {
	private final String ipAddress;
	private final int port;
	private final String userName;
	private final String password;

	public Cluster(String ipAddress, int port, String userName, String password) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
