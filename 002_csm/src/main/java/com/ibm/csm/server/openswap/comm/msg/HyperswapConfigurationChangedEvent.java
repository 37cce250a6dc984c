package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.openswap.Session;

/**
 * An AIX host tells that its configuration of a session changed, so the configuration the server
 * loaded no longer holds there: HyperSwap of the session is disabled until the next load.
 */
public class HyperswapConfigurationChangedEvent {

    /** The configuration of a session changed on a host: session, host */
    private static final String CHANGED = "IWNR5546E";

    private final Session<HSConfigPair> reported;

    private final Connection connection;

    private final OpenSwapSequenceEngine engine;

    public HyperswapConfigurationChangedEvent(Session<HSConfigPair> reported, Connection connection, OpenSwapSequenceEngine engine) {
        this.reported = reported;
        this.connection = connection;
        this.engine = engine;
    }

    public void handleEvent() {
        Log.debug(this, "handleEvent", "Session " + reported.getName() + " now has " + reported.getPairs().size() + " pairs on "
                + connection.getDescriptor());
        if (engine.getStatus().isEnabled()) {
            engine.sendConsoleMessage(CHANGED, new String[] { reported.getName(), Connections.toString(connection.getDescriptor()) });
            engine.disable();
        }
    }
}
