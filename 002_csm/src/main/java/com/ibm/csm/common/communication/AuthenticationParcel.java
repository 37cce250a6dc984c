package com.ibm.csm.common.communication;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * The credentials a client logs on with: a user name and password, a token, or a certificate.
 * It is the first object a client writes on the server's socket.
 */
public class AuthenticationParcel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String token;
	private Certificate certificate;
	private String facility;
	private String safToken;
	private boolean usingSAF;

	public AuthenticationParcel(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public AuthenticationParcel(String token) {
		this.token = token;
	}

	public AuthenticationParcel(Certificate certificate) {
		this.certificate = certificate;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public boolean hasCertificate() {
		return certificate != null;
	}

	/** The z/OS SAF facility, when logging on through SAF. */
	public String getFacility() {
		return facility;
	}

	public String getSafToken() {
		return safToken;
	}

	public boolean getIsUsingSAF() {
		return usingSAF;
	}

	/** The password is left out. */
	@Override
	public String toString() {
		return "AuthenticationParcel[user=" + username + (token != null ? ", token" : "")
			+ (certificate != null ? ", certificate" : "") + "]";
	}
}
