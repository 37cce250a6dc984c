package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a virtual rank by its storage image and its number there.
 */
public class NIVirtualRankID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIVirtualRankID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getVirtualRankNumber() {
        return number;
    }

    public String toString() {
        return ess + "/VR" + number;
    }
}
