package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * A Global Mirror (asynchronous PPRC) session on its master box as a session event reports it:
 * the session type and number, the master box and its WWNN, the state and fatal reason code of
 * the session and the subordinate box it concerns (if any).
 */
public class ESSSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int sessionType;

    private final String masterEssName;

    private final long masterWwnn;

    private final int sessionNumber;

    private final int state;

    private final int fatalReason;

    private final String subordinateEssName;

    private final long subordinateWwnn;

    public ESSSession(int sessionType, String masterEssName, long masterWwnn, int sessionNumber, int state,
            int fatalReason, String subordinateEssName, long subordinateWwnn) {
        this.sessionType = sessionType;
        this.masterEssName = masterEssName;
        this.masterWwnn = masterWwnn;
        this.sessionNumber = sessionNumber;
        this.state = state;
        this.fatalReason = fatalReason;
        this.subordinateEssName = subordinateEssName;
        this.subordinateWwnn = subordinateWwnn;
    }

    @Override
    public String toString() {
        return "ESSSession[type " + sessionType + ", number " + sessionNumber + ", master " + masterEssName + " ("
                + Long.toHexString(masterWwnn) + "), state " + state + ", fatal reason " + fatalReason
                + ", subordinate " + subordinateEssName + " (" + Long.toHexString(subordinateWwnn) + ")]";
    }
}
