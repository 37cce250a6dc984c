package com.ibm.storage.csm.gui.auth;

import com.ibm.csm.common.results.CmdResult;

/**
 * The outcome of a login, access check or logout: its message, and the page the browser is sent
 * to next (null to stay on the requested page).
 */
public class AuthResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private final String redirectURL;

	public AuthResult(String msgKey, String[] inserts) {
		this(msgKey, inserts, null);
	}

	public AuthResult(String msgKey, String[] inserts, String redirectURL) {
		super(msgKey, inserts);
		this.redirectURL = redirectURL;
	}

	/**
	 * Takes over the message of a server result, e.g. of the authentication.
	 */
	public AuthResult(CmdResult result, String redirectURL) {
		super(result.getMsgKey(), result.getInserts(), result.getBaseDate());
		this.redirectURL = redirectURL;
	}

	public String getRedirectURL() {
		return redirectURL;
	}
}
