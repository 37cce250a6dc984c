package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the ESS session queries (async PPRC status, XDC increment status ...).
 */
public class SessionFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    /** The session id a query asks for; -1 asks for all sessions. */
    private int specificSessionId = -1;


    public SessionFlags() {
        this(0);
    }

    public SessionFlags(int command) {
        super(command);
    }

    public SessionFlags(int command, int[] options) {
        super(command, options);
    }

    public boolean isSpecificSessionId() {
        return specificSessionId >= 0;
    }

    public int getSpecificSessionId() {
        return specificSessionId;
    }

    public void setSpecificSessionId(int specificSessionId) {
        this.specificSessionId = specificSessionId;
    }
}
