package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a storage server (LPAR) by its storage image and its number there.
 */
public class NIStorageServerID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIStorageServerID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESSID() {
        return ess;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getServerNumber() {
        return number;
    }

    public String toString() {
        return ess + "/SRV" + number;
    }
}
