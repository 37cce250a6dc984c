package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a managed array by its storage image and its number there.
 */
public class NIMArrayID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIMArrayID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getMArrayNumber() {
        return number;
    }

    public String toString() {
        return ess + "/MA" + number;
    }
}
