package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

/**
 * The direct connection to the two clusters of an ESS/DS storage system, known by their addresses
 * ("[cluster 0]:[cluster 1]").
 */
public class ESSDirectConnection extends Connection {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "ESSDirect";

    private final String clusters;

    /**
     * @param state the server state of the box: 0 connected, -1 unknown, else disconnected
     */
    public ESSDirectConnection(String clusters, int state) {
        this.clusters = clusters;
        setConnectionStatus(state == 0 ? ConnectionStatus.Connected
                : state < 0 ? ConnectionStatus.Unknown : ConnectionStatus.Disconnected);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getIdentifier() {
        return clusters;
    }

    /**
     * @return the cluster addresses
     */
    @Override
    public String[] getConnectionParameters() {
        return new String[] { clusters };
    }
}
