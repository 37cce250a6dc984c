package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a switch port that a path runs through by its storage image and its number there.
 */
public class NISwitchPortID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NISwitchPortID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getPort() {
        return number;
    }

    public String toString() {
        return ess + "/SW" + number;
    }
}
