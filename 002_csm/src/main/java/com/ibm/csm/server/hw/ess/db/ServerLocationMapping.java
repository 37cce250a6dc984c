/*
 * Holds one stored server location row: the location string that identifies it, its login data, a
 * notification port and server type, separate host, port and login for cluster 0 and cluster 1,
 * and a site location id. Every field has a setter, so a loaded mapping can be edited in place.
 * clone() gives a copy that can be changed without touching the original. toString() shows only
 * the location.
 */
package com.ibm.csm.server.hw.ess.db;

import java.io.Serializable;

/**
 * A row of ESSHWL.SERVERLOCATIONMAPPING: how a box, or its HMCs, are reached. Passwords are kept encrypted.
 */
public class ServerLocationMapping implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * The one-argument constructor sets only this field. Every other field then keeps its Java
	 * default: null for strings and 0 for numbers.
	 */
	private String serverLocation;
	private String username;
	private String password;
	private String uniqueName;
	private int notificationPort;
	private short serverType;
	/**
	 * Cluster 0 and cluster 1 each carry their own host, port and login, apart from the top-level
	 * username and password.
	 */
	private String hostnameCluster0;
	private int portNumberCluster0;
	private String usernameCluster0;
	private String passwordCluster0;
	private String hostnameCluster1;
	private int portNumberCluster1;
	private String usernameCluster1;
	private String passwordCluster1;
	private int siteLocationId;

	/**
	 * Builds a mapping that names only a location, to be filled in through setters. Strings stay
	 * null and numbers 0 until they are set.
	 */
	public ServerLocationMapping(String serverLocation) {
		this.serverLocation = serverLocation;
	}

	/**
	 * Copies each argument into the field of the same meaning as given, with no checking or
	 * defaulting.
	 */
	public ServerLocationMapping(String serverLocation, String username, String password, String uniqueName, int notificationPort, short serverType, String hostnameCluster0, int portNumberCluster0, String usernameCluster0, String passwordCluster0, String hostnameCluster1, int portNumberCluster1, String usernameCluster1, String passwordCluster1, int siteLocationId) {
		this.serverLocation = serverLocation;
		this.username = username;
		this.password = password;
		this.uniqueName = uniqueName;
		this.notificationPort = notificationPort;
		this.serverType = serverType;
		this.hostnameCluster0 = hostnameCluster0;
		this.portNumberCluster0 = portNumberCluster0;
		this.usernameCluster0 = usernameCluster0;
		this.passwordCluster0 = passwordCluster0;
		this.hostnameCluster1 = hostnameCluster1;
		this.portNumberCluster1 = portNumberCluster1;
		this.usernameCluster1 = usernameCluster1;
		this.passwordCluster1 = passwordCluster1;
		this.siteLocationId = siteLocationId;
	}

	public String getServerLocation() { return serverLocation; }
	public void setServerLocation(String serverLocation) { this.serverLocation = serverLocation; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getUniqueName() { return uniqueName; }
	public void setUniqueName(String uniqueName) { this.uniqueName = uniqueName; }
	public int getNotificationPort() { return notificationPort; }
	public void setNotificationPort(int notificationPort) { this.notificationPort = notificationPort; }
	public short getServerType() { return serverType; }
	public void setServerType(short serverType) { this.serverType = serverType; }
	public String getHostnameCluster0() { return hostnameCluster0; }
	public void setHostnameCluster0(String hostnameCluster0) { this.hostnameCluster0 = hostnameCluster0; }
	public int getPortNumberCluster0() { return portNumberCluster0; }
	public void setPortNumberCluster0(int portNumberCluster0) { this.portNumberCluster0 = portNumberCluster0; }
	public String getUsernameCluster0() { return usernameCluster0; }
	public void setUsernameCluster0(String usernameCluster0) { this.usernameCluster0 = usernameCluster0; }
	public String getPasswordCluster0() { return passwordCluster0; }
	public void setPasswordCluster0(String passwordCluster0) { this.passwordCluster0 = passwordCluster0; }
	public String getHostnameCluster1() { return hostnameCluster1; }
	public void setHostnameCluster1(String hostnameCluster1) { this.hostnameCluster1 = hostnameCluster1; }
	public int getPortNumberCluster1() { return portNumberCluster1; }
	public void setPortNumberCluster1(int portNumberCluster1) { this.portNumberCluster1 = portNumberCluster1; }
	public String getUsernameCluster1() { return usernameCluster1; }
	public void setUsernameCluster1(String usernameCluster1) { this.usernameCluster1 = usernameCluster1; }
	public String getPasswordCluster1() { return passwordCluster1; }
	public void setPasswordCluster1(String passwordCluster1) { this.passwordCluster1 = passwordCluster1; }
	/**
	 * The accessor pair spells the suffix ID, while the field is named siteLocationId. Both refer
	 * to the same value.
	 */
	public int getSiteLocationID() { return siteLocationId; }
	public void setSiteLocationID(int siteLocationId) { this.siteLocationId = siteLocationId; }

	@Override
	public ServerLocationMapping clone() {
		try {
			// super.clone() copies each field. All fields are primitives or immutable strings, so
			// setters on the copy never change the original.
			return (ServerLocationMapping) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable. Wrapping the exception
			// keeps clone() free of a checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Only the location is printed, so logging a mapping shows no username or password. It
		// prints "null" when the location is unset.
		return serverLocation;
	}
}
