/*
 * Stores the state and reason code as given with no range check, so values other than 1 and 2 pass
 * through unchanged.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathStatus;

/**
 * State of a PPRC path (1 established, 2 not) and its reason code.
 */
public class NILogicalPPRCPathStatusImpl implements NILogicalPPRCPathStatus {
    private static final long serialVersionUID = 1L;

    private final int pathState;
    private final int reasonCode;

    public NILogicalPPRCPathStatusImpl(int pathState, int reasonCode) {
        this.pathState = pathState;
        this.reasonCode = reasonCode;
    }

    public int getPathState() {
        return pathState;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * For state 2 with reason 5 this gives "state 2 reason 5".
     */
    public String toString() {
        return "state " + pathState + " reason " + reasonCode;
    }
}
