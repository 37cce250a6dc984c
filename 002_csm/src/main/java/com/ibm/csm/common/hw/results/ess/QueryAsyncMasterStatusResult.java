package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.HWCmdResult;

import java.io.UnsupportedEncodingException;

/**
 * The status of the master of a Global Mirror session as the last query of the master LSS found
 * it, compared with the query before: the state, the times (in milliseconds), the recovery point,
 * and the consistency groups formed or failed in total and since the query before.
 */
public class QueryAsyncMasterStatusResult extends HWCmdResult implements Cloneable {

    private static final long serialVersionUID = 1L;

    private final int sessionNumber;

    private final String masterEssName;

    private final int masterLss;

    private final int masterSsid;

    private QueryAsyncPPRCStatusResult currentResult;

    private QueryAsyncPPRCStatusResult previousResult;

    private int queryTimeIntervalSecs;

    public QueryAsyncMasterStatusResult(int sessionNumber, String masterEssName, int masterLss, int masterSsid) {
        super("IWNH1000I", new String[0]);
        this.sessionNumber = sessionNumber;
        this.masterEssName = masterEssName;
        this.masterLss = masterLss;
        this.masterSsid = masterSsid;
    }

    public QueryAsyncMasterStatusResult(int sessionNumber, String masterEssName, int masterLss, int masterSsid,
            String msgKey, String[] inserts) {
        this(sessionNumber, masterEssName, masterLss, masterSsid);
        setMsgKey(msgKey);
        setInserts(inserts);
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public String getMasterEssName() {
        return masterEssName;
    }

    public int getMasterLss() {
        return masterLss;
    }

    public int getMasterSsid() {
        return masterSsid;
    }

    public QueryAsyncPPRCStatusResult getCurrentResult() {
        return currentResult;
    }

    public void setCurrentResult(QueryAsyncPPRCStatusResult currentResult) {
        this.currentResult = currentResult;
    }

    public void setPreviousResult(QueryAsyncPPRCStatusResult previousResult) {
        this.previousResult = previousResult;
    }

    public int getQueryTimeIntervalSecs() {
        return queryTimeIntervalSecs;
    }

    public void setQueryTimeIntervalSecs(int queryTimeIntervalSecs) {
        this.queryTimeIntervalSecs = queryTimeIntervalSecs;
    }

    /** The master information of the session in a query, or null if the query has none. */
    protected QueryAsyncPPRCStatusResult.AsyncMasterInformation master(QueryAsyncPPRCStatusResult result) {
        return result == null ? null : result.getMasterInformation(sessionNumber);
    }

    /** The state of the master session; 0 when the master has no such session. */
    public int getAsyncPPRCState() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getAsyncPeerToPeerRemoteCopyState();
    }

    public int getFatalReasonCode() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getFatalReasonCode();
    }

    public int getConsistencyGroupIntervalTime() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getConsistencyGroupIntervalTime();
    }

    public int getMaxCoordTime() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getTheXDConsistencyMaximumCoordinationInterval();
    }

    public int getMaxCGDrainTime() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getTheMaximumConsistencyGroupDrainTime();
    }

    /** The time of the master, in milliseconds; 0 when not known. */
    public long getCurrentTime() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0L : master.getCurrentTime() * 1000L;
    }

    /** The time the last consistency group was formed, in milliseconds; 0 when not known. */
    public long getFormationTimeForLastSuccessfulCG() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0L : master.getTimeOfLastSuccessfulConsistencyGroup() * 1000L;
    }

    /** How old the data on the secondary is, in milliseconds: master time less the last formation. */
    public long getCurrentRPO() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0L : Math.max(0L, getCurrentTime() - getFormationTimeForLastSuccessfulCG());
    }

    public int getTotalNumberOfSuccessfulConsistencyGroups() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getTotalNumberOfSuccessfulConsistencyGroups();
    }

    public int getTotalNumberOfUnsuccessfulConsistencyGroups() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getTotalNumberOfUnsuccessfulConsistencyGroups();
    }

    /** The consistency groups formed since the query before; 0 without one. */
    public int getNumberOfSuccessfulCGs() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation previous = master(previousResult);
        return previous == null ? 0
                : Math.max(0, getTotalNumberOfSuccessfulConsistencyGroups() - previous.getTotalNumberOfSuccessfulConsistencyGroups());
    }

    /** The consistency groups that failed since the query before; 0 without one. */
    public int getNumberOfUnsuccessfulCGs() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation previous = master(previousResult);
        return previous == null ? 0
                : Math.max(0, getTotalNumberOfUnsuccessfulConsistencyGroups() - previous.getTotalNumberOfUnsuccessfulConsistencyGroups());
    }

    public int getNumberOfUnsuccessfulAttempts() {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        return master == null ? 0 : master.getNumberOfUnsuccessfulAttempts();
    }

    /** The share of all consistency group attempts that formed a group, in percent; 0 before any. */
    public int getSuccessfulPercentage() {
        long total = (long) getTotalNumberOfSuccessfulConsistencyGroups() + getTotalNumberOfUnsuccessfulConsistencyGroups();
        return total == 0 ? 0 : (int) (getTotalNumberOfSuccessfulConsistencyGroups() * 100L / total);
    }

    /** The subordinate LSSs of the session, as element ids separated by commas. */
    public String getSubordinateArrayString() throws UnsupportedEncodingException {
        StringBuilder text = new StringBuilder();
        QueryAsyncPPRCStatusResult.AsyncMasterInformation master = master(currentResult);
        if (master != null) {
            for (QueryAsyncPPRCStatusResult.AsyncSlaveInformation slave : master.getSlaveInformation()) {
                text.append(text.length() == 0 ? "" : ",").append(slave.getSlaveLSSAsElementID());
            }
        }
        return text.toString();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
