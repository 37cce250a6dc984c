package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a zHyperLink port by its storage image and its number there.
 */
public class NIZHyperLinkPortID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIZHyperLinkPortID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getPortNumber() {
        return number;
    }

    public String toString() {
        return ess + "/ZL" + number;
    }
}
