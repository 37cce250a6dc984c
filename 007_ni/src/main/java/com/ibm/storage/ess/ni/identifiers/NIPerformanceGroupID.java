package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a performance group by its storage image and its number there.
 */
public class NIPerformanceGroupID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIESSID ess;
    private final int number;

    public NIPerformanceGroupID(NIESSID ess, int number) {
        this.ess = ess;
        this.number = number;
    }

    public NIESSID getESS() {
        return ess;
    }

    public int getPerformanceGroupNumber() {
        return number;
    }

    public String toString() {
        return ess + "/PG" + number;
    }
}
