/*
 * Carries the connection settings of one SVC cluster address together with what is learned about
 * the cluster. The address is fixed at construction, while user, password, authentication type,
 * CLI user, cluster name and element id, unique name and site location id can be set later, as
 * SVCHardwareLayer does when it builds a client from a stored server location.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.svc.cli.api.AuthType;

/**
 * How an SVC cluster is reached: address, user, password or key, and what is known of the
 * cluster.
 */
public class SVCDeviceParameters extends DeviceParameters {
	private static final long serialVersionUID = 1L;

	private final String serverAddress;
	private String userName;
	private char[] password;
	/**
	 * Starts as UNKNOWN until a caller sets the real type.
	 */
	private AuthType authType = AuthType.UNKNOWN;
	private String cliUserName;
	private String clusterName;
	private String clusterElementID;
	private String uniqueName;
	private int siteLocationID;

	public SVCDeviceParameters(String serverAddress, String userName, char[] password) {
		// The base class gets the address as a one-element array.
		super(new String[] { serverAddress }, true);
		this.serverAddress = serverAddress;
		this.userName = userName;
		this.password = password;
	}

	public String getServerAddress() { return serverAddress; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public char[] getPassword() { return password; }
	/**
	 * Kept as a char array; a null String leaves the password null. getPassword hands back this
	 * same stored array.
	 */
	public void setPassword(String password) { this.password = password == null ? null : password.toCharArray(); }
	public AuthType getAuthType() { return authType; }
	public void setAuthType(AuthType authType) { this.authType = authType; }
	public String getCLIUserName() { return cliUserName; }
	public void setCLIUserName(String cliUserName) { this.cliUserName = cliUserName; }
	public String getClusterName() { return clusterName; }
	public void setClusterName(String clusterName) { this.clusterName = clusterName; }
	public String getClusterElementID() { return clusterElementID; }
	public void setClusterElementID(String clusterElementID) { this.clusterElementID = clusterElementID; }
	public String getUniqueName() { return uniqueName; }
	public void setUniqueName(String uniqueName) { this.uniqueName = uniqueName; }
	public int getSiteLocationID() { return siteLocationID; }
	public void setSiteLocationID(int siteLocationID) { this.siteLocationID = siteLocationID; }

	@Override
	public String toString() {
		// Shows address, user and authentication type only; the password and cluster fields are
		// left out.
		return serverAddress + " (" + userName + ", " + authType + ")";
	}
}
