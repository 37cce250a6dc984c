/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt.entity;

import java.util.Date;

/** Transfer counts, times and the code of the last transfer between two DS8000 boxes. */
public class DS8KXferResult extends SLDTDaemonXferResult {
    private int xferCount;
    private int xferSucCont;
    private int xferFailCont;
    private Date lastStartTime;
    private Date lastEndTime;
    private Date nextStartTime;
    private int lastResult;

    public DS8KXferResult(String srcId, String tarId) {
        super(srcId, tarId);
    }

    /** Counts one transfer that ran from start to end with the given result code (0 = success). */
    public void recordTransfer(Date start, Date end, int result, Date next) {
        xferCount++;
        if (result == 0) xferSucCont++; else xferFailCont++;
        lastStartTime = start;
        lastEndTime = end;
        lastResult = result;
        nextStartTime = next;
    }

    public int getXferCount() { return xferCount; }
    public int getXferSucCont() { return xferSucCont; }
    public int getXferFailCont() { return xferFailCont; }
    public Date getLastStartTime() { return lastStartTime; }
    public Date getLastEndTime() { return lastEndTime; }
    public Date getNextStartTime() { return nextStartTime; }
    public int getLastResult() { return lastResult; }
}
