package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataInputStream;
import java.io.IOException;

import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Reads the answer of a host to a get or set configuration, and its configuration changed event:
 * a response code, then the sessions with their pairs.
 */
public class SetConfigResponseParser {

    private final Packet packet;
    private ResponseCode responseCode = ResponseCode.InternalError;

    public SetConfigResponseParser(Packet packet) {
        this.packet = packet;
    }

    public SessionList parse() throws IOException {
        DataInputStream in = packet.getPayloadInput();
        responseCode = ResponseCode.valueOf(in.readInt());
        return SessionList.read(in);
    }

    /** @return the response code, once parsed */
    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
