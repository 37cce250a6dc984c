/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt.entity;

/** The record of the transfers from one source to one target. */
public class SLDTDaemonXferResult {
    private final String srcId;
    private final String tarId;

    public SLDTDaemonXferResult(String srcId, String tarId) {
        this.srcId = srcId;
        this.tarId = tarId;
    }

    public String getSrcId() { return srcId; }
    public String getTarId() { return tarId; }
}
