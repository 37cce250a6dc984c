package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a storage facility by its MTMS text, e.g. "2107-75NR570".
 */
public class NIStorageFacilityID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String mtms;

    public NIStorageFacilityID(String mtms) {
        this.mtms = mtms;
    }

    /** The storage image of the facility: the same serial with its last digit set to 1. */
    public NIESSID getESS() {
        return new NIESSID(mtms.substring(0, mtms.length() - 1) + "1");
    }

    public String toString() {
        return mtms;
    }
}
