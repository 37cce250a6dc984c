package com.ibm.storage.ess.ni.command.extensions;

import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Number of a command, by which its reply is matched to it, and the client that sent it.
 */
public class NICommandID implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The numbers given to new IDs, so that the commands a server sends are told apart. */
    private static final AtomicLong NEXT = new AtomicLong();

    private long commandID = NEXT.incrementAndGet();
    private NIClientConnectionToken clientID;

    public long getCommandID() {
        return commandID;
    }

    public void setCommandID(long commandID) {
        this.commandID = commandID;
    }

    public NIClientConnectionToken getClientID() {
        return clientID;
    }

    public void setClientID(NIClientConnectionToken clientID) {
        this.clientID = clientID;
    }

    public boolean equals(Object obj) {
        return obj instanceof NICommandID && ((NICommandID) obj).commandID == commandID;
    }

    public int hashCode() {
        return (int) (commandID ^ (commandID >>> 32));
    }

    public String toString() {
        return String.valueOf(commandID);
    }
}
