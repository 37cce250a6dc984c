package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Asks a host for all its sessions and their pairs; the answer is read by SetConfigResponseParser.
 */
public class GetConfiguration {

    public Packet toPacket() {
        return new Packet(Header.MessageType.GET_CONFIG, null);
    }
}
