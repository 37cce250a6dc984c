/*
 * Carries one immutable out-of-sync sample for an LSS of a Global Mirror session. All nine values
 * are set once by the constructor and are only read back through getters. queryTime and hwTime are
 * kept as separate timestamps, alongside the interval, session number, box name, LSS number and
 * out-of-sync count.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

/**
 * One out-of-sync sample of an LSS of a Global Mirror session, for TPCRREPORTING.LSSOOSHISTORYDETAIL.
 */
public class LssOosHistory {

    private final String sessionName;
    private final String sequenceName;
    private final Timestamp queryTime;
    private final Timestamp hwTime;
    private final int interval;
    private final int sessionNumber;
    private final String boxName;
    private final int lss;
    /**
     * The count is a long rather than an int, so values beyond the int range are stored without
     * truncation.
     */
    private final long oos;

    public LssOosHistory(String sessionName, String sequenceName, Timestamp queryTime, Timestamp hwTime, int interval,
            int sessionNumber, String boxName, int lss, long oos) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.queryTime = queryTime;
        this.hwTime = hwTime;
        this.interval = interval;
        this.sessionNumber = sessionNumber;
        this.boxName = boxName;
        this.lss = lss;
        this.oos = oos;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public Timestamp getQueryTime() {
        return queryTime;
    }

    public Timestamp getHwTime() {
        return hwTime;
    }

    public int getInterval() {
        return interval;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public String getBoxName() {
        return boxName;
    }

    public int getLss() {
        return lss;
    }

    public long getOos() {
        return oos;
    }
}
