package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a group of LSSs by its storage image and its number there.
 */
public class NILSSGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NILSSGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getLSSGroupNumber() {
        return number;
    }

    public String toString() {
        return ess + "/LG" + number;
    }
}
