package com.ibm.csm.common.hw.results.ess;

/**
 * The status of the master of a Global Mirror session as the monitor of the master keeps it: each
 * new query adds the recovery point to the history, and a query without a usable answer adds a
 * gap.
 */
public class QueryAsyncMasterStatusResultDetailed extends QueryAsyncMasterStatusResult {

    private static final long serialVersionUID = 1L;

    private RPOHistory rpoHistory = new RPOHistory();

    public QueryAsyncMasterStatusResultDetailed(int sessionNumber, String masterEssName, int masterLss, int masterSsid) {
        super(sessionNumber, masterEssName, masterLss, masterSsid);
    }

    public QueryAsyncMasterStatusResultDetailed(int sessionNumber, String masterEssName, int masterLss,
            int masterSsid, String msgKey, String[] inserts) {
        super(sessionNumber, masterEssName, masterLss, masterSsid, msgKey, inserts);
    }

    /** Takes a new query of the master and records its recovery point. */
    @Override
    public void setCurrentResult(QueryAsyncPPRCStatusResult currentResult) {
        super.setCurrentResult(currentResult);
        if (master(currentResult) != null) {
            rpoHistory.addDataPoint(getCurrentTime(), getCurrentRPO(), getConsistencyGroupIntervalTime());
        }
    }

    /** Records a gap one query interval after the last answer, on the master's clock (or now, before any answer). */
    public void recordBreakPointInRPOHistory() {
        long time = getCurrentTime();
        rpoHistory.addBreakPoint(time > 0 ? time + getQueryTimeIntervalSecs() * 1000L : System.currentTimeMillis());
    }

    public RPOHistory getRPOHistory() {
        return rpoHistory;
    }

    /** The time (in seconds, as the box counts) of the last consistency group of a master; the session's master when null. */
    public long getCurrentTimeLastSuccessfulCG(QueryAsyncPPRCStatusResult.AsyncMasterInformation master) {
        QueryAsyncPPRCStatusResult.AsyncMasterInformation info = master != null ? master : master(getCurrentResult());
        return info == null ? 0L : info.getTimeOfLastSuccessfulConsistencyGroup();
    }

    /** The consistency groups a master formed in total; the session's master when null. */
    public int getTotalNumberOfSuccessfulConsistencyGroups(QueryAsyncPPRCStatusResult.AsyncMasterInformation master) {
        return master != null ? master.getTotalNumberOfSuccessfulConsistencyGroups()
                : getTotalNumberOfSuccessfulConsistencyGroups();
    }
}
