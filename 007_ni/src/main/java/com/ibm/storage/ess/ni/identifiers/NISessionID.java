package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a copy services session by the cluster that owns it and its session number.
 */
public class NISessionID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final int cluster;
    private final int sessionNumber;

    public NISessionID(int cluster, int sessionNumber) {
        this.cluster = cluster;
        this.sessionNumber = sessionNumber;
    }

    public int getCluster() {
        return cluster;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public String toString() {
        return cluster + "/" + sessionNumber;
    }
}
