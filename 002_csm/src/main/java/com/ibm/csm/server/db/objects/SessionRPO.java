/*
 * Holds one immutable RPO sample of a Global Mirror session, taken from a query of its master and
 * read back only through getters. The twenty-one constructor arguments cover timing (query time,
 * hw time, interval, last CG time), the master's session number, box, LSS and state, the two RPO
 * values, the CG counters, the LSS, out-of-sync, joined and suspended totals, and an error code
 * with its state. The constructor checks nothing, so derived values must be computed before
 * construction.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

/**
 * One RPO sample of a Global Mirror session, taken from a query of its master, for
 * TPCRREPORTING.SESSIONRPODETAIL.
 */
public class SessionRPO {

    private final String sessionName;
    private final String sequenceName;
    private final Timestamp queryTM;
    private final Timestamp hwTime;
    private final int interval;
    private final int masterSessionNumber;
    private final String masterBox;
    private final int masterLSS;
    private final String masterState;
    private final Timestamp lastCGTime;
    /**
     * Both RPO values are longs stored exactly as passed; nothing here computes or checks them, so
     * their unit is whatever the caller used.
     */
    private final long avgRPO;
    private final long instRPO;
    /**
     * The good, failed and failed-attempt CG counts are independent ints; nothing enforces a
     * relation between them, such as failedCGs being at most failedCGAttempts.
     */
    private final int goodCGs;
    private final int failedCGs;
    private final int failedCGAttempts;
    private final int totalLSSs;
    /**
     * totalOos is a long while the other totals are ints, so a summed out-of-sync count can exceed
     * the int range without truncation.
     */
    private final long totalOos;
    private final int totalJoined;
    private final int totalSus;
    /**
     * err and errState travel as a pair, a number with its text, but neither is checked against
     * the other.
     */
    private final int err;
    private final String errState;

    /**
     * The arguments are positional, and many share a type: goodCGs, failedCGs and failedCGAttempts
     * are three ints in a row. Swapping two of them at a call site therefore still compiles.
     */
    public SessionRPO(String sessionName, String sequenceName, Timestamp queryTM, Timestamp hwTime,
            int interval, int masterSessionNumber, String masterBox, int masterLSS, String masterState,
            Timestamp lastCGTime, long avgRPO, long instRPO, int goodCGs, int failedCGs, int failedCGAttempts,
            int totalLSSs, long totalOos, int totalJoined, int totalSus, int err, String errState) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.queryTM = queryTM;
        this.hwTime = hwTime;
        this.interval = interval;
        this.masterSessionNumber = masterSessionNumber;
        this.masterBox = masterBox;
        this.masterLSS = masterLSS;
        this.masterState = masterState;
        this.lastCGTime = lastCGTime;
        this.avgRPO = avgRPO;
        this.instRPO = instRPO;
        this.goodCGs = goodCGs;
        this.failedCGs = failedCGs;
        this.failedCGAttempts = failedCGAttempts;
        this.totalLSSs = totalLSSs;
        this.totalOos = totalOos;
        this.totalJoined = totalJoined;
        this.totalSus = totalSus;
        this.err = err;
        this.errState = errState;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public Timestamp getQueryTM() {
        return queryTM;
    }

    public Timestamp getHwTime() {
        return hwTime;
    }

    public int getInterval() {
        return interval;
    }

    public int getMasterSessionNumber() {
        return masterSessionNumber;
    }

    public String getMasterBox() {
        return masterBox;
    }

    public int getMasterLSS() {
        return masterLSS;
    }

    public String getMasterState() {
        return masterState;
    }

    public Timestamp getLastCGTime() {
        return lastCGTime;
    }

    public long getAvgRPO() {
        return avgRPO;
    }

    public long getInstRPO() {
        return instRPO;
    }

    public int getGoodCGs() {
        return goodCGs;
    }

    public int getFailedCGs() {
        return failedCGs;
    }

    public int getFailedCGAttempts() {
        return failedCGAttempts;
    }

    public int getTotalLSSs() {
        return totalLSSs;
    }

    public long getTotalOos() {
        return totalOos;
    }

    public int getTotalJoined() {
        return totalJoined;
    }

    public int getTotalSus() {
        return totalSus;
    }

    public int getErr() {
        return err;
    }

    public String getErrState() {
        return errState;
    }
}
