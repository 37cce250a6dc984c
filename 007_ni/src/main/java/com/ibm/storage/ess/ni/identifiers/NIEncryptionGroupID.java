package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an encryption group by its storage image and its number there.
 */
public class NIEncryptionGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIEncryptionGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getID() {
        return number;
    }

    public String toString() {
        return ess + "/EG" + number;
    }
}
