package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.Connection;

/**
 * The connections to an XIV family box (one per module address): the box is connected when any of
 * its connections is, degraded (19) while some are not, and otherwise disconnected.
 */
public class XIVServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final Connection[] connections;

    public XIVServerConfig(String serverConfigName, String deviceName, SiteLocation siteLocation,
            Connection[] connections) {
        super(serverConfigName, deviceName, siteLocation);
        this.connections = connections == null ? new Connection[0] : connections;
    }

    /** The configuration of a box known by its serial, with its name, site and connections. */
    public static XIVServerConfig constructXIVServerConfig(StorageSystem system) {
        XIV xiv = (XIV) system;
        return new XIVServerConfig(xiv.getSerial(), xiv.getName(), system.getLocation(), system.getConnections());
    }

    public Connection[] getConnections() {
        return connections;
    }

    @Override
    public int getServerState() {
        int connected = 0;
        for (Connection connection : connections) {
            if (connection.getConnectionStatus() == ConnectionStatus.Connected) {
                connected++;
            }
        }
        if (connected == 0) {
            return connections.length == 0 ? -1 : 1;
        }
        return connected == connections.length ? 0 : 19;
    }
}
