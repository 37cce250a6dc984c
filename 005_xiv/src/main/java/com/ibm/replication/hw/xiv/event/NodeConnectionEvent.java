/*
 * Reports a change in the client's connection state; EventServiceImpl builds it with index -1 and
 * no event type, so the box serial is the only metadata field it sets.
 */
package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.ConnectionState;

/**
 * The connection of the client to a device became connected or disconnected.
 */
public class NodeConnectionEvent extends Event {

    private final ConnectionState connectionState;

    public NodeConnectionEvent(EventMetaData metaData, ConnectionState connectionState) {
        super(metaData);
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String toString() {
        // Reads the serial from the metadata, so metadata must not be null here.
        return "Node Connection Event: " + connectionState + " on " + getEventMetaData().getBoxSerialNumber();
    }
}
