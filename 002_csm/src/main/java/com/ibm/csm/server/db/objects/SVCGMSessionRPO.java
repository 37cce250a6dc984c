/*
 * Holds one immutable RPO sample of an SVC Global Mirror with change volumes session, set entirely
 * in the constructor and read only through getters. The consistency group name, query time and
 * query interval place the sample.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

/**
 * One RPO sample of an SVC Global Mirror with change volumes session, for
 * SVCGMREPORTING.SESSIONRPODETAIL.
 */
public class SVCGMSessionRPO {

    private final String sessionName;
    private final String sequenceName;
    private final Timestamp queryTime;
    private final String cgName;
    private final int queryInterval;
    /**
     * The exposure is held twice, as text here and as a millisecond count in exposureTimeMillis.
     * The constructor takes both as given and derives neither from the other, so callers must keep
     * them in agreement.
     */
    private final String exposureTime;
    private final long exposureTimeMillis;

    public SVCGMSessionRPO(String sessionName, String sequenceName, Timestamp queryTime, String cgName,
            int queryInterval, String exposureTime, long exposureTimeMillis) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.queryTime = queryTime;
        this.cgName = cgName;
        this.queryInterval = queryInterval;
        this.exposureTime = exposureTime;
        this.exposureTimeMillis = exposureTimeMillis;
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

    public String getCgName() {
        return cgName;
    }

    public int getQueryInterval() {
        return queryInterval;
    }

    public String getExposureTime() {
        return exposureTime;
    }

    public long getExposureTimeMillis() {
        return exposureTimeMillis;
    }
}
