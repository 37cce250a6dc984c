package com.ibm.storage.csm.gui.comm;

/**
 * Helpers for the user names given at login.
 */
public final class AuthenticationUtils {

	private AuthenticationUtils() {
	}

	/**
	 * @return the user name without its domain: "DOMAIN\\user" and "domain/user" give "user"
	 */
	public static String removeDomain(String username) {
		int i = Math.max(username.lastIndexOf('\\'), username.lastIndexOf('/'));
		return username.substring(i + 1);
	}
}
