package com.ibm.csm.common.connections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The user name and password a connection logs on with.
 */
public class PasswordAuthentication implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String userName;
	private final char[] password;

	public PasswordAuthentication(String userName, char[] password) {
		this.userName = userName;
		this.password = password == null ? null : password.clone();
	}

	public String getUserName() {
		return userName;
	}

	public char[] getPassword() {
		return password == null ? null : password.clone();
	}

	/** True when both are null, or both have the same user name and password. */
	public static boolean compare(PasswordAuthentication a, PasswordAuthentication b) {
		if (a == null || b == null) {
			return a == b;
		}
		return (a.userName == null ? b.userName == null : a.userName.equals(b.userName))
			&& Arrays.equals(a.password, b.password);
	}

	/** The password is left out. */
	@Override
	public String toString() {
		return "PasswordAuthentication[" + userName + "]";
	}
}
