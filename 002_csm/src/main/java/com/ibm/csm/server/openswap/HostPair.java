/*
 * Couples a pair with the connection of the host that reported it, so the same pair reported by
 * several hosts can be told apart by host.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.connections.Connection;

/**
 * A pair as one AIX host reports it.
 */
public class HostPair<P> {

    private final Connection connection;
    private final P pair;

    public HostPair(Connection connection, P pair) {
        this.connection = connection;
        this.pair = pair;
    }

    public Connection getConnection() {
        return connection;
    }

    public P getPair() {
        return pair;
    }
}
