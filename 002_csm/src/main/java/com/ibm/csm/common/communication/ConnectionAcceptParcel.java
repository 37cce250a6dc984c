package com.ibm.csm.common.communication;

import java.io.Serializable;

/**
 * The server's answer to an accepted {@link AuthenticationParcel}: the id of the new client.
 */
public class ConnectionAcceptParcel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int clientID;

	public ConnectionAcceptParcel(int clientID) {
		this.clientID = clientID;
	}

	public int getClientID() {
		return clientID;
	}
}
