package com.ibm.storage.ess.ni.command.extensions;

import java.io.Serializable;

/**
 * Number of a command, by which its reply is matched to it.
 */
public class NICommandID implements Serializable {
    private static final long serialVersionUID = 1L;

    private long commandID;

    public long getCommandID() {
        return commandID;
    }

    public void setCommandID(long commandID) {
        this.commandID = commandID;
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
