package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

/**
 * Thrown when a driver cannot control its hardware. It may carry the results the driver already had.
 */
public class ControlException extends RMException {

    private static final long serialVersionUID = 1L;

    private CmdResult[] cmdResults;

    public ControlException(String messageID, String[] inserts) {
        this(messageID, inserts, null);
    }

    public ControlException(String messageID, String[] inserts, CmdResult[] cmdResults) {
        super(messageID, inserts);
        this.cmdResults = cmdResults;
    }

    public CmdResult[] getCmdResults() {
        return cmdResults;
    }
}
