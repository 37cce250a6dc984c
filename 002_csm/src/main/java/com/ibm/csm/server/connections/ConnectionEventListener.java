package com.ibm.csm.server.connections;

import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Receives the unsolicited packets (events) that a host sends over a {@link Connection}.
 */
public interface ConnectionEventListener {

    void event(Connection connection, Packet packet);
}
