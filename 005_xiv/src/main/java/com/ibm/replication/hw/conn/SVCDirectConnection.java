package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

/**
 * The SSH connection to an svc cluster, known by its server location ("[address]:[port]").
 */
public class SVCDirectConnection extends Connection {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "SVCDirect";

    private final String serverLocation;

    /**
     * @param state the server state of the location: 0 connected, -1 unknown, else disconnected
     */
    public SVCDirectConnection(String serverLocation, int state) {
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
