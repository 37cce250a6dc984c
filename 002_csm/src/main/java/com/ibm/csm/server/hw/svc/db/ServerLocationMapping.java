/*
 * Holds the connection settings stored for one server location: the location, two user names, the
 * stored password, the auth type, a unique name, a notification port, a site location id and a
 * type string. The one-argument constructor leaves the other fields null or zero for the setters
 * to fill in later. Every field can be changed after construction.
 */
package com.ibm.csm.server.hw.svc.db;

import com.ibm.svc.cli.api.AuthType;

import java.io.Serializable;

/**
 * A row of SVCHWL.LSSERVERLOCATIONMAPPING: how a cluster is reached. The password is kept encrypted.
 */
public class ServerLocationMapping implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String serverLocation;
	private String username;
	private String cliUsername;
	private String password;
	private AuthType authType;
	private String uniqueName;
	private int notificationPort;
	private int siteLocationId;
	private String svcType;

	public ServerLocationMapping(String serverLocation) {
		this.serverLocation = serverLocation;
	}

	/**
	 * Stores each argument exactly as passed, with no checks or defaults.
	 */
	public ServerLocationMapping(String serverLocation, String username, String cliUsername, String password, AuthType authType, String uniqueName, int notificationPort, int siteLocationId, String svcType) {
		this.serverLocation = serverLocation;
		this.username = username;
		this.cliUsername = cliUsername;
		this.password = password;
		this.authType = authType;
		this.uniqueName = uniqueName;
		this.notificationPort = notificationPort;
		this.siteLocationId = siteLocationId;
		this.svcType = svcType;
	}

	public String getServerLocation() { return serverLocation; }
	public void setServerLocation(String serverLocation) { this.serverLocation = serverLocation; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getCLIUsername() { return cliUsername; }
	public void setCLIUsername(String cliUsername) { this.cliUsername = cliUsername; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public AuthType getAuthType() { return authType; }
	public void setAuthType(AuthType authType) { this.authType = authType; }
	public String getUniqueName() { return uniqueName; }
	public void setUniqueName(String uniqueName) { this.uniqueName = uniqueName; }
	public int getNotificationPort() { return notificationPort; }
	public void setNotificationPort(int notificationPort) { this.notificationPort = notificationPort; }
	public int getSiteLocationID() { return siteLocationId; }
	public void setSiteLocationID(int siteLocationId) { this.siteLocationId = siteLocationId; }
	public String getSVCType() { return svcType; }
	public void setSVCType(String svcType) { this.svcType = svcType; }

	/**
	 * Gives a shallow copy: the field values are copied, and the strings and the AuthType value
	 * are shared with the original.
	 */
	@Override
	public ServerLocationMapping clone() {
		try {
			// Because the class implements Cloneable, this call does not throw
			// CloneNotSupportedException; the catch only satisfies the checked exception.
			return (ServerLocationMapping) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return serverLocation;
	}
}
