package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

/**
 * The connection to an ESS/DS storage system through its hardware management console pair, known
 * by the server location of the console.
 */
public class HMCConnection extends Connection {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "HMC";

    private final String serverLocation;

    /**
     * @param state the server state of the box behind the console: 0 connected, -1 unknown, else
     *            disconnected
     */
    public HMCConnection(String serverLocation, int state) {
        this.serverLocation = serverLocation;
        setConnectionStatus(state == 0 ? ConnectionStatus.Connected
                : state < 0 ? ConnectionStatus.Unknown : ConnectionStatus.Disconnected);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getIdentifier() {
        return serverLocation;
    }

    /**
     * @return the server location
     */
    @Override
    public String[] getConnectionParameters() {
        return new String[] { serverLocation };
    }
}
