package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a resource group by its storage image and its number there.
 */
public class NIResourceGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIResourceGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getResourceGroupNumber() {
        return number;
    }

    public String toString() {
        return ess + "/RG" + number;
    }
}
