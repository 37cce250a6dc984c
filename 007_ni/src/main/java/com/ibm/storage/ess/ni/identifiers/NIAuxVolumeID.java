package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an auxiliary volume by its storage image and its number there.
 */
public class NIAuxVolumeID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIAuxVolumeID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getAuxVolumeNumber() {
        return number;
    }

    public String toString() {
        return ess + "/AV" + number;
    }
}
