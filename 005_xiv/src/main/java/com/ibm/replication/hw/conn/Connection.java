package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

import java.io.Serializable;

/**
 * How the server reaches a storage system, as entered by a user or shown to one.
 */
public abstract class Connection implements Serializable {

    private static final long serialVersionUID = 1L;

    private ConnectionStatus connectionStatus = ConnectionStatus.Unknown;

    /**
     * @return the kind of connection
     */
    public abstract String getType();

    /**
     * @return what tells this connection from others to the same kind of system (its address)
     */
    public abstract String getIdentifier();

    /**
     * @return the parameters a manager needs to add or update this connection
     */
    public abstract String[] getConnectionParameters();

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    public String toString() {
        return getType() + ":" + getIdentifier() + " (" + connectionStatus + ")";
    }
}
