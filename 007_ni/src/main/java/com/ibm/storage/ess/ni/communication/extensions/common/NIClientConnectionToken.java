package com.ibm.storage.ess.ni.communication.extensions.common;

import java.io.Serializable;

/**
 * The number an NI server gives a connected client; its text form is hexadecimal.
 */
public class NIClientConnectionToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;

    public NIClientConnectionToken(int id) {
        this.id = id;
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
