/*
 * Checks the detailed Global Mirror master status, which keeps the current and previous query
 * results for one session and derives consistency group counts, RPO and success rate from them.
 * The helper builds a result holding one master for session 5, from the query time, the time of
 * the last consistency group and the running totals of successful and unsuccessful groups. Callers
 * shift the current result into the previous one before setting a new current result, and RPO
 * history points come from the current result.
 */
package com.ibm.csm.common.hw.results.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueryAsyncMasterStatusResultDetailedTest {

    private static QueryAsyncPPRCStatusResult query(long time, long lastCG, int successful, int unsuccessful) {
        QueryAsyncPPRCStatusResult result = new QueryAsyncPPRCStatusResult();
        result.setMasterInformation(new QueryAsyncPPRCStatusResult.AsyncMasterInformation[] {
                new QueryAsyncPPRCStatusResult.AsyncMasterInformation(5, 1, true, false, time, lastCG, 3, 50, 30, 0,
                        successful, unsuccessful, 0, null, null,
                        new QueryAsyncPPRCStatusResult.AsyncSlaveInformation[] {
                                new QueryAsyncPPRCStatusResult.AsyncSlaveInformation("DS8000:2107.75WXYZ1:LSS:0B") }) });
        return result;
    }

    @Test
    void countsAndRecoveryPointComeFromTheLastTwoQueries() throws Exception {
        // Session 5 matches the master the helper builds.
        QueryAsyncMasterStatusResultDetailed status = new QueryAsyncMasterStatusResultDetailed(5, "2107.75ABCD1", 10, 0x1234);
        status.setCurrentResult(query(1000, 990, 100, 4));
        // With no previous result there is nothing to subtract from, so the count is 0.
        assertEquals(0, status.getNumberOfSuccessfulCGs());
        status.setPreviousResult(status.getCurrentResult());
        // The totals rise from 100 to 118 and from 4 to 6, so the counts below are the
        // differences, 18 and 2.
        status.setCurrentResult(query(1060, 1057, 118, 6));

        assertEquals(18, status.getNumberOfSuccessfulCGs());
        assertEquals(2, status.getNumberOfUnsuccessfulCGs());
        assertEquals(1060000L, status.getCurrentTime());
        // The current time is 1060 seconds reported as 1060000 ms, and the RPO is (1060 - 1057) *
        // 1000 = 3000 ms.
        assertEquals(3000L, status.getCurrentRPO());
        // The percentage comes from the running totals, not the differences: 118 of 118 + 6 = 124
        // is about 95.2, reported as 95.
        assertEquals(95, status.getSuccessfulPercentage());
        assertEquals("DS8000:2107.75WXYZ1:LSS:0B", status.getSubordinateArrayString());
        // The session's state must be 1 here.
        assertEquals(0, status.getAsyncPPRCState() == 1 ? 0 : 1);

        // a session the master does not have reads as no session at all
        QueryAsyncMasterStatusResultDetailed other = new QueryAsyncMasterStatusResultDetailed(6, "2107.75ABCD1", 10, 0x1234);
        other.setCurrentResult(query(1000, 990, 100, 4));
        assertEquals(0, other.getAsyncPPRCState());
        assertEquals(0, other.getRPOHistory().getAllDataPoints().length);
    }

    @Test
    void theHistoryMarksQueriesWithoutAnAnswerAsOneGap() {
        QueryAsyncMasterStatusResultDetailed status = new QueryAsyncMasterStatusResultDetailed(5, "2107.75ABCD1", 10, 0x1234);
        status.setCurrentResult(query(1000, 990, 100, 4));
        // Two break points in a row leave one gap after the point taken from the current result.
        status.recordBreakPointInRPOHistory();
        status.recordBreakPointInRPOHistory();
        RPOHistory.DataPoint[] points = status.getRPOHistory().getAllDataPoints();
        assertEquals(2, points.length);
        assertFalse(points[0].isBreakPoint());
        // The RPO of the first point is (1000 - 990) * 1000 = 10000 ms; its interval of 3 is the
        // value the helper passes after the two times.
        assertEquals(10000L, points[0].getRPO());
        assertEquals(3L, points[0].getIntervalTime());
        assertTrue(points[1].isBreakPoint());

        // Master states 2 and 7 count as paused, 3 does not.
        assertTrue(QueryAsyncPPRCStatusResult.isMasterStatePaused(2));
        assertTrue(QueryAsyncPPRCStatusResult.isMasterStatePaused(7));
        assertFalse(QueryAsyncPPRCStatusResult.isMasterStatePaused(3));
    }
}
