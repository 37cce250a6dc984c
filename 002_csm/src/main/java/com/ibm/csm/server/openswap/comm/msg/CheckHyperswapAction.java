package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataInputStream;
import java.io.IOException;

import com.ibm.csm.server.openswap.comm.Packet;

/**
 * The event by which an AIX host asks whether to swap a session or to resume its I/O, after it
 * lost access to the primary volumes. Its payload is the session name.
 */
public class CheckHyperswapAction {

    private final String sessionName;

    public CheckHyperswapAction(Packet packet) {
        String name = null;
        try {
            DataInputStream in = packet.getPayloadInput();
            name = in.readUTF();
        } catch (IOException ex) {
            // a packet without a session name is for no session
        }
        this.sessionName = name;
    }

    public String getSessionName() {
        return sessionName;
    }
}
