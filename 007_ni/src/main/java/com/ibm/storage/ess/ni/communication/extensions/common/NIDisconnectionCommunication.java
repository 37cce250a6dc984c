package com.ibm.storage.ess.ni.communication.extensions.common;

import com.ibm.storage.ess.ni.communication.extensions.NILowLevelCommunication;

/**
 * Tells the other side that the connection of the client with the token is being closed.
 */
public class NIDisconnectionCommunication implements NILowLevelCommunication {
    private static final long serialVersionUID = 1L;

    private final NIClientConnectionToken connectionToken;

    /** The server's notice that it ends the session. */
    public NIDisconnectionCommunication() {
        this(null);
    }

    public NIDisconnectionCommunication(NIClientConnectionToken connectionToken) {
        this.connectionToken = connectionToken;
    }

    public NIClientConnectionToken getClientConnectionToken() {
        return connectionToken;
    }
}
