/*
 * Performs a swap in a fixed order: first the Metro Mirror driver's swap, then a resume of I/O on
 * every host connection. When the driver returns an error, the hosts are not told to resume. A
 * resume that fails on one host is logged and reported as a console message, and the loop still
 * goes on to the other hosts. The returned result is always the driver's.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.TimeoutException;

/**
 * Swaps a session: the Metro Mirror copy turns to the secondaries, then the AIX hosts resume
 * their I/O, now on the secondaries.
 */
public class SwapHandler {

    private final OpenSwapSession<HSConfigPair> session;
    private final IOCommandHandler ioHandler;

    public SwapHandler(OpenSwapSession<HSConfigPair> session, IOCommandHandler ioHandler) {
        this.session = session;
        this.ioHandler = ioHandler;
    }

    public CmdResult doSwap() {
        CmdResult result = session.getMetroMirrorDriver().swap();
        // A null result counts as success, and the resume still goes ahead.
        if (result != null && result.isError()) {
            return result;
        }
        for (Connection c : ioHandler.getConnections()) {
            try {
                ioHandler.resume(c);
            } catch (TimeoutException ex) {
                Log.exception(this, "doSwap", ex);
                session.getConfigurationHandler().consoleMessage("IWNR5544E", session.getName());
            } catch (ConnectionException ex) {
                Log.exception(this, "doSwap", ex);
                session.getConfigurationHandler().consoleMessage("IWNR5536E", session.getName());
            }
        }
        // Host resume failures never change this result.
        return result;
    }
}
