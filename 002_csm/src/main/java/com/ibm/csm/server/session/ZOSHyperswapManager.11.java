package com.ibm.csm.server.session;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coordinates hyperswap configuration loads, swap commands and enablement state for sessions and
 * their sequences. The load helpers, their lock and their thread counter are static, so every
 * instance shares them.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

    private static final Object asyncLoadHelperLock = new Object();
    private static final Set<AsyncLoadHelper> runningHelpers = new HashSet<AsyncLoadHelper>();
    private static final AtomicInteger asyncLoadHelperId = new AtomicInteger(0);

    /**
     * Loads the hyperswap configuration of the specified session and sequence. This task is performed when a
     * session starts.
     *
     * @param sessionName    session name being loaded/configured
     * @param callerHasLock  indicates if the caller has already attained the lock
     * @param sequenceName   sequence name being loaded/configured
     * @return CmdResult     return result of the load processing, if successful, a HSIBCmdResult object is returned with a return
     *                       and reason code.
     */
    public CmdResult loadOnStart(String sessionName, boolean callerHasLock, String sequenceName) {
        final String METHOD = "loadOnStart";
        Log.keyEntry(this, METHOD, "*****HYPERSWAP***** performing load for session " + sessionName + " and sequence "
                + sequenceName, sessionName + "****************************");

        // get the hyperswap context information
        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        // get the Hyperswap handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());

        if (hyperswapHandler == null) {
            Log.error(this, METHOD, "Hyperswap Handler is null");
            Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[] { METHOD });
        }

        // The connection monitor is assumed to exist for the handler's ID.
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());

        // Make sure we are connected
        if (monitor.isConnected() == false) {
            Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[] { METHOD });
        }

        // The retry flag only sets the starting value; purging pairs below can also force the
        // load.
        boolean forceLoad = context.isRetryLoad();

        // find all sequences in the same session set as the event input (if not shared, only itself in the arraylist)
        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

        // make sure all sequences to load are of the same load type
        if (!areAllSeqsSameLoadType(seqsToLoad)) {
            // The load type in the message comes from the input session and sequence's hardened
            // freeze option.
            String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
            HyperswapMessage hsmsg = new HyperswapMessage(sequenceName, "IWNR5449E", new String[] { sequenceName, sessionName,
                    loadType }, sessionName);
            getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return hsmsg;
        }

        // make sure all sequences to load are in the ready to load state
        if (!areAllSeqsReadyToLoad(seqsToLoad)) {
            String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
            HyperswapMessage hsmsg = new HyperswapMessage(sequenceName, "IWNR5448W", new String[] { sequenceName, sessionName,
                    loadType }, sessionName);
            // With a single sequence the warning is only returned. It is added to the session
            // status only when the load covers several sequences.
            if (seqsToLoad.size() > 1) {
                getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
            }
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return hsmsg;
        }

        // If any pairs that have the same cgname are in a purging state, force the load
        if (areAnyPairsWithSameCGNamePurging(sessionName, sequenceName)) {
            forceLoad = true;
        }

        // without a forced load we only check for configs if all of the pairs are in the HW CG group
        if ((!forceLoad) && (areAllPairsInHWCGGroup(sessionName, seqsToLoad))) {
            Log.info(this, METHOD, "all pairs are in the hw cg group...check for a config before continuing");
            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                    sequenceName);

            if ((res != null) && (res.getResults() != null)) {
                ZOSHyperswapResponsePacket hsrp = res.getResults();

                if ((hsrp.getReturnCode() == 0) && (hsrp.getReasonCode() == 0)) {
                    // check to see if the sequence has any config loaded
                    // if the configs are loaded, we need to ensure
                    // that OK messages are displayed. ( Hyperswap ready )
                    if (isLoaded(hsrp)) {
                        Log.keyExit(this, METHOD, "*****HYPERSWAP***** Skipping load - already loaded and hyperswap ready");
                        getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
                        return new HSIBCmdResult("IWNH1000I", new String[] {});
                    }
                }
            }
        }
        // otherwise the load is skipped unless it is forced
        else if (!forceLoad) {
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** Skipping load - force not set");
            return new HSIBCmdResult("IWNH1000I", new String[] {});
        }

        // The retry flag is cleared before sending, so it does not survive a failed send.
        context.setRetryLoad(false);

        int ret = sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false,
                callerHasLock, seqsToLoad);

        // Return codes 0 and 4 both count as a completed load.
        if ((ret == 0) || (ret == 4)) {
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " completed");
            return new HSIBCmdResult("IWNH1000I", new String[] {});
        }

        Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
        // The reason slot is always reported as 0 here.
        return new HSIBCmdResult("IWNR5425E", new String[] { sessionName, Integer.toString(ret), Integer.toString(0) });
    }

    /**
     * Returns true for an empty list, or when the query with false finds no pairs for any
     * sequence. Every sequence is queried; the loop does not stop early.
     */
    private boolean areAllPairsInHWCGGroup(String sessionName, ArrayList<SequenceInfo> sequences) {
        boolean allPairsInHWCGGroup = true;

        for (SequenceInfo sq : sequences) {
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(sessionName, sq.getSequenceName(), false);

            if (pairs.size() > 0) {
                allPairsInHWCGGroup = false;
            }
        }

        return allPairsInHWCGGroup;
    }

    /**
     * True when the query with true returns at least one pair.
     */
    private boolean areAnyPairsInHWCGGroup(String sessionName, String sequenceName) {
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true);

        return pairs.size() != 0;
    }

    private class AsyncLoadHelper extends Thread {
        private String sessionName;
        private String sequenceName;

        private AsyncLoadHelper(String sessionName, String sequenceName) {
            super("AsyncLoadHelper" + asyncLoadHelperId.incrementAndGet());
            this.sessionName = sessionName;
            this.sequenceName = sequenceName;
        }

        @Override
        public void run() {
            try {
                Log.entry(this, "AsyncLoadHelper");

                // Grab this lock so we only process one load at a time
                synchronized (asyncLoadHelperLock) {
                    // The lock is static, so only one asynchronous load runs at a time across all
                    // instances. callerHasLock is false, so loadOnStart takes the session lock
                    // itself.
                    loadOnStart(this.sessionName, false, this.sequenceName);
                }
            } finally {
                // Removal happens even if the load throws, so a later request for the same session
                // and sequence can start a new helper. On an exception the exit log below is
                // skipped.
                synchronized (runningHelpers) {
                    runningHelpers.remove(this);
                }
            }

            Log.exit(this, "AsyncLoadHelper");
        }

        /**
         * Identity is the session and sequence pair only, with nulls counted as equal. This is
         * what lets runningHelpers drop duplicate requests.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.sequenceName == null) ? 0 : this.sequenceName.hashCode());
            result = prime * result + ((this.sessionName == null) ? 0 : this.sessionName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof AsyncLoadHelper))
                return false;
            AsyncLoadHelper other = (AsyncLoadHelper) obj;

            if (this.sequenceName == null) {
                if (other.sequenceName != null)
                    return false;
            } else if (!this.sequenceName.equals(other.sequenceName))
                return false;

            if (this.sessionName == null) {
                if (other.sessionName != null)
                    return false;
            } else if (!this.sessionName.equals(other.sessionName))
                return false;

            return true;
        }
    }

    public void asyncLoadOnStart(String sessionName, String sequenceName) {
        // The helper is built before the duplicate check. A duplicate is thrown away unstarted but
        // still uses up a thread-name number.
        AsyncLoadHelper helper = new AsyncLoadHelper(sessionName, sequenceName);
        synchronized (runningHelpers) {
            // Check, add and start happen under one lock, so two callers cannot both start a load
            // for the same pair. A request that arrives while a matching load is running is
            // dropped, not queued.
            if (!runningHelpers.contains(helper)) {
                runningHelpers.add(helper);
                helper.start();
            }
        }
    }

    public CmdResult hyperswapCommand(String sessionName, boolean callerHasLock, String sequenceName) {
        final String METHOD = "hyperswapCommand";
        Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

        // get the Hyperswap handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, METHOD, "Hyperswap Handler is null");
            return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
        }

        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());

        // Make sure we are connected
        if (monitor.isConnected() == false) {
            Log.error(this, METHOD, "Monitor is not connected");
            return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
        }

        HSIBCommandResult result = hyperswapHandler.sendPerformSwapSync(sessionName, hyperswapHandler.getDefaultTimeout(),
                callerHasLock, sequenceName);

        // The handler result is assumed non-null. A transport code of 0 with packet codes 0/0 is
        // success, and packet code 4 with reason 0 is a warning. Both process the swap event.
        if ((result.getReturnCode() == 0) && (result.getResults() != null) && (result.getResults().getReturnCode() == 0)
                && (result.getResults().getReasonCode() == 0)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, true);
            return new HSIBCmdResult("IWNR5404I", new String[] { sessionName });
        } else if ((result.getReturnCode() == 0) && (result.getResults() != null) && (result.getResults().getReturnCode() == 4)
                && (result.getResults().getReasonCode() == 0)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, true);
            return new HSIBCmdResult("IWNR5431W", new String[] { sessionName });
        } else if (result.getResults() != null) {
            return new HSIBCmdResult("IWNR5405E", new String[] { sessionName,
                    Integer.toString(result.getResults().getReturnCode()), Integer.toString(result.getResults().getReasonCode()) });
        } else {
            return new HSIBCmdResult("IWNR5405E", new String[] { sessionName, Integer.toString(result.getReturnCode()),
                    Integer.toString(0) });
        }
    }

    /**
     * Resolves both names from the packet's short name. An unknown session ends the call silently.
     */
    public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler handler) {
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        String sequenceName = getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());

        if (sessionName == null)
            return;

        determineHSIBEnablement(hsrp, hsrp.isCallerHasLock(), sequenceName, handler);
    }

    /**
     * Determines if hyperswapping should be enabled depending on the data set loaded on the session.
     *
     * @param hsrp              HSIB response packet
     * @param callerHasLock     indicates if the caller has already attained the session lock
     * @param sequenceName      sequence name of the response
     * @param hyperswapHandler  handler used to ping the HSIB
     */
    public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp, boolean callerHasLock, String sequenceName,
            ZOSHyperswapHandler hyperswapHandler) {
        final String METHOD = "determineHSIBEnablement";
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        // build a sessName|seqName
        String inputSessSeq = sessionName + "|" + sequenceName;
        Log.entry(this, METHOD, inputSessSeq);

        if (sessionName == null)
            return;

        StateMgr sm = StateMgr.getStateMgr(sessionName);

        if (sm == null)
            return;
        // only HS load types are processed
        if (!isHSLoadType(sessionName, sequenceName)) {
            Log.exit(this, METHOD);
            return;
        }

        Log.info(this, METHOD, "responseCode: " + hsrp.getResponseCode());

        // These response codes are not processed
        if ((hsrp.getResponseCode() == 3)
                || (hsrp.getResponseCode() == 4)
                || (hsrp.getResponseCode() == 35)
                || (hsrp.getResponseCode() == 23)) {
            Log.exit(this, METHOD);
            return;
        }

        boolean lockheld = false;
        RMCmdResult result = null;
        try {
            // The lock is taken only when the caller does not already hold it. lockheld makes the
            // finally block release only a lock this call took.
            if (!callerHasLock) {
                Log.trace(this, METHOD, "Obtaining lock");
                sm.getSessionLock().lockSession();
                lockheld = true;
            }

            boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

            // Response 33 is treated as a ping. The packet is replaced by a fresh ping result when
            // one comes back; otherwise the original is kept.
            boolean pingResponse = hsrp.getResponseCode() == 33;

            // This early return still goes through finally, so the lock is released.
            if (setIsHWCG && pingResponse && (!areAnyPairsInHWCGGroup(sessionName, sequenceName))) {
                Log.exit(this, METHOD, "no pairs in HW CG");
                return;
            }

            // refresh the hsrp if it was a ping
            if (pingResponse) {
                HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                        sequenceName);
                if ((res != null) && (res.getResults() != null)) {
                    hsrp = res.getResults();
                }
            }

            result = processResultPacket(hsrp, sequenceName, hyperswapHandler);

            if (hsrp.getResponseCode() != 23) {
                Log.trace(this, METHOD, "set last results on session " + sessionName);
                setLastResults(sessionName, result, hsrp, sequenceName);
            }
        } catch (Throwable t) {
            Log.exception(this, METHOD, t);
        } finally {
            if (lockheld)
                sm.getSessionLock().unlockSession();
        }

        // Events are sent after the session lock is released. They go to the input sequence and to
        // sequences of the same load type; other sequences only get a warning.
        SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
        for (SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName)) {
            // build a sessName|seqName
            String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
            if ((currSessSeq.equals(inputSessSeq)) || (areAllSeqsSameLoadType(inputSeqInfo, seq))) {
                StateMgr seqSM = getSessionMgr().getSessionStateMgr(seq.getSessionName());

                if ((hsrp.getResponseCode() == 20)
                        || (hsrp.getResponseCode() == 21)
                        || (hsrp.getResponseCode() == 33)) {
                    // Result type 2 gives NOT_LOADED under the new rules when nothing is loaded or
                    // loading, and DISABLE_HYPERSWAP otherwise. While loading, no event is sent.
                    // Any other non-null result enables hyperswap.
                    if ((result != null) && (result.getResultType() == 2)) {
                        boolean isNewHSRules = seqSM.isNewHyperSwapRules();
                        if ((isNewHSRules) && (isNotLoaded(hsrp)) && (!isLoading(hsrp))) {
                            final StateChangeEvent sce = new StateChangeEvent("NOT_LOADED", seq.getSequenceName());
                            sce.setSequenceName(seq.getSequenceName());

                            seqSM.processEvent(sce);
                        } else if (!isLoading(hsrp)) {
                            final StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName());
                            sce.setSequenceName(seq.getSequenceName());

                            seqSM.processEvent(sce);
                        }
                    } else if (result != null) {
                        seqSM.processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName()));
                    }
                }
            } else {
                Log.warning(this, METHOD, "do not send a process event as session " + seq.getSessionName()
                        + " and sequence " + seq.getSequenceName() + " are not of the same load type");
            }

        }
        Log.exit(this, METHOD);
    }

    private boolean isLoading(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean loading = 0 != (sflags & 0x1000);

        return loading;
    }

    private boolean isNotLoaded(ZOSHyperswapResponsePacket hsrp) {
        return !isLoaded(hsrp);
    }

    private boolean isLoaded(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean loaded = 0 == (sflags & 0x20000000);

        return loaded;
    }

    private boolean isDisabledByOperator(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean disabledByOp = 0 != (sflags & 0x8000);

        return disabledByOp;
    }

    /**
     * True only when every status flag is zero.
     */
    private boolean isEnabled(ZOSHyperswapResponsePacket hsrp) {
        return hsrp.getSessionStatusFlags() == 0;
    }

    /**
     * Adds a status message to all loaded shared sessions
     */
    private void addStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
        // Only sequences with a loaded configuration receive the message, through their own
        // session's state manager.
        for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

            sm.addStatusMessage(message);
        }
    }

    /**
     * Removes a status message from all loaded shared sessions
     */
    private void removeStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
        for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

            sm.removeStatusMessage(message);
        }
    }

    /**
     * Finds the sequences, among the sequences to load for this session and sequence, that have a configuration
     * loaded.
     */
    public ArrayList<SequenceInfo> findAllLoadedSequences(String sessionName, String sequenceName) {
        return findAllLoadedSequences(findSequencesToLoad(sessionName, sequenceName));
    }

    /**
     * Returns a new list that keeps the input order. Empty input gives an empty list.
     */
    private ArrayList<SequenceInfo> findAllLoadedSequences(ArrayList<SequenceInfo> seqs) {
        final String METHOD = "findAllLoadedSequences";
        Log.entry(this, METHOD);

        ArrayList<SequenceInfo> seqsLoaded = new ArrayList<SequenceInfo>();

        for (SequenceInfo seq : seqs) {
            if (getSessionMgr().getSessionStateMgr(seq.getSessionName()).hasAnyConfigBeenLoaded(seq.getSequenceName()))
                {
                Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName()
                        + " is loaded");
                seqsLoaded.add(seq);
            }
        }

        return seqsLoaded;
    }

}
