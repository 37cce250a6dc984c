package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an array site by its storage image and its number there.
 */
public class NIArraySiteID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIArraySiteID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getArraySiteNumber() {
        return number;
    }

    public String toString() {
        return ess + "/S" + number;
    }
}
