package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

/**
 * A connection known by its server location: the SSH connection to an svc cluster ("[address]:[port]"),
 * or an ESS/DS box's connection through its hardware management console, direct to its clusters or through a z/OS host.
 */
public class ServerLocationConnection extends Connection {

    private static final long serialVersionUID = 1L;

    public static final String SVC_DIRECT = "SVCDirect";
    public static final String HMC = "HMC";
    public static final String ESS_DIRECT = "ESSDirect";
    public static final String ZOS = "ZOS";

    private final String type;

    private final String serverLocation;

    /**
     * @param type SVC_DIRECT, HMC, ESS_DIRECT or ZOS
     * @param state the server state of the location: 0 connected, -1 unknown, else disconnected
     */
    public ServerLocationConnection(String type, String serverLocation, int state) {
        this.type = type;
        this.serverLocation = serverLocation;
        setConnectionStatus(state == 0 ? ConnectionStatus.Connected
                : state < 0 ? ConnectionStatus.Unknown : ConnectionStatus.Disconnected);
    }

    @Override
    public String getType() {
        return type;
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
