package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSSession;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.events.ess.ESSSessionEvent;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.LssOosHistory;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionRPO;
import com.ibm.csm.server.hw.ConcurentRefreshCache;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.ess.db.AsyncMasterQuery;
import com.ibm.csm.server.log.GMQueryLogger;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The monitor that starts and manages the separate Async Master background query threads that are periodically checking the synchronous status of the
 * master
 */
final class ESSAsyncMasterQueryMonitor extends java.lang.Thread {

    /**
     * Used to lay out the multi-line poller trace.
     */
    final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** The key value pair name for users to set the value of the initial master query interval */
    private static final String ASYNC_MASTER_QUERY_TIMER_KEY = "hw.ess.gm.masterQuerySecs";

    /**
     * The default amount of seconds between master async status queries; by default this occurs every 1 minute
     */
    private static final int DEFAULT_MASTER_QUERY_TIMER_SECS = 60;

    /** The least number of seconds allowed for the default master query value */
    private static final int MINIMUM_MASTER_QUERY_TIMER_SECS = 20;

    /** The highest number of seconds allowed for the default master query value */
    private static final int MAXIMUM_MASTER_QUERY_TIMER_SECS = 3600; // 1 hour

    /**
     * A map of the Master query monitors that is currently running; the key is a Master ESS, Master LSS, Session ID value (see
     * buildHashtableKey method)
     */
    private final Map<String, AsyncMasterQueryMonitor> masterQueryMap;

    /** The hardware layer to query */
    private final ESSHardwareLayer essHWLayer;

    /** The main refresh Cache that provides the notifications for the add, pause, resume and terminate requests */
    private final ConcurentRefreshCache mainRefreshCache;

    /** Whether the main thread is running or not */
    private volatile boolean mainThreadRunning = false;

    /** The list of queries that are to be processed */
    private final List<QueryAsyncMasterStatusResultDetailed> asyncMasterAddList;
    /**
     * The default number of loop passes between LSS OOS history collections.
     */
    private static final int DEFAULT_LSSOOSHISTORY_COLLECTION_INTERVAL = 5;

    public ESSAsyncMasterQueryMonitor(final ESSHardwareLayer essHWLayer) {
        super("EssAsyncQueryMon");
        this.essHWLayer = essHWLayer;
        // Hashtable(16) creates a hashtable with an initial capacity of 16 and a load factor of .75
        this.masterQueryMap = new Hashtable<String, AsyncMasterQueryMonitor>(16);
        // create the list; use a synchronized list for now
        this.asyncMasterAddList = Collections.synchronizedList(new LinkedList<QueryAsyncMasterStatusResultDetailed>());
        this.mainRefreshCache = new ConcurentRefreshCache();
        this.mainRefreshCache.turnCacheNotifyOn();
    }

    public boolean isRunning() {
        return mainThreadRunning;
    }

    public void start() {
        // The flag is set before the thread starts, so isRunning reports true as soon as start
        // returns.
        mainThreadRunning = true;
        super.start();
    }

    /**
     * A forced terminate ignores any pending resume, so every monitor stops. Map entries are left
     * in place.
     */
    public synchronized void stopThread() {
        mainThreadRunning = false;

        // take this thread out of its wait
        mainRefreshCache.callNotifyAll();

        // Queued but unstarted requests are dropped, so no new monitors start after shutdown.
        asyncMasterAddList.clear();

        synchronized (masterQueryMap) {
            for (AsyncMasterQueryMonitor queryMonitor : masterQueryMap.values()) {
                queryMonitor.forceTerminateQuery();
            }
        }

        Log.trace(this, "stopThread()", "ESSAsyncMasterQueryMonitor has been shutdown");
    }

    public void run() {
        final String METHOD = "run()";

        // the initial step is to build the list of current monitors from the database; if there are
        // none then we'll just go straight to waiting
        QueryAsyncMasterStatusResultDetailed[] masterQuery = AsyncMasterQuery.getAllMasterQueriesWithIsRunning(true);
        // Monitors flagged as running in the database are queued again, so polling resumes after a
        // server restart.
        final int queryArrLen = masterQuery.length;
        for (int i = 0; i < queryArrLen; i++) {
            asyncMasterAddList.add(masterQuery[i]);
        }

        Log.trace(this, METHOD, new StringBuffer().append("There were ").append(queryArrLen)
            .append(" master queries that were started up for monitoring").toString());

        while (mainThreadRunning) {
            while ((asyncMasterAddList.size() > 0) && mainThreadRunning) // someone else will "stop" the server
            {
                Log.trace(this, METHOD, asyncMasterAddList.size() + " monitors left to process");

                // get the first item in the list and remove it from the list if there are any items
                // in there
                QueryAsyncMasterStatusResultDetailed queryInformation = null;
                // The size check is repeated under this lock because stopThread, which holds the
                // same lock, clears the list. Without it, remove(0) could throw on a list emptied
                // since the while test; continue goes back to that test.
                synchronized (this) {
                    if (asyncMasterAddList.size() == 0) {
                        continue;
                    }
                    queryInformation = asyncMasterAddList.remove(0);
                }

                // now process the information
                synchronized (masterQueryMap) {
                    try {
                        // build the hashtable key; I am using both the ESS name and LSS number just
                        // to ensure that they are unique
                        String hash = buildHashtableKey(queryInformation.getSessionNumber(), queryInformation.getMasterEssName(),
                            queryInformation.getMasterLss(), queryInformation.getMasterSsid());

                        // Only one monitor exists per session/ESS/LSS/SSID key. A duplicate queued
                        // entry, for example from a second startAsyncMasterQuery call before this
                        // loop has run, is dropped here.
                        if (masterQueryMap.get(hash) == null) {
                            Log.trace(this, METHOD, "creating new AsyncMasterQueryMonitor thread for " + hash);

                            AsyncMasterQueryMonitor asyncMonitor = new AsyncMasterQueryMonitor(queryInformation);
                            masterQueryMap.put(hash, asyncMonitor);

                            // Start the thread that queries the master on this async status
                            Log.trace(this, METHOD, "starting monitor for " + hash);
                            asyncMonitor.start();
                        }
                    } catch (Exception e) {
                        Log.exception(this, METHOD, e);
                    }
                }
            }

            // now put this thread into a wait and we'll be restarted once stopThread, add, pause,
            // resume or terminate is called again
            if (mainThreadRunning) {
                // Blocks until mainRefreshCache is notified. In the code shown that is callNotify
                // from startAsyncMasterQuery or callNotifyAll from stopThread. The loop then
                // drains the list again or exits.
                mainRefreshCache.callWait();
            }
        }
    }

    /**
     * Requests that a master async query monitor be added or restarted on the specified ESS device that the master is currently using<br>
     * 
     * @param sessionNumber
     *            The session ID number
     * @param essName
     *            The master ESS WWNN to query
     * @param lssNumber
     *            The master LSS number
     * @param ssid
     *            The master SSID
     */
    public synchronized void startAsyncMasterQuery(final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
        final String METHOD = "startAsyncMasterQuery";

        // printing ess id in debug logs
        final String monitorID = sessionNumber + ":" + essName + "/" + lssNumber;

        AsyncMasterQueryMonitor masterQuery = null;
        synchronized (masterQueryMap) {
            // An existing monitor is resumed rather than replaced. resumeQuery sets
            // startingQueryAgain, so a terminateAsyncMasterQuery racing with this call will not
            // end the monitor.
            masterQuery = getMasterQueryMonitor(sessionNumber, essName, lssNumber, ssid);
            if (masterQuery != null) {
                // Start the thread that queries the master on this async status
                Log.trace(this, METHOD, "resuming AsyncMasterQueryMonitor " + monitorID);
                masterQuery.resumeQuery();
            }
        }

        // build the information to make sure that this session will be processed
        if (masterQuery == null) {
            Log.trace(this, METHOD, "create new AsyncMasterQueryMonitor " + monitorID);
            QueryAsyncMasterStatusResultDetailed queryInformation = new QueryAsyncMasterStatusResultDetailed(sessionNumber, essName, lssNumber,
                ssid);

            // The new entry is not in masterQueryMap until the main thread takes it off the list.
            // Until then getMasterQueryMonitor still returns null for this key.
            asyncMasterAddList.add(queryInformation);
            mainRefreshCache.callNotify();

            // save this request to the database in case the CSM server fails
            AsyncMasterQuery.addAsyncMonitor(sessionNumber, essName, lssNumber, ssid);
        }
    }

    /**
     * Notifies the async master query monitor that is currently running of a pause request<br>
     * 
     * @param sessionNumber
     *            The master session ID number
     * @param essName
     *            The master ESS WWNN to query
     * @param lssNumber
     *            The master LSS number whose master status will be queried
     * @param ssid
     *            The master SSID
     */
    public void pauseAsyncMasterQuery(final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
        // find the monitor and pause it
        AsyncMasterQueryMonitor masterQuery = getMasterQueryMonitor(sessionNumber, essName, lssNumber, ssid);
        // This runs without the map lock. An unknown key is ignored.
        if (masterQuery == null) {
            return;
        }

        masterQuery.pauseQuery();
    }

    /**
     * Restarts a previously paused session Query<br>
     * 
     * @param sessionNumber
     *            The master session ID number
     * @param essName
     *            The master ESS WWNN to query
     * @param lssNumber
     *            The master LSS number whose master status will be queried
     * @param ssid
     *            The master SSID
     */
    public void resumeAsyncMasterQuery(final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
        synchronized (masterQueryMap) {
            // find the monitor and resume it
            final AsyncMasterQueryMonitor masterQuery = getMasterQueryMonitor(sessionNumber, essName, lssNumber, ssid);
            if (masterQuery != null) {
                masterQuery.resumeQuery();
            }
        }
    }

    /**
     * Terminates the specified async master query<br>
     * 
     * @param sessionNumber
     *            The master session ID number
     * @param essName
     *            The master ESS WWNN to query
     * @param lssNumber
     *            The master LSS number whose master status will be queried
     * @param ssid
     *            The master SSID
     */
    public void terminateAsyncMasterQuery(final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
        final String METHOD = "terminateAsyncMasterQuery";

        // printing ess id in debug logs
        final String monitorID = sessionNumber + ":" + essName + "/" + lssNumber;

        synchronized (masterQueryMap) {
            // find the monitor and terminate it
            final AsyncMasterQueryMonitor masterQuery = getMasterQueryMonitor(sessionNumber, essName, lssNumber, ssid);
            if (masterQuery == null) {
                Log.trace(this, METHOD, "no AsyncMasterQueryMonitor was found on terminate for " + monitorID);
                return;
            }

            // terminateQuery(false) refuses while a resume is outstanding. The map entry and the
            // database row are removed only when the monitor really stopped, so they stay
            // consistent with the running thread.
            if (masterQuery.terminateQuery(false)) {
                Log.trace(this, METHOD, "terminating AsynQueryMonitor " + monitorID);
                masterQueryMap.remove(buildHashtableKey(sessionNumber, essName, lssNumber, ssid));

                // remove the information from the database
                AsyncMasterQuery.removeAsyncMonitor(sessionNumber, essName, lssNumber);
            }
        }
    }

    /**
     * The query result returned from the call may be one of 2 options:<br>
     * 1. If the query is currently running, then the last known data that has been verified will be returned<br>
     * 2. If the query is not currently running, the request will query the master on-demand.<br>
     * 
     * @param flags
     *            The session flags
     * @param sessionNumber
     *            The master session ID number
     * @param essName
     *            The master ESS WWNN to query
     * @param lssNumber
     *            The master LSS number whose master status will be queried
     * @param ssid
     *            The master SSID
     * @return The query result
     */
    public QueryAsyncMasterStatusResultDetailed queryAsyncMaster(final SessionFlags flags, final int sessionNumber, final String essName,
        final int lssNumber, final int ssid) {
        // get the monitor with the specified data
        final AsyncMasterQueryMonitor masterQuery = getMasterQueryMonitor(sessionNumber, essName, lssNumber, ssid);
        // With no monitor, no result yet, or a paused monitor, the master is queried on demand.
        if ((masterQuery == null) || (masterQuery.getQueryResult().getCurrentResult() == null) || !masterQuery.isMasterQueryRunning()) {
            Log.trace(this, "queryAsyncMaster", "Building a new QueryAsyncMasterStatusResult. Will not have history?");
            QueryAsyncMasterStatusResultDetailed theResult = new QueryAsyncMasterStatusResultDetailed(sessionNumber, essName, lssNumber, ssid);
            QueryAsyncPPRCStatusResult currentQueryResult = queryAsyncMasterOnHardware(flags, sessionNumber, essName, lssNumber, ssid);
            theResult.setCurrentResult(currentQueryResult);
            theResult.setMsgKey(currentQueryResult.getMsgKey());
            theResult.setInserts(currentQueryResult.getInserts());
            // An interval of 0 marks this as an on-demand result rather than a periodic one.
            theResult.setQueryTimeIntervalSecs(0);
            return theResult;
        }

        // While a monitor holds a result, callers get the value of clone(), not the monitor's own
        // instance, which the poll thread keeps updating.
        return (QueryAsyncMasterStatusResultDetailed) masterQuery.getQueryResult().clone();
    }

    /**
     * Queries the async master status on the hardware<br>
     * @param flags how to run the query
     * @param sessionNumber identifies the session
     * @param essName identifies the ESS master
     * @param lssNumber identifies the ESS master LSS
     * @param ssid identfies the ESS master LSS's SSID
     */
    private QueryAsyncPPRCStatusResult queryAsyncMasterOnHardware(final SessionFlags flags, final int sessionNumber, final String essName,
        final int lssNumber, final int ssid) {
        DeviceServerMapping clientMappings = essHWLayer.getClientMapping(essName);

        return essHWLayer.queryAsyncPPRCStatus(clientMappings, flags, sessionNumber, essName, lssNumber, ssid);
    }

    /**
     * Returns the amount of seconds that this master query should be running. If the user does NOT specify a value in the
     * <code>ASYNC_MASTER_QUERY_TIMER_KEY</code> key/value pair, then the <code>DEFAULT_MASTER_QUERY_TIMER_SECS</code> value will be used<br>
     * 
     * @return Seconds amount
     */
    private int getMasterQueryInterval() {
        final String METHOD = "getMasterQueryInterval()";

        // find out if the user has overriden the value from the default
        int timerValue = CSMConfiguration.get(ASYNC_MASTER_QUERY_TIMER_KEY, DEFAULT_MASTER_QUERY_TIMER_SECS);

        // Values outside [20, 3600] fall back to the default rather than the nearest bound; for
        // example, 10 and 7200 both give 60, while 30 stays 30.
        if ((timerValue < MINIMUM_MASTER_QUERY_TIMER_SECS) || (timerValue > MAXIMUM_MASTER_QUERY_TIMER_SECS)) {
            Log.trace(this, METHOD, new StringBuffer()
                .append("The specified master query interval of ").append(timerValue)
                .append(" was invalid; values for this must be in the set [").append(MINIMUM_MASTER_QUERY_TIMER_SECS).append(",").append(MAXIMUM_MASTER_QUERY_TIMER_SECS).append("]: will use the default value of ").append(DEFAULT_MASTER_QUERY_TIMER_SECS).toString());

            // just use the default value this time
            timerValue = DEFAULT_MASTER_QUERY_TIMER_SECS;
        }

        return timerValue;
    }

    /**
     * Returns the query monitor based on the provided session information<br>
     * 
     * @param sessionNumber
     *            The master session ID number
     * @param essName
     *            The master ESS
     * @param lssNumber
     *            The master LSS
     * @param ssid
     *            The master SSID
     * @return The session monitor if it exists, else a <b>null</b> value is returned
     */
    private AsyncMasterQueryMonitor getMasterQueryMonitor(final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
        return masterQueryMap.get(buildHashtableKey(sessionNumber, essName, lssNumber, ssid));
    }

    /**
     * Creates a unique key based on the master information<br>
     * 
     * @param sessionNumber
     *            The async session ID number
     * @param essName
     *            The master ESS
     * @param lssNumber
     *            The master LSS
     * @param ssid
     *            The master SSID
     * 
     * @return The MasterQueryMap key
     */
    private static final String buildHashtableKey(int sessionNumber, String essName, int lssNumber, int ssid) {
        // Numbers are written in hex; for example, session 26, LSS 10 and SSID 255 give
        // "SessionID=0x1a", "MasterLSS=0xa" and "MasterSSID=0xff", joined with
        // StorageIdentification.SEPARATOR. Negative numbers appear as two's-complement hex.
        return new StringBuffer().append("SessionID=0x").append(Integer.toHexString(sessionNumber)).append(StorageIdentification.SEPARATOR).append("MasterESS=").append(essName)
            .append(StorageIdentification.SEPARATOR).append("MasterLSS=0x").append(Integer.toHexString(lssNumber)).append(StorageIdentification.SEPARATOR).append("MasterSSID=0x").append(Integer.toHexString(ssid)).toString();
    }

    /**
     * Creates a unique key based on the master information<br>
     * 
     * @param masterStatus
     *            The master query result that will be used to build the has table key
     * @return The MasterQueryMap key
     */
    private static final String buildHashtableKey(QueryAsyncMasterStatusResultDetailed masterStatus) {
        return buildHashtableKey(masterStatus.getSessionNumber(), masterStatus.getMasterEssName(), masterStatus.getMasterLss(), masterStatus.getMasterSsid());
    }

    /**
     * Returns the current number of threads that are processing async session queries<br>
     * @return Integer value
     */
    protected int getCurrNumThreads() {
        // This counts the registered monitors in the map, not live threads. stopThread leaves the
        // entries in place.
        return masterQueryMap.size();
    }

    /**
     * The entity class that manages the period queries on a master<br>
     */
    class AsyncMasterQueryMonitor extends Thread {

        /** The original result with the status of the master session that is set as the monitor is being started */
        protected QueryAsyncMasterStatusResultDetailed masterQueryResult;

        /** The refresh cache used to wait between queries and to be woken up on requests */
        private final ConcurentRefreshCache queryRefreshCache;

        /** the status of the master thread */
        private volatile boolean queryThreadRunning = false;

        /** the status of the master thread */
        private boolean isQueryMonitorRunning = true;

        /** an indicator if we will timestamp this query with the current request */
        private boolean startingQueryAgain = false;

        /** A history of the last event sent so as to not re-send an already sent event */
        protected int lastMasterState = 0;

        /** Set to 1 once successful consistency groups have been seen since the monitor was started or last reset */
        private int numberSuccessfulCgs = 0;

        /** The key value pairs used to identify the summary thread of this class */
        private String traceIdentifier() {
            return buildHashtableKey(masterQueryResult);
        }

        /**
         * Creates the object with the master session information to query
         * 
         * @param masterQueryResult
         *            The master session information
         */
        AsyncMasterQueryMonitor(final QueryAsyncMasterStatusResultDetailed masterQueryResult) {
            // The passed information is used to look up the result held by GMMasterStatusCache,
            // and that looked-up result is what this monitor updates.
            super("AsyncMasterQuery");

            //retrieve details from cache
            this.masterQueryResult= GMMasterStatusCache.getMasterStatusCache().getMasterStatusResult(masterQueryResult);
            this.queryRefreshCache = new ConcurentRefreshCache();
            this.queryRefreshCache.turnCacheNotifyOn();
        }

        /**
         * Sets the current query result to be used for other parties.<br>
         * @param result
         */
        protected void setMasterQueryResult(QueryAsyncMasterStatusResultDetailed result) {
            this.masterQueryResult = result;
        }

        /**
         * The thread method that will periodically query the master device<br>
         */
        public void run() {
            final String METHOD = "run";

            Log.entry(this, METHOD, new StringBuffer().append("The Async query monitor with the master information ").append(this.traceIdentifier()).append(" has been started").toString());

            this.queryThreadRunning = true;
            this.isQueryMonitorRunning = true; // is the query monitor active

            int queryLssoos = 0;
            // The key is the driver name and the value is a two-element list: index 0 is the LSS
            // count boxed as Integer, index 1 is the total OOS boxed as Long. The casts below
            // depend on this order and these boxed types.
            Map<String, List<Object>> cacheLSSOOSdata = new HashMap<>();
            while (queryThreadRunning) {
                // These settings are read on every pass, so changes take effect on the next cycle
                // without a restart. A per-monitor key such as
                // "csm.session.master.query.interval.<ESS>.1a" for session 26 overrides the global
                // value.
                final int lssOOSCollectionInterval = CSMConfiguration.get("csm.session.lssoos.query.interval." + getMasterQueryIdentifier(),
                    CSMConfiguration.get("db.lssooshistory.collection.interval", DEFAULT_LSSOOSHISTORY_COLLECTION_INTERVAL));
                final int queryInterval = CSMConfiguration.get("csm.session.master.query.interval." + getMasterQueryIdentifier(),
                    getMasterQueryInterval());

                Log.trace(this, "run", "MasterQueryIdentifier: " + getMasterQueryIdentifier() +
                    " queryInterval: " + queryInterval + ", lssOOSLoopinterval: " + lssOOSCollectionInterval);

                // The counter counts loop passes, including paused or failed ones, not successful
                // queries. With the default interval of 5 and a 60-second query interval, LSS OOS
                // history is written about every fifth minute.
                queryLssoos++;

                try {

                    // only query the master if the query associated with this thread is running and not paused
                    if (isMasterQueryRunning()) {
                        Date timestamp = new Date();
                        // Only a result that passes the structure checks and the cluster check,
                        // and has result type 0, replaces the stored results. Every other outcome
                        // records a breakpoint in RPO history and keeps the previous data.
                        QueryAsyncPPRCStatusResult theResult = queryAsyncMasterOnHardware(new SessionFlags(), this.masterQueryResult.getSessionNumber(), this.masterQueryResult
                            .getMasterEssName(), this.masterQueryResult.getMasterLss(), this.masterQueryResult.getMasterSsid());
                        // add this to the master result once this monitor is complete
                        if (theResult.inAccessibeMasterStructures() || theResult.inAccessibeSlaveStructures() || theResult.inAccessibilityOfStructures()) {
                            Log.trace(this, METHOD, "query was invalid");

                            // increment the number of failed attempts
                            this.masterQueryResult.recordBreakPointInRPOHistory();

                        // see if the query was issued to an incorrect cluster
                         } else if ((theResult.getMasterInformation(this.masterQueryResult.getSessionNumber()) != null) &&
                            !theResult.getMasterInformation(this.masterQueryResult.getSessionNumber()).isAllDataAvailable()) {
                            // increment the number of failed attempts
                            Log.trace(this, METHOD, "query was issued to incorrect cluster or recover was in process.");
                            this.masterQueryResult.recordBreakPointInRPOHistory();

                        // this result was successful
                         } else if (theResult.getResultType() == CmdResult.INFO) {
                            // that this query was successful; set the time and the information
                            this.masterQueryResult.setPreviousResult(this.masterQueryResult.getCurrentResult());
                            // The previous result is saved before this overwrite, so the current
                            // and previous results always come from two consecutive successful
                            // queries.
                            this.masterQueryResult.setCurrentResult(theResult);
                            this.masterQueryResult.setMsgKey(theResult.getMsgKey());
                            this.masterQueryResult.setInserts(theResult.getInserts());
                            this.masterQueryResult.setQueryTimeIntervalSecs(queryInterval);

                            // find the driver that is managing this 
                            Collection<ESSGMDriver> drivers = findDriverByCGAndMaster(masterQueryResult);
                            if(null ==drivers || drivers.isEmpty()) {
                                // check the drivers table, fix the CG names and look the drivers up again
                                debugAndFixDriverIsNull();

                                drivers = findDriverByCGAndMaster(masterQueryResult);
                            }
                            
                            if(null == drivers ) {
                                Log.error(this, "run", "Drivers is still null, GM information will not be written to the database..");
                            } else {
                                
                                boolean updateOOS = false;
                                for (ESSGMDriver driver : drivers) {               
                                    final String sessionName = driver.getDriverName();
                                    List<Object> lssOosData = cacheLSSOOSdata.get(sessionName);

                                    // On the first sight of a driver its LSS data is queried at
                                    // once but not stored in LSS OOS history. This lets session
                                    // RPO rows carry LSS and OOS numbers before the first
                                    // collection pass.
                                    if (lssOosData == null) {
                                        lssOosData = new ArrayList<Object>(2);
                                        BulkQueryXDCIncrementStatusResult results = queryLssOos(this.masterQueryResult, driver);
                                        lssOosData.add(results.getResultMap().size());
                                        lssOosData.add(getTotalOOS(results));
                                        cacheLSSOOSdata.put(sessionName, lssOosData);

                                    }

                                    // History is written only on collection passes. The cached
                                    // numbers are refreshed at the same time and reused for RPO
                                    // rows on the passes in between.
                                    if (queryLssoos >= lssOOSCollectionInterval) {
                                        BulkQueryXDCIncrementStatusResult results = queryLssOos(this.masterQueryResult, driver);
                                        insertLssoosResults(timestamp, results, this.masterQueryResult, driver);
                                        lssOosData = new ArrayList<Object>(2);
                                        lssOosData.add(results.getResultMap().size());
                                        lssOosData.add(getTotalOOS(results));
                                        cacheLSSOOSdata.put(sessionName, lssOosData);
                                        // cache this data
                                        updateOOS = true;
                                    }

                                    int lss = (int) lssOosData.get(0);
                                    long oos = (long) lssOosData.get(1);
                                    insertSessionRPOResults(timestamp, this.masterQueryResult, lss, oos, driver);
                                }

                                // The counter resets only if at least one driver ran a collection.
                                // With no drivers it keeps growing, and the collection fires on
                                // the first pass that has a driver.
                                if (updateOOS) {
                                    queryLssoos = 0;
                                }
                            }

                            try {
                                Log.trace(this, METHOD, LINE_SEPARATOR + "Master Poller => " + LINE_SEPARATOR +
                                    "\t" + "Current time of last successfulCG = " + this.masterQueryResult.getCurrentTimeLastSuccessfulCG(null) + LINE_SEPARATOR +
                                    "\t" + "Current total num of successful cgs = " + this.masterQueryResult.getTotalNumberOfSuccessfulConsistencyGroups(null));

                                // output the query to the GM query log
                                GMQueryLogger.log.logGMQuery(this, METHOD, this.masterQueryResult);
                            } catch (Exception e) {
                                Log.exception(this, METHOD, e);
                            }
                            // The history event is posted after every successful query, even if
                            // the logging above failed.
                            EventService.postEvent(new GMHistoryChangeEvent(String.valueOf(this.masterQueryResult.getSessionNumber())));

                            try {
                                // we have successfully got this result so see if any events should be fired
                                checkForMasterEvents();
                            } catch (MasterNotFoundException mnfe) {
                                // This goes through the outer terminate, so the map entry and the
                                // database row go too. If the monitor was resumed and has not yet
                                // finished a successful pass, the terminate is refused and the
                                // monitor keeps running.
                                ESSAsyncMasterQueryMonitor.this.terminateAsyncMasterQuery(this.masterQueryResult.getSessionNumber(), this.masterQueryResult
                                    .getMasterEssName(), this.masterQueryResult.getMasterLss(), this.masterQueryResult.getMasterSsid());
                            } catch (Throwable ex) {
                                Log.exception(this, "run: unexpected exception calling checkForMasterEvents()", ex);
                            }

                            // Cleared only after a full successful pass. Until then
                            // terminateQuery(false) refuses to stop this monitor, including the
                            // terminate issued just above for a missing master.
                            this.startingQueryAgain = false;
                        } else {
                            Log.warning(this, "run", "the Master query failed...we won't use the result of the query to determine RPO");

                            // increment the number of failed attempts
                            this.masterQueryResult.recordBreakPointInRPOHistory();
                        }
                    }

                    // check to see if this thread was killed
                    if (queryThreadRunning) {
                        // grab the current status

                        if (isQueryMonitorRunning) {
                            // The successful-CG marker is reset on paused or fatal states. The
                            // next active state with consistency groups then raises its event once
                            // more. The lock matches the synchronized checkForMasterEvents, which
                            // reads and sets the marker.
                            final int masterState = this.masterQueryResult.getAsyncPPRCState();

                            // Reset the number of successful consistency groups if the following case is true:
                            // 1. The master is paused; this avoids a race condition when it is resumed again and 2 messages go out
                            if (QueryAsyncPPRCStatusResult.isMasterStatePaused(masterState)) {
                                synchronized (this) {
                                    this.numberSuccessfulCgs = 0;
                                }

                                Log.debug(this, METHOD, "The Async query monitor with the master information " + this.traceIdentifier() + " found the master in the paused state");
                            }

                            // Reset the number of successful consistency groups if the following case is true:
                            // 1. The master is fatal (state 3); this is similar to the reason above
                            else if (this.masterQueryResult.getAsyncPPRCState() == 3) {
                                synchronized (this) {
                                    this.numberSuccessfulCgs = 0;
                                }

                                Log.debug(this, METHOD, "The Async query monitor with the master information " + this.traceIdentifier() + " found the master in the fatal state");
                            }

                            Log.debug(this, METHOD, "The Async query monitor with the master information " + this.traceIdentifier() + " will wait " + queryInterval + " seconds before continuing with the next query");

                            // The interval is in seconds; for example, 60 becomes a 60000 ms wait.
                            // pauseQuery, resumeQuery and terminateQuery notify this cache, so the
                            // wait can end early.
                            this.queryRefreshCache.callWait(queryInterval * 1000);
                        } else {
                            Log.trace(this, METHOD, "The Async query monitor with the master information " + this.traceIdentifier() + " will wait until the master session has been resumed before continuing");

                            // wait until we're resumed
                            this.queryRefreshCache.callWait();

                            // increment the number of failed attempts
                            this.masterQueryResult.recordBreakPointInRPOHistory();
                        }
                    }
                } catch (Throwable t) {
                    Log.exception(this, METHOD, t);
                    // After any failure the monitor waits one interval, so a fault that repeats
                    // every pass does not make the loop spin.
                    this.queryRefreshCache.callWait(queryInterval * 1000);
                }
            }
        }


        /**
         * @return The master query identifier for timetable query
         */
        private String getMasterQueryIdentifier() {
            // The identifier has the form "<ESS>.<hex session>", for example ending in ".1a" for
            // session 26. Without a result, or on any failure, it is empty.
            StringBuilder identifier = new StringBuilder();

            if (this.masterQueryResult != null) {
                try {
                    identifier.append(this.masterQueryResult.getMasterEssName()).append(".").append(Integer.toHexString(this.masterQueryResult.getSessionNumber()));
                } catch (Exception e) {
                }
            }
            return identifier.toString();
        }

        /**
         * If the drivers are null I look in the db to see if the drivers table has all the right info and update the CG names of the GM drivers<br>
         *
         */
        protected void debugAndFixDriverIsNull() {
            final String METHOD = "debugAndFixDriverIsNull";
            final int sessionNumber = this.masterQueryResult.getSessionNumber();
            final String masterEssName = this.masterQueryResult.getMasterEssName();

            Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass("ESSGM");
            Log.entry(this, METHOD, ", sessionNumber:" + sessionNumber + ", masterEssName:" + masterEssName + ", drivers.size:" + drivers.size());
            for (DriverLocal dl : drivers) {
                DriverControl dc = dl.getCgInfo();

                if (!(dc instanceof ESSGMDriver)) {
                    Log.debug(this, METHOD, "Not an ESSGMDriver:" + dc.getClass().getName());
                    continue;
                }

                ESSGMDriver driver = (ESSGMDriver) dc;

                Log.debug (this, METHOD, " CG name = " + dl.getHwConsistencyGroupName());

                // if there is no masterSelection then its not a valid driver
                if (driver.masterSelection == null) {
                    HWLog.log.debug(this, METHOD, "Null master selection");
                    continue;
                }

                Log.debug(this, METHOD, ", SessionID:" + driver.getESSSessionID() + ", SessionName:" + driver.getSessionName() + ", SequenceName:" + driver.getSequenceName());
                // CG names are matched as the decimal session ID, for example "26" for session 26,
                // while the map key uses hex. Drivers with a session ID of 0 or less are not
                // touched.
                if (!Integer.toString(driver.getESSSessionID()).equals(dl.getHwConsistencyGroupName()) && driver.getESSSessionID() > 0) {
                    Log.debug(this, METHOD, "Update driver HWCONSISTENCYGROUPNAME from empty string to driver session id");
                    driver.updateCGNameInDB(Integer.toString(driver.getESSSessionID()));
                }
            }
        }


        private void insertSessionRPOResults(Date timestamp, QueryAsyncMasterStatusResultDetailed masterQueryResult, int lss, long oos, ESSGMDriver driver) {
            ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());
            db.insertSessionRPO(buildSessionRPO(masterQueryResult, lss, oos, timestamp, driver));

        }

        private void insertLssoosResults(Date timestamp, BulkQueryXDCIncrementStatusResult results, QueryAsyncMasterStatusResultDetailed masterQueryResult, ESSGMDriver driver) {
            ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());
            String sessionName = driver.getSessionName();
            String sequenceName = driver.getSequenceName();
            ArrayList<LssOosHistory> lssOssHistories = new ArrayList<LssOosHistory>(results.getResultMap().size());
            for (Map.Entry<ESSVolumeIdentification, QueryXDCIncrementStatusResult> entry : results.getResultMap().entrySet()) {
                ESSVolumeIdentification lss = entry.getKey();
                QueryXDCIncrementStatusResult result = entry.getValue();
                // One history row is written per LSS entry in the bulk result, all sharing the
                // same poll timestamp and master time.
                LssOosHistory lssOosHistory = new LssOosHistory(sessionName,
                                sequenceName,
                                new Timestamp(timestamp.getTime()),
                                new Timestamp(masterQueryResult.getCurrentTime()),
                                masterQueryResult.getQueryTimeIntervalSecs(),
                                masterQueryResult.getSessionNumber(),
                                lss.getBoxName(),
                                lss.getLss(),
                                result.getAllOutOfSyncTracks());
                lssOssHistories.add(lssOosHistory);
            }
            db.insertLssOOsHistorys(lssOssHistories);

        }

        private SessionRPO buildSessionRPO(QueryAsyncMasterStatusResultDetailed gmQueryData, int lss, long oos, Date timestamp, ESSGMDriver driver) {
            String sessionName = driver.getSessionName();
            String sequenceName = driver.getSequenceName();

            int hwGMSessionNum = gmQueryData.getSessionNumber();
            QueryAsyncPPRCStatusResult.AsyncMasterInformation masterInfo = gmQueryData.getCurrentResult().getMasterInformation(hwGMSessionNum);
            String masterEssName = gmQueryData.getMasterEssName();
            int masterLss = gmQueryData.getMasterLss();
            int hwGMState = gmQueryData.getAsyncPPRCState();
            String strGMState = HardwareGMState.fromInt(hwGMState).toString();
            // The current time is in milliseconds and the last CG time is in seconds, hence the
            // factor 1000. For example, 1,000,120,000 ms minus 1,000,000 s × 1000 gives 120,000
            // ms.
            long rpo =gmQueryData.getCurrentTime() - (gmQueryData.getCurrentTimeLastSuccessfulCG(masterInfo) * 1000L);
            int queryIntervalTime = gmQueryData.getQueryTimeIntervalSecs();
            long hwCurrentTime = gmQueryData.getCurrentTime();
            // This reads the last CG time with a null argument, while the RPO above passes
            // masterInfo; the two calls take different arguments.
            long lastSuccessfulCGTime = gmQueryData.getCurrentTimeLastSuccessfulCG(null) * 1000L;
            int numSuccessfulCGs = gmQueryData.getNumberOfSuccessfulCGs();
            int numUnsuccessfulCGs = gmQueryData.getNumberOfUnsuccessfulCGs();
            int numFailedAttempts = gmQueryData.getNumberOfUnsuccessfulAttempts();
            long averageRPO = gmQueryData.getCurrentRPO();
            int numLsses = lss;
            long numOOS = oos;
            int numJoined = Repository.pair.findNumPairsInDriverInCG(sessionName, driver.getDriverName(), driver.getSequenceName());
            int numSus = 0;

            // Without master information or a recorded CG failure, the row stores error 0 and
            // NOT_APPLICABLE.
            int err = 0;
            String errorState = MasterFailureState.NOT_APPLICABLE.toString();
            if (masterInfo != null) {
                QueryAsyncPPRCStatusResult.ConsistencyGroupFailure failure = masterInfo.getMostRecentConsistencyGroupFailure();
                if (failure != null) {
                    err = failure.getFailingErrorReason();
                    errorState = MasterFailureState.fromInt(failure.getMasterState()).toString();
                }
            }

            // Suspended pairs are summed over every driver in the XD relationship sequence of this
            // session.
            Collection<DriverLocal> xdDrivers = Repository.driver.findDriversBySequence(driver.xdRelationshipSeq, sessionName);
            for (DriverLocal dl : xdDrivers) {
                numSus += Repository.pair.findNumPairsInDriverByState(sessionName, dl.getDriverName(), dl.getSequenceName(), "Suspended");
            }

            return new SessionRPO(sessionName,
                            sequenceName,
                            new Timestamp(timestamp.getTime()),
                            new Timestamp(hwCurrentTime),
                            queryIntervalTime,
                            hwGMSessionNum,
                            masterEssName,
                            masterLss,
                            strGMState,
                            new Timestamp(lastSuccessfulCGTime),
                            averageRPO,
                            rpo,
                            numSuccessfulCGs,
                            numUnsuccessfulCGs,
                            numFailedAttempts,
                            numLsses,
                            numOOS,
                            numJoined,
                            numSus,
                            err,
                            errorState);
        }


        /**
         * An unsuccessful bulk result counts as 0. Otherwise per-LSS tracks are summed; for
         * example, 100, 0 and 250 give 350.
         */
        private long getTotalOOS(BulkQueryXDCIncrementStatusResult result) {
            if(!result.isSuccessful()) {
                return 0;
            }

            long totalOOS = 0;
            for(QueryXDCIncrementStatusResult incResult:result.getResultMap().values()) {
                totalOOS += incResult.getAllOutOfSyncTracks();
            }
            return totalOOS;
        }

        /**
         * Returns the query result for this query monitor<br>
         * <b>The time in seconds to establish a recover point objective is included in this result</b><br>
         * 
         * @return The result, without a current result until the first successful query
         */
        public synchronized QueryAsyncMasterStatusResultDetailed getQueryResult() {
            return this.masterQueryResult;
        }

        /**
         * Pauses the current query status<br>
         */
        public synchronized void pauseQuery() {
            // This clears the monitor flag and wakes the monitor from its current wait, so the
            // next loop pass waits until the query is resumed.
            this.isQueryMonitorRunning = false;
            this.queryRefreshCache.callNotify();

            Log.debug(this, "pauseQuery()", new StringBuffer().append("The Async query monitor with the master information ").append(this.traceIdentifier()).append(" has been paused").toString());
        }

        /**
         * Restarts the current query status<br>
         */
        public synchronized void resumeQuery() {
            // Setting startingQueryAgain makes a later terminateQuery(false) return false until a
            // successful query clears it.
            this.startingQueryAgain = true;
            this.isQueryMonitorRunning = true;
            this.queryRefreshCache.callNotify();

            Log.debug(this, "resumeQuery()", new StringBuffer().append("The Async query monitor with the master information ").append(this.traceIdentifier()).append(" has been resumed").toString());
        }

        /**
         * Terminates the query thread<br>
         * <b>This operation should ONLY be used when the entire session is terminated</b><br>
         */
        public void forceTerminateQuery() {
            terminateQuery(true);
        }

        /**
         * Terminates the pending query and ends the server thread<br>
         * <b>Before the thread is terminated, we MUST ensure that the pause period happens prior to checking the query thread's termination status, else if
         * the user has requested to restart this session, then the thread could still terminate prematurely</b><br>
         * This operation should ONLY be used when the entire session is terminated OR if the server is being shutdown<br>
         * 
         * @param ensureTermination
         *            Flag that determines if the monitor should ensure that it is terminated; if the value is false, and the
         *            <code>resumeQuery()</code> method has been called, the thread <b>will NOT</b> be terminated<br>
         * @return <b>true</b> if the thread has been terminated, <b>false</b> otherwise<br>
         */
        protected synchronized boolean terminateQuery(boolean ensureTermination) {
            // A resume since the last successful query wins over a non-forced terminate.
            // startingQueryAgain is cleared only after a successful query in run, and
            // forceTerminateQuery passes true to bypass this check.
            if (this.startingQueryAgain && !ensureTermination) {
                final String METHOD = "terminateQuery()";

                Log.trace(this, METHOD, new StringBuffer().append("The Async query monitor with the master information ").append(this.traceIdentifier()).append(" has NOT been terminated due to another caller requesting to use this query monitor").toString());

                return false;
            }

            // Both flags are cleared before notifying, so the woken loop sees the stop and leaves
            // run.
            this.queryThreadRunning = false;
            this.isQueryMonitorRunning = false;
            this.queryRefreshCache.callNotify();

            Log.trace(this, "terminateQuery()", new StringBuffer().append("The Async query monitor with the master information ").append(this.traceIdentifier()).append(" has been terminated").toString());

            return true;
        }

        /**
         * Returns the status of this master query<br>
         * 
         * @return <b>True</b> if the query is running, <b>false</b> otherwise
         */
        public synchronized boolean isMasterQueryRunning() {
            return this.queryThreadRunning && this.isQueryMonitorRunning;
        }

        class MasterNotFoundException extends Exception {
            private static final long serialVersionUID = 14L;
        }

        /**
         * This method will check the master events for any fatal, pause or resume events
         */
        protected synchronized void checkForMasterEvents() throws MasterNotFoundException {
            Log.entry(this, "checkForMasterEvents", " " + this.isQueryMonitorRunning);

            // this method will only get called when the query thread is running; otherwise, it would have exited
            if (this.isQueryMonitorRunning) {
                boolean sendEvent = false;
                int currentState = 0;
                int eventType = -1;

                // see if this master info can be found on the hardware
                final QueryAsyncPPRCStatusResult.AsyncMasterInformation master = this.masterQueryResult.getCurrentResult().getMasterInformation(this.masterQueryResult.getSessionNumber());
                // A missing master raises 214 with state 0 and throws. run catches the exception
                // and terminates this monitor.
                if (master == null) {
                    Log.error(this, "checkForMasterEvents()", "GM Session " + this.masterQueryResult.getSessionNumber() + " does not appear to be running anymore");
                    essHWLayer.sendEvent(new ESSSessionEvent(214, new ESSSession(
                            64, this.masterQueryResult.getMasterEssName(), essHWLayer.findEssWwnn(this.masterQueryResult
                                .getMasterEssName()), this.masterQueryResult.getSessionNumber(), currentState, this.masterQueryResult
                            .getFatalReasonCode(), null, -1L)));

                    throw new MasterNotFoundException();
                }

                Log.trace(this, "checkForMasterEvents", "master info matches sessionID " + this.masterQueryResult.getSessionNumber());

                currentState = master.getAsyncPeerToPeerRemoteCopyState();                

                Log.trace(this, "checkForMasterEvents", "master status is " + currentState);
               
                // if the state is "ACTV", "HOLD" or "FATL" the previous state doesn't exist or the
                // status is different then send the message
                if (this.lastMasterState != currentState) {
                    sendEvent = true;

                    /**
                     * I clear this flag in the following situation We have determined this is the first state we have seen (last master state ==
                     * ACTV_UNKNOWN), but we have not seen successful consistency groups via the up to date data on the master
                     */
                    boolean updateLastMasterState = true;

                    switch (currentState) {
                        // active state: see if we have successful consistency groups
                        case 1:
                            // see if we have a message to raise if we are active
                            if (this.numberSuccessfulCgs == 0) {
                                // The first active pass with a positive CG total raises 210 once
                                // and sets the marker. Later active passes raise 209 until a pause
                                // or fatal state resets the marker.
                                if (master.getTotalNumberOfSuccessfulConsistencyGroups() > 0) {                                  
                                    // we have total number of successful consistency groups, this is the first time we have gotten
                                    // some successful CGs since the monitor thread was started
                                    this.numberSuccessfulCgs = 1;
                                    eventType = 210;
                                } else {
                                    // With no successful CGs yet, 209 is sent and lastMasterState
                                    // is kept. Each following active pass repeats this until CGs
                                    // appear.
                                    eventType = 209;

                                    // keep this as not found, as there may be a message that could be displayed in the future
                                    updateLastMasterState = false;
                                }
                            } else {
                                eventType = 209;
                            }
                            break;
                        // paused states
                        case 2:
                        case 7:
                        case 9:

                            Log.trace(this, "checkForMasterEvents", "we have a paused event on sessionID " + this.masterQueryResult.getSessionNumber());
                            eventType = 217;
                            break;
                        // fatal state
                        case 3:
                            Log.trace(this, "checkForMasterEvents", "we have a fatal event on sessionID " + this.masterQueryResult.getSessionNumber());
                            eventType = 211;

                            break;
                        default:
                            Log.error(this, "run()", new StringBuffer().append("The Async query master state for ").append(this.traceIdentifier()).append(" is not a supported state that will raise an event: state=").append(currentState).toString());

                            // An unsupported state sends nothing, but lastMasterState is still
                            // updated, so the error is logged once per change rather than on every
                            // pass.
                            sendEvent = false;
                            break;
                    }

                    // see if we should update the last master state; the only condition that this is
                    // NOT true is there are no successful consistency groups for the master and we
                    // are currently in an active state
                    if (updateLastMasterState) {
                        this.lastMasterState = currentState;
                    }
                }

                if (sendEvent) {
                    essHWLayer.sendEvent(new ESSSessionEvent(eventType, new ESSSession(64,
                            this.masterQueryResult.getMasterEssName(), essHWLayer.findEssWwnn(this.masterQueryResult.getMasterEssName()), this.masterQueryResult.getSessionNumber(), currentState, this.masterQueryResult.getFatalReasonCode(), null, -1L)));
                }
            }
        }
    }

    public BulkQueryXDCIncrementStatusResult queryLssOos(QueryAsyncMasterStatusResultDetailed masterQueryResult, ESSGMDriver driver) {
        final String METHOD = "queryLssOos";
        final int sessionNumber = masterQueryResult.getSessionNumber();
        final String masterEssName = masterQueryResult.getMasterEssName();

        BulkQueryXDCIncrementStatusResult.BulkQueryXDCIncrementStatusResultBuilder result = new BulkQueryXDCIncrementStatusResult.BulkQueryXDCIncrementStatusResultBuilder();

        result.sessionNumber(sessionNumber);

        // Without a driver, the result carries a message key and inserts but no LSS entries.
        if (driver == null) {
            HWLog.log.info(this, METHOD, "No TPC-R Session found for session number " + sessionNumber + ", master" + masterEssName);
            result.msgKey("IWNH1652E");
            result.inserts(new String[] { Integer.toString(sessionNumber), masterEssName });
            return result.build();
        }

        String sessionName = driver.getSessionName();
        result.sequenceName(driver.getSequenceName());
        result.sessionName(sessionName);

        Collection<DriverLocal> xdDrivers = Repository.driver.findDriversBySequence(driver.getXdSequence(), sessionName);

        for (DriverLocal dl : xdDrivers) {
            // Only MM drivers in the XD sequence are queried. Drivers with no pairs are skipped
            // and add no entry, so they are not counted in the LSS total.
            if (!(dl.getCgInfo() instanceof ESSMMDriver)) {
                continue;
            }

            DriverControl xdGM = dl.getCgInfo();
            ESSMMDriver xdDriver = (ESSMMDriver) xdGM;

            // The volume identification is built from the driver's source box and LSS with SSID 0,
            // and it is the key in the result map.
            ESSVolumeIdentification essVolID = new ESSVolumeIdentification(xdDriver.getSourceBox(), xdDriver.getSourceLSS(), 0);

            Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(dl.getDriverName(), sessionName, dl.getSequenceName());
            if (pairs.isEmpty()) {
                HWLog.log.info(this, METHOD, "No Pairs found for driver: " + dl.getDriverName() + ", sessionName: " + sessionName + ", sequenceName" + dl.getSequenceName());
                continue;
            }

            SessionFlags flags = new SessionFlags();
            flags.addOption(2);
            QueryXDCIncrementStatusResult xdcIncrementResult = CSM.getEssHwMgr().queryXDCIncrementStatus(flags, sessionNumber,
                essVolID.getBoxName(), essVolID.getLss(), essVolID.getSsid());

            result.addResult(essVolID, xdcIncrementResult);

        }
        return result.build();
    }



    private ArrayList<ESSGMDriver> findDriverByCGAndMaster(QueryAsyncMasterStatusResultDetailed masterQueryResult) {
        final String METHOD = "findDriverByCGAndMaster";
        final int sessionNumber = masterQueryResult.getSessionNumber();
        final String masterEssName = masterQueryResult.getMasterEssName();

        // Build another drivers collection to find and keep the drivers with the same master as the one in the query
        ArrayList<ESSGMDriver> driversWithMasterAndSessionNum = new ArrayList<>();

        // The CG name holds the decimal session number. Only GM drivers with a master selection
        // whose master box equals the queried ESS are kept.
        Collection<DriverLocal> drivers = Repository.driver.findDriversByCG(Integer.toString(sessionNumber));

        for (DriverLocal dl : drivers) {
            DriverControl dc = dl.getCgInfo();

            if (!(dc instanceof ESSGMDriver)) {
                continue;
            }

            ESSGMDriver driver = (ESSGMDriver) dc;

            // if there is no masterSelection then its not a valid driver
            if (driver.masterSelection == null) {
                Log.trace(this, METHOD, "Master selection is null for session " + driver.getSessionName() + " and sequence " + driver.getSequenceName());
                continue;
            }

            Log.trace(this, METHOD, "Master Box for GM driver in session " + driver.getSessionName() + " and sequence " + driver.getSequenceName() + " is " + driver.masterSelection.getMaster());

            // keep only the drivers whose master box matches the master of the query
            if (masterEssName.equals(driver.masterSelection.getMaster())) {
                driversWithMasterAndSessionNum.add(driver);
            }
        }

        // The result is never null. It may be empty, in which case no RPO or LSS rows are written
        // for this pass.
        return driversWithMasterAndSessionNum;
    }  

    /**
     * This returns 0 for an unsuccessful bulk result and otherwise sums the out-of-sync tracks of
     * every entry.
     */
    private long getTotalOOS(BulkQueryXDCIncrementStatusResult result) {
        if (!result.isSuccessful()) {
            return 0;
        }

        long totalOOS = 0;
        for (QueryXDCIncrementStatusResult incResult : result.getResultMap().values()) {
            totalOOS += incResult.getAllOutOfSyncTracks();
        }
        return totalOOS;
    }

}
