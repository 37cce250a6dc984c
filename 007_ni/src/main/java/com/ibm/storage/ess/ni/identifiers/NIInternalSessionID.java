package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a session on one LSS: the session ID together with the LSS it is open on.
 */
public class NIInternalSessionID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NISessionID sessionID;
    private final NILSSID lss;

    public NIInternalSessionID(NISessionID sessionID, NILSSID lss) {
        this.sessionID = sessionID;
        this.lss = lss;
    }

    public NISessionID getSessionID() {
        return sessionID;
    }

    public NILSSID getLSS() {
        return lss;
    }

    public String toString() {
        return lss + "/" + sessionID;
    }
}
