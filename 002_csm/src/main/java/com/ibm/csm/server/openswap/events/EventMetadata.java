package com.ibm.csm.server.openswap.events;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * An event an AIX host sent: the connection it came on, its packet and when it arrived.
 */
public interface EventMetadata {

    Connection getConnection();

    Packet getPacket();

    long getReceiptTimestamp();
}
