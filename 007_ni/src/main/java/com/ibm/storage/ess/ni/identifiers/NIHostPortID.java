package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a host port by its storage image and its number there.
 */
public class NIHostPortID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIHostPortID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getPortID() {
        return number;
    }

    public String toString() {
        return ess + "/I" + String.format("%04X", number);
    }
}
