package com.ibm.svc.cli.api;

import com.ibm.net.ssh.AuthMethod;
import com.ibm.net.ssh.AuthPassword;

/**
 * PasswordAuthentication implements password-based authentication for SSH CLI connections.
 *
 * @see com.ibm.net.ssh.AuthPassword
 */
public class PasswordAuthentication extends Authentication
{
	/**
	 * The underlying authentication implementation.
	 */
	private final AuthPassword auth;

	/**
	 * Create a new PasswordAuthentication instance.
	 *
	 * @param userName the user name to authenticate as.
	 * @param password the password associated with the userName.
	 */
	public PasswordAuthentication(String userName, char[] password)
	{
		super(userName);
		// The AuthPassword is built once here, and getAuthMethod returns this same instance on
		// every call.
		auth = new AuthPassword(userName, password);
	}

	/**
	 * @see com.ibm.svc.cli.api.Authentication#getAuthMethod()
	 */
	public AuthMethod getAuthMethod()
	{
		return auth;
	}

}
