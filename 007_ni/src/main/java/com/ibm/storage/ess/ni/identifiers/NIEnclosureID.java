package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an enclosure of a storage image by the enclosure's MTMS.
 */
public class NIEnclosureID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final String mtms;

    public NIEnclosureID(NIESSID ess, String mtms) {
        this.ess = ess;
        this.mtms = mtms;
    }

    public NIESSID getESS() {
        return ess;
    }

    public String getMTMS() {
        return mtms;
    }

    public String toString() {
        return ess + "/" + mtms;
    }
}
