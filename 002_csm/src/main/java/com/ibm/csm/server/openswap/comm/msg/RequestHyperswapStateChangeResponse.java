/*
 * Builds and sends the server's reply to a host's request to change a session's HyperSwap state:
 * the caller picks the decision with grantRequest or denyRequest, then send writes the session
 * name and that decision as the payload.
 */
package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * The server's answer to a host's request to enable or disable HyperSwap for a session.
 */
public class RequestHyperswapStateChangeResponse {

    private final String sessionName;
    /**
     * Starts false, so a response sent without a call to grantRequest denies the request.
     */
    private boolean granted = false;

    public RequestHyperswapStateChangeResponse(String sessionName) {
        this.sessionName = sessionName;
    }

    public void grantRequest() {
        granted = true;
    }

    public void denyRequest() {
        granted = false;
    }

    public void send(Connection connection) throws ConnectionException {
        byte[] payload = new Packet.PayloadWriter() {
            protected void write(DataOutputStream out) throws IOException {
                out.writeUTF(sessionName);
                out.writeBoolean(granted);
            }
        }.toBytes();
        // The response flag and id 0 are set here directly, as no request packet is at hand.
        connection.sendAndForget(new Packet(new Header(Header.MessageType.REQ_CHG_HS_STATE, 0, true, payload.length), payload));
    }
}
