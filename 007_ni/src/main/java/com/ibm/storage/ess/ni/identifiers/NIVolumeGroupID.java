package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a volume group by its storage image and its number there.
 */
public class NIVolumeGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIVolumeGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getVolumeGroupNumber() {
        return number;
    }

    public String toString() {
        return ess + "/V" + number;
    }
}
