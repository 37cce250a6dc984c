/*
 * Pairs an event packet with the connection it arrived on and the time it was kept, so EventBuffer
 * can hand it on after a load.
 */
package com.ibm.csm.server.openswap.events;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * An event kept while a load was in progress.
 */
public class BufferedEvent implements EventMetadata {

    private final Connection connection;
    private final Packet packet;
    /**
     * Taken when this object is constructed.
     */
    private final long timestamp = System.currentTimeMillis();

    public BufferedEvent(Connection connection, Packet packet) {
        this.connection = connection;
        this.packet = packet;
    }

    public Connection getConnection() {
        return connection;
    }

    public Packet getPacket() {
        return packet;
    }

    public long getReceiptTimestamp() {
        return timestamp;
    }
}
