/*
 * Holds a login's address, user name, password, role and changed-password flag as plain mutable
 * fields behind IUserAuthInfo; every setter stores its value unchecked, and null is kept as is.
 */
package com.ibm.svc.gui.util;

import com.ibm.evo.util.IUserAuthInfo;

/**
 * Credentials and role of a user of the sample application, as entered at login.
 */
public class UserAuthInfo implements IUserAuthInfo
{
	private static final long serialVersionUID = 1L;

	private String ip;
	private String username;
	private String password;
	private String role;
	/**
	 * Starts false; only setPwdChanged changes it.
	 */
	private boolean pwdChanged = false;

	public String getIp() { return ip; }

	public void setIp(String ip) { this.ip = ip; }

	public String getUsername() { return username; }

	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }

	public String getRole() { return role; }

	public void setRole(String role) { this.role = role; }

	public boolean isPwdChanged() { return pwdChanged; }

	public void setPwdChanged(boolean pwdChanged) { this.pwdChanged = pwdChanged; }
}
