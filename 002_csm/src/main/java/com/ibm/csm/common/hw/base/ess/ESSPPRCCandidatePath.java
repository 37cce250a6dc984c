/*
 * Records one candidate port pair for a PPRC path between an LSS of a source box and an LSS of a
 * target box, exactly as it was given to the constructor. Every field is final, so an instance
 * never changes once built. Getters expose the LSS, SSID, WWNN and port of each end, while the
 * type, box names and port status are read only through toString.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * A port pair over which a PPRC path could be established from an LSS of one box to an LSS of
 * another, as the box reports it: the path type ("FCP"), both ends and the state of the source
 * port.
 */
public class ESSPPRCCandidatePath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String candidateType;

    private final String sourceBoxName;

    private final int sourceLSS;

    private final int sourceSSID;

    private final String sourceWWNN;

    private final int sourcePort;

    private final String targetBoxName;

    private final int targetLSS;

    private final int targetSSID;

    private final String targetWWNN;

    private final int targetPort;

    /**
     * The state of the source port only; no state of the target port is kept.
     */
    private final int sourcePortStatus;

    /**
     * Takes the values as they are, without checks; null strings are kept and later print as null.
     */
    public ESSPPRCCandidatePath(String candidateType, String sourceBoxName, int sourceLSS, int sourceSSID,
            String sourceWWNN, int sourcePort, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN,
            int targetPort, int sourcePortStatus) {
        this.candidateType = candidateType;
        this.sourceBoxName = sourceBoxName;
        this.sourceLSS = sourceLSS;
        this.sourceSSID = sourceSSID;
        this.sourceWWNN = sourceWWNN;
        this.sourcePort = sourcePort;
        this.targetBoxName = targetBoxName;
        this.targetLSS = targetLSS;
        this.targetSSID = targetSSID;
        this.targetWWNN = targetWWNN;
        this.targetPort = targetPort;
        this.sourcePortStatus = sourcePortStatus;
    }

    public int getSourceLSS() {
        return sourceLSS;
    }

    public int getSourceSSID() {
        return sourceSSID;
    }

    public String getSourceWWNN() {
        return sourceWWNN;
    }

    public int getTargetLSS() {
        return targetLSS;
    }

    public int getTargetSSID() {
        return targetSSID;
    }

    public String getTargetWWNN() {
        return targetWWNN;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getTargetPort() {
        return targetPort;
    }

    @Override
    public String toString() {
        // Writes each end as box:SSID:LSS:WWNN:port. SSID and LSS are lower-case hex without
        // padding, and the port is at least four upper-case hex digits. For example, SSID 4608,
        // LSS 10 and port 3 give 1200:a:0003.
        return new StringBuilder(candidateType).append(' ').append(sourceBoxName).append(':')
                .append(Integer.toHexString(sourceSSID)).append(':').append(Integer.toHexString(sourceLSS))
                .append(':').append(sourceWWNN).append(':').append(String.format("%04X", Integer.valueOf(sourcePort)))
                .append(" -> ").append(targetBoxName).append(':').append(Integer.toHexString(targetSSID)).append(':')
                .append(Integer.toHexString(targetLSS)).append(':').append(targetWWNN).append(':')
                .append(String.format("%04X", Integer.valueOf(targetPort))).append(" status ").append(sourcePortStatus)
                .toString();
    }
}
