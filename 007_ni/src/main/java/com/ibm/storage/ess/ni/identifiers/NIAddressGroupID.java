package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an address group by its storage image and its number there.
 */
public class NIAddressGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIAddressGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getAddressGroupNumber() {
        return number;
    }

    public String toString() {
        return ess + "/AG" + number;
    }
}
