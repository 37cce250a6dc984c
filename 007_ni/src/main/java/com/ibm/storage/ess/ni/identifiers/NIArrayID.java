package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an array by its storage image and its number there.
 */
public class NIArrayID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIArrayID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getArrayNumber() {
        return number;
    }

    public String toString() {
        return ess + "/A" + number;
    }
}
