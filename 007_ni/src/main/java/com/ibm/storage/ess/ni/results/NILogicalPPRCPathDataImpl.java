/*
 * Holds one port pair of a PPRC path with its status, all set once by the constructor and read
 * back through getters, and prints them as primary>secondary followed by the status.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathStatus;
import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * One PPRC path: the primary port, the secondary port and the path's status.
 */
public class NILogicalPPRCPathDataImpl implements NILogicalPPRCPathData {
    private static final long serialVersionUID = 1L;

    private final NIHostPortID primaryPortID;
    private final NIResourceID secondaryPortID;
    private final NILogicalPPRCPathStatus status;

    public NILogicalPPRCPathDataImpl(NIHostPortID primaryPortID, NIResourceID secondaryPortID,
            NILogicalPPRCPathStatus status) {
        this.primaryPortID = primaryPortID;
        this.secondaryPortID = secondaryPortID;
        this.status = status;
    }

    public NIHostPortID getPrimaryPortID() {
        return primaryPortID;
    }

    public NIResourceID getSecondaryPortID() {
        return secondaryPortID;
    }

    public NILogicalPPRCPathStatus getPPRCPathStatus() {
        return status;
    }

    /**
     * A null port or status shows as "null" in its place, because string concatenation converts
     * null that way; the status part comes from the status object's own toString.
     */
    public String toString() {
        return primaryPortID + ">" + secondaryPortID + " " + status;
    }
}
