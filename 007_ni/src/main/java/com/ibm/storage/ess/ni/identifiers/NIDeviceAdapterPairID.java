package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a device adapter pair by its storage image and its number there.
 */
public class NIDeviceAdapterPairID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIDeviceAdapterPairID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getDaPair() {
        return number;
    }

    public String toString() {
        return ess + "/DP" + number;
    }
}
