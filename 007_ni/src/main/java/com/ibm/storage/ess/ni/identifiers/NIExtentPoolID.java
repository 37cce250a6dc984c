package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an extent pool by its storage image and its number there.
 */
public class NIExtentPoolID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIExtentPoolID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getExtentPoolNumber() {
        return number;
    }

    public String toString() {
        return ess + "/P" + number;
    }
}
