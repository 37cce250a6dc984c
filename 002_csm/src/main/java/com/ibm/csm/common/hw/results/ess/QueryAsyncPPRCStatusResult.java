/*
 * Holds what a query of an LSS reported about asynchronous PPRC sessions: one
 * AsyncMasterInformation per mastered session, plus three flags for structures the box could not
 * read. Each AsyncMasterInformation is fixed once built, holding its times, counters, up to two
 * ConsistencyGroupFailure records and its AsyncSlaveInformation entries.
 * QueryAsyncMasterStatusResult finds its own session with getMasterInformation(int), turns the
 * seconds into milliseconds and compares totals with an earlier query. The static
 * isMasterStatePaused classifies a state code without needing an instance.
 */
package com.ibm.csm.common.hw.results.ess;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The status of the Global Mirror (asynchronous PPRC) sessions of an LSS: per master session its
 * state, its times and counts of consistency groups, its last two consistency group failures and
 * its subordinates, and whether the box could read its master and subordinate structures.
 * <p>
 * The master information is read from the status words of the box by the hardware layer; the
 * words themselves are kept as they came (see {@link QuerySessionResult}).
 */
public class QueryAsyncPPRCStatusResult extends QuerySessionResult {

    private static final long serialVersionUID = 1L;

    /** Master states: 2 paused, 7 paused with consistency, 9 paused by the box. */
    private static final int[] PAUSED_STATES = { 2, 7, 9 };

    /**
     * Starts empty, so a result that never gets master data answers every session lookup with null
     * rather than failing.
     */
    private AsyncMasterInformation[] masterInformation = new AsyncMasterInformation[0];

    /**
     * All three flags stay false until setStructuresInaccessible sets them, so a result built only
     * from a message key returns false from each getter.
     */
    private boolean masterStructuresInaccessible;

    private boolean slaveStructuresInaccessible;

    private boolean structuresInaccessible;

    public QueryAsyncPPRCStatusResult() {
        super();
    }

    public QueryAsyncPPRCStatusResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /**
     * Compares the code with each entry of PAUSED_STATES in turn; for example 7 matches the second
     * entry and returns true, while 3 matches none and returns false.
     */
    public static boolean isMasterStatePaused(int state) {
        for (int paused : PAUSED_STATES) {
            if (state == paused) {
                return true;
            }
        }
        return false;
    }

    public AsyncMasterInformation[] getMasterInformation() {
        return masterInformation;
    }

    /** The information of the master of the given session, or null if the LSS masters none. */
    public AsyncMasterInformation getMasterInformation(int sessionID) {
        // Linear search that returns the first entry whose session ID matches, so a later entry
        // with the same ID is never returned. QueryAsyncMasterStatusResult turns a null answer
        // into zero for every value.
        for (AsyncMasterInformation master : masterInformation) {
            if (master.getSessionID() == sessionID) {
                return master;
            }
        }
        return null;
    }

    /**
     * The array is stored as given; the session lookup iterates it, so storing null makes that
     * lookup throw NullPointerException.
     */
    public void setMasterInformation(AsyncMasterInformation[] masterInformation) {
        this.masterInformation = masterInformation;
    }

    /**
     * Returns the first argument of the last setStructuresInaccessible call, or false before any
     * call.
     */
    public boolean inAccessibeMasterStructures() {
        return masterStructuresInaccessible;
    }

    public boolean inAccessibeSlaveStructures() {
        return slaveStructuresInaccessible;
    }

    public boolean inAccessibilityOfStructures() {
        return structuresInaccessible;
    }

    /**
     * Overwrites all three flags at once, so a caller changing one must pass the current values of
     * the other two. The arguments map in order to the master, slave and general getters.
     */
    public void setStructuresInaccessible(boolean master, boolean slave, boolean structures) {
        this.masterStructuresInaccessible = master;
        this.slaveStructuresInaccessible = slave;
        this.structuresInaccessible = structures;
    }

    /** A failure to form a consistency group: the master state then, the reason and the failing LSS. */
    public static class ConsistencyGroupFailure implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int masterState;

        private final int failingErrorReason;

        private final String failingLSSAsElementID;

        public ConsistencyGroupFailure(int masterState, int failingErrorReason, String failingLSSAsElementID) {
            this.masterState = masterState;
            this.failingErrorReason = failingErrorReason;
            this.failingLSSAsElementID = failingLSSAsElementID;
        }

        public int getMasterState() {
            return masterState;
        }

        public int getFailingErrorReason() {
            return failingErrorReason;
        }

        /**
         * The throws clause is declared, but the method only returns the stored string; callers
         * must still handle UnsupportedEncodingException.
         */
        public String getFailingLSSAsElementID() throws UnsupportedEncodingException {
            return failingLSSAsElementID;
        }
    }

    /** A subordinate LSS of a master session. */
    public static class AsyncSlaveInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String slaveLSSAsElementID;

        public AsyncSlaveInformation(String slaveLSSAsElementID) {
            this.slaveLSSAsElementID = slaveLSSAsElementID;
        }

        /**
         * Returns the stored string despite the declared exception; getSubordinateArrayString
         * joins these strings with commas.
         */
        public String getSlaveLSSAsElementID() throws UnsupportedEncodingException {
            return slaveLSSAsElementID;
        }
    }

    /**
     * A master session: times are in seconds as the box counts them, the consistency group
     * interval, coordination interval and drain time as the session is set up.
     */
    public static class AsyncMasterInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int sessionID;

        private final int asyncPeerToPeerRemoteCopyState;

        private final boolean allDataAvailable;

        private final boolean dataNotAccessible;

        /**
         * QueryAsyncMasterStatusResult multiplies this and timeOfLastSuccessfulConsistencyGroup by
         * 1000 and subtracts them. For example, a current time of 1000 and a last group at 970
         * give a recovery point of 30000 ms.
         */
        private final long currentTime;

        private final long timeOfLastSuccessfulConsistencyGroup;

        /**
         * Passed as the third value of each RPO history data point when the detailed master result
         * takes a new query.
         */
        private final int consistencyGroupIntervalTime;

        private final int theXDConsistencyMaximumCoordinationInterval;

        private final int theMaximumConsistencyGroupDrainTime;

        private final int fatalReasonCode;

        /**
         * Totals as of this query. QueryAsyncMasterStatusResult subtracts the totals of the query
         * before and clamps the difference at zero, so 120 now and 115 before give 5 groups in
         * between.
         */
        private final int totalNumberOfSuccessfulConsistencyGroups;

        private final int totalNumberOfUnsuccessfulConsistencyGroups;

        private final int numberOfUnsuccessfulAttempts;

        /**
         * Either failure record may be null; the constructor stores both as given.
         */
        private final ConsistencyGroupFailure mostRecentConsistencyGroupFailure;

        private final ConsistencyGroupFailure previousConsistencyGroupFailure;

        private final AsyncSlaveInformation[] slaveInformation;

        /**
         * Takes every value in one call because all fields are final. Argument order must match
         * the parameter list exactly, since many neighbouring parameters are ints and a swap still
         * compiles.
         */
        public AsyncMasterInformation(int sessionID, int asyncPeerToPeerRemoteCopyState, boolean allDataAvailable,
                boolean dataNotAccessible, long currentTime, long timeOfLastSuccessfulConsistencyGroup,
                int consistencyGroupIntervalTime, int theXDConsistencyMaximumCoordinationInterval,
                int theMaximumConsistencyGroupDrainTime, int fatalReasonCode,
                int totalNumberOfSuccessfulConsistencyGroups, int totalNumberOfUnsuccessfulConsistencyGroups,
                int numberOfUnsuccessfulAttempts, ConsistencyGroupFailure mostRecentConsistencyGroupFailure,
                ConsistencyGroupFailure previousConsistencyGroupFailure, AsyncSlaveInformation[] slaveInformation) {
            this.sessionID = sessionID;
            this.asyncPeerToPeerRemoteCopyState = asyncPeerToPeerRemoteCopyState;
            this.allDataAvailable = allDataAvailable;
            this.dataNotAccessible = dataNotAccessible;
            this.currentTime = currentTime;
            this.timeOfLastSuccessfulConsistencyGroup = timeOfLastSuccessfulConsistencyGroup;
            this.consistencyGroupIntervalTime = consistencyGroupIntervalTime;
            this.theXDConsistencyMaximumCoordinationInterval = theXDConsistencyMaximumCoordinationInterval;
            this.theMaximumConsistencyGroupDrainTime = theMaximumConsistencyGroupDrainTime;
            this.fatalReasonCode = fatalReasonCode;
            this.totalNumberOfSuccessfulConsistencyGroups = totalNumberOfSuccessfulConsistencyGroups;
            this.totalNumberOfUnsuccessfulConsistencyGroups = totalNumberOfUnsuccessfulConsistencyGroups;
            this.numberOfUnsuccessfulAttempts = numberOfUnsuccessfulAttempts;
            this.mostRecentConsistencyGroupFailure = mostRecentConsistencyGroupFailure;
            this.previousConsistencyGroupFailure = previousConsistencyGroupFailure;
            // A null subordinate list becomes an empty array, so getSlaveInformation never returns
            // null and loops over it need no check.
            this.slaveInformation = slaveInformation == null ? new AsyncSlaveInformation[0] : slaveInformation;
        }

        public int getSessionID() {
            return sessionID;
        }

        public int getAsyncPeerToPeerRemoteCopyState() {
            return asyncPeerToPeerRemoteCopyState;
        }

        public boolean isAllDataAvailable() {
            return allDataAvailable;
        }

        public boolean isDataNotAccessible() {
            return dataNotAccessible;
        }

        public long getCurrentTime() {
            return currentTime;
        }

        public long getTimeOfLastSuccessfulConsistencyGroup() {
            return timeOfLastSuccessfulConsistencyGroup;
        }

        public int getConsistencyGroupIntervalTime() {
            return consistencyGroupIntervalTime;
        }

        public int getTheXDConsistencyMaximumCoordinationInterval() {
            return theXDConsistencyMaximumCoordinationInterval;
        }

        public int getTheMaximumConsistencyGroupDrainTime() {
            return theMaximumConsistencyGroupDrainTime;
        }

        public int getFatalReasonCode() {
            return fatalReasonCode;
        }

        public int getTotalNumberOfSuccessfulConsistencyGroups() {
            return totalNumberOfSuccessfulConsistencyGroups;
        }

        public int getTotalNumberOfUnsuccessfulConsistencyGroups() {
            return totalNumberOfUnsuccessfulConsistencyGroups;
        }

        public int getNumberOfUnsuccessfulAttempts() {
            return numberOfUnsuccessfulAttempts;
        }

        public ConsistencyGroupFailure getMostRecentConsistencyGroupFailure() {
            return mostRecentConsistencyGroupFailure;
        }

        public ConsistencyGroupFailure getPreviousConsistencyGroupFailure() {
            return previousConsistencyGroupFailure;
        }

        public AsyncSlaveInformation[] getSlaveInformation() {
            // Returns the array itself rather than a copy; the final field fixes which array is
            // held, not its contents.
            return slaveInformation;
        }
    }
}
