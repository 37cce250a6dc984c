package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataInputStream;
import java.io.IOException;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * An AIX host asks to enable or disable HyperSwap of a session. Its payload is the session name
 * and whether it asks to disable.
 */
public class RequestHyperswapStateChangeEvent {

    /** HyperSwap of the session was disabled at a host's request: session */
    private static final String DISABLED_BY_HOST = "IWNR5549W";

    private final String sessionName;

    private final boolean disable;

    public RequestHyperswapStateChangeEvent(Packet packet) {
        String name = null;
        boolean toDisable = false;
        try {
            DataInputStream in = packet.getPayloadInput();
            name = in.readUTF();
            toDisable = in.readBoolean();
        } catch (IOException ex) {
            // a packet without a session name is for no session
        }
        this.sessionName = name;
        this.disable = toDisable;
    }

    public String getSessionName() {
        return sessionName;
    }

    public boolean isRequestToDisable() {
        return disable;
    }

    /** Gives every pair of the session the message that a host disabled HyperSwap. */
    public void markPairsInRepository() {
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (sm == null || sm.getCopyRules() == null) {
            return;
        }
        CmdResult result = new CmdResult(DISABLED_BY_HOST, sessionName);
        for (String sequenceName : sm.getCopyRules().getSequences().keySet()) {
            Repository.pair.updatePairLastResults(sessionName, sequenceName, result);
        }
    }
}
