package com.ibm.storage.ess.ni.communication.extensions.common;

import java.io.Serializable;

/**
 * The number an NI server gives a connected client, with the client's type; its text form is the
 * number in hexadecimal.
 */
public class NIClientConnectionToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String clientType;

    public NIClientConnectionToken(int id) {
        this(id, null);
    }

    public NIClientConnectionToken(int id, String clientType) {
        this.id = id;
        this.clientType = clientType;
    }

    public String getClientType() {
        return clientType;
    }

    public int getID() {
        return id;
    }

    public boolean equals(Object obj) {
        return obj instanceof NIClientConnectionToken && ((NIClientConnectionToken) obj).id == id;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return Integer.toHexString(id);
    }
}
