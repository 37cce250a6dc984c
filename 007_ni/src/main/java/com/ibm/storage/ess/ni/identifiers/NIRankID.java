package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a rank by its storage image and its number there.
 */
public class NIRankID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIRankID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getRankNumber() {
        return number;
    }

    public String toString() {
        return ess + "/R" + number;
    }
}
