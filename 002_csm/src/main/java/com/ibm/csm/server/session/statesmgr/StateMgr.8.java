package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.policy.status.Site4SuspendedStatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.XIVHyperswapSequenceEngine;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class StateMgr implements SessionStateManager, StateChangeEventListener {

    private String sessionName;           // StateMgr object is assigned to this session name
    protected ChangeRecordingSessionData sessionData;

    private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;
    // Used for SessionOverviewChangeEvents. 
    private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);
    /**
     * Keyed by sequence name. Some updates lock the map itself in addition to its own concurrency.
     */
    private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();
    /**
     * Last hyperswap event handled, used by processEvent to drop repeats.
     */
    private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

    private void checkForAddtionalStatusMessages() {
        final String METHOD = "checkForAdditionalStatusMessages";
        entry(this, METHOD);
        CopyRules rules = getCopyRules();

        if (is4SiteSession(rules)) {
            String sequence2 = "";

            boolean sequence2Shadowing = false;
            boolean sequence3Shadowing = false;


            String prodRole = getCopyRules().getStartingProductionRole();

            String site4Sequence = "H3-H4";
            String gcRolePair = "H1-H3";

            // H1 or H2 production watches H3-H4 as the site 4 pair, and the source pair comes from
            // job 2 (H1) or job 5 (H2). H3 or H4 production watches H1-H2, with job 2 (H3) or job
            // 15 (H4). Any other role leaves both shadowing flags false, so the message is only
            // removed.
            if (prodRole.equals("H1") || prodRole.equals("H2")) {
                sequence2 = "H3-H4";

                sequence2Shadowing = isRolePairShadowing(sequence2);
                site4Sequence = sequence2;
                if (prodRole.equals("H1")) {
                    sequence3Shadowing = isRolePairShadowing(rules.getSequenceByJob(2));
                } else {
                    gcRolePair = "H2-H3";
                    sequence3Shadowing = isRolePairShadowing(rules.getSequenceByJob(5));
                }


            } else if (prodRole.equals("H3") || prodRole.equals("H4")) {
                sequence2 = "H1-H2";

                sequence2Shadowing = isRolePairShadowing(sequence2);
                site4Sequence = sequence2;

                if (prodRole.equals("H3")) {
                    sequence3Shadowing = isRolePairShadowing(rules.getSequenceByJob(2));
                } else {
                    gcRolePair = "H1-H4";
                    sequence3Shadowing = isRolePairShadowing(rules.getSequenceByJob(15));
                }

            }

            boolean isSite4Activated = isSequenceActivated(site4Sequence);
            boolean enableSite4Warning = CSMConfiguration.get("csm.server.enable.site4.suspendedwarning", true);


            trace(this, METHOD, "sourceShadowing: " + sequence3Shadowing + " site4Shadowing: " + sequence2Shadowing + " site4Sequence: " + site4Sequence + " isSite4Activated: " + isSite4Activated + " enabledSite4Warning: " + enableSite4Warning);

            // If the source pair is shadowing and the site 4 pair isn't then the site 4 pair is 'suspended'.
            if (!isSite4Activated || !sequence3Shadowing) {
                removeStatusMessage(new Site4SuspendedStatusMessage(site4Sequence));
            } else if (sequence3Shadowing && !sequence2Shadowing && isSite4Activated && enableSite4Warning) {
                addStatusMessage(new Site4SuspendedStatusMessage(site4Sequence, gcRolePair));
            }
        }

        // Recomputed on every call, so IWNR6034W stays only while IOS is disabled on H1-H2.
        if (rules.getShortName().equals("MMXIV") || rules.getShortName().equals("MT_MM_GM_XIV")) {
            if (isIOSDisabled("H1-H2")) {
                addStatusMessage(new HyperswapMessage("H1-H2", "IWNR6034W", getSessionName()));
            } else {
                removeStatusMessage(new HyperswapMessage("H1-H2", "IWNR6034W", getSessionName()));
            }
        }
        exit(this, METHOD);
    }

    private boolean hasSuspendedParticipatingPairs() {
        ArrayList<String> pseqs = getSessionInfo().getParticipatingSequences();
        for (String sequenceName : pseqs) {
            SequenceInfo si = getSequenceInfo(sequenceName);
            if (si != null) {
                for (PairStateCount count : si.getPairStateCount()) {
                    // Returns on the first participating sequence that has at least one volume
                    // Suspended. Sequences without info are skipped.
                    if ("Suspended".equals(count.getStateName())) {
                        if (count.getNumVolsInState() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when copy sets exist but the hardware type list is empty.
     */
    private boolean hwTypesAreNotSetButShouldBe(int numCopysets) {
        return numCopysets > 0 && sessionData.getHardwareTypes().length == 0;
    }

    protected boolean setNumCopysets(int numCopysets) {
        final String METHOD = "setNumCopysets";
        ChangeRecordingSessionData sessionData = getSessionData();

        entry(this, METHOD, "new numCopysets=" + numCopysets + " current number copysets=" + sessionData.getCopySetCount());
        boolean modified = sessionData.setCopySetCount(numCopysets);

        // Hardware types are refreshed when the count changed, or when copy sets exist but no
        // types were recorded yet.
        if (modified || hwTypesAreNotSetButShouldBe(numCopysets)) {
            sessionData.setHardwareTypes(SessionDBCmdHandler.findUniqueSpecificTypes(sessionName));
        }

        // Zero copy sets always returns the session to Defined, even if the count did not change.
        if (numCopysets == 0) {
            trace(this, METHOD, "no more copysets in the session...reset");
            changeSessionState("Defined", false, "No More copysets in the session");
        }
        exit(this, METHOD, "was modified: " + modified);
        return modified;
    }

    private void resetProductionRole() {
        String startingRole = getCopyRules().getStartingProductionRole();
        changeProductionRole(startingRole, "No more copy sets");
    }

    public void throwSessionOverviewEvent() {
        throwSessionOverviewEvent(false);
    }

    public void throwSessionOverviewEvent(boolean forceEvents) {
        entry(this, "throwSessionOverviewEvent", "Attempting to post SessionOverviewEvent to poster.");
        sessionOverviewPoster.throwEvent(forceEvents);
        // Previous overview values are cleared after every post, forced or not.
        clearSessionOverviewPrevValues();
    }

    public void throwSessionInfoEvent() {
        throwSessionInfoEvent(false);
    }

    public void throwSessionInfoEvent(boolean forceEvents) {
        entry(this, "throwSessionInfoEvent", "Attempting to post SessionInfoEvent to poster.");
        sessionInfoPoster.throwEvent(forceEvents);
    }

    public void throwSessionAutoRestartProcessedEvent(int delaytime) {
        final String METHOD = "throwSessionAutoRestartProcessedEvent";
        entry(this, METHOD);
        sessionInfoPoster.throwAutoRestartProcessedEvent(delaytime);
    }

    public void throwSessionAutoRestartFailedEvent() {
        final String METHOD = "throwSessionAutoRestartFailedEvent";
        entry(this, METHOD);
        sessionInfoPoster.throwAutoRestartFailedEvent();
    }

    /*
     * Handles a state change event; a hyperswap event already handled in the same
     * state, role and sequence is skipped.
     */
    public void processEvent(StateChangeEvent event) {
        // Only hyperswap events under the new hyperswap rules are de-duplicated. The key is
        // session state, production role, event name and sequence name, so the same event after a
        // state or role change is processed again.
        if (isHyperswapEvent(event) && isNewHyperSwapRules()) {

            LastProcessedEvent lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getEventName(), event.getSequenceName());

            if (lastProcessedEvent.equals(lpe)) {
                trace(this, "processEvent", "Already handled a " + event.getEventName() + " for " + sessionName + " " + event.getSequenceName());
                return;
            }
            trace(this, "processEvent", "setting last processed event to:" + lpe);
            // The record is taken before processing, so an event whose processing fails is still
            // treated as handled next time.
            lastProcessedEvent = lpe;
        }

        try {
            processEvent(null, null, event, false);
        } catch (SessionLockExistsException e) {
            Log.exception(this, "processEvent", e);
        }
        // Runs even when processing threw SessionLockExistsException, which is only logged.
        updateStateMgrInformation(false, false);
    }

    /*
     * Processes a Prepared event and sets the IOSLoadState appropriately.
     */
    protected void processPreparedEvent(StateChangeEvent event) {
        final String METHOD = "processPreparedEvent";
        entry(this, METHOD);

        if (!isNewHyperSwapRules()) {
            return;
        }

        // XIV sessions hand the Prepared event to the sequence's XIVHyperswapSequenceEngine and
        // skip all IOS load handling below. A sequence with no engine, or a non-XIV engine, is
        // ignored.
        if (getCopyRules() instanceof MMXIVRules || getCopyRules() instanceof MT_MM_GM_XIVRules) {
            // Need to find the correct xivhyperswapsequenceengine and process it's prepared event
            String sequenceName = event.getSequenceName();
            if (sequenceName == null) {
                sequenceName = getSequenceNameFromEvent(event);
            }

            if (sequenceName != null) {
                trace(this, METHOD, "processing all Prepared event for XIV session and sequence " + sequenceName);
                SwapEngine se = getSwapEngine(sequenceName);
                if (se != null) {
                    if (se instanceof XIVHyperswapSequenceEngine) {
                        XIVHyperswapSequenceEngine xhse = (XIVHyperswapSequenceEngine) se;
                        xhse.processPreparedEvent();
                    }
                }
            }
            return;
        }

        // Avoids issuing a load from within a thread that is already running an asynchronous load
        // for this sequence.
        if (ZOSHyperswapManager.getInstance().checkForRecursiveLoad(getSessionName(), event.getSequenceName())) {
            trace(this, METHOD, "not going to issue a load - in an async load thread already " + event.getSequenceName());
            return;
        }

        SequenceWrapper seqInfo = checkAndGetSequenceWrapper(event);

        if (seqInfo.getIOSLoadState() == SequenceInfo.IOSLoadState.TurnedOff) {
            Log.debug(this, METHOD, "sequence IOSState was TurnedOff");

            String sequenceName = event.getSequenceName();
            if (sequenceName != null) {
                boolean isHFSet = isZOSHardenedFreezeSet(event.getSequenceName());
                boolean isHSSet = isZOSHyperSwapSet(event.getSequenceName());

                /* Check for configured hyperswap for this sequence.
                 */
                if (isHFSet || isHSSet) {
                    /* Check if it's in the starting production role and the 
                     * sequence is an inactive sequence (H3-H4)/(H1-H2).  In this
                     * case we don't want to set it to be not loaded.
                     * 
                     * 2 site sessions will not run into this issue.
                     * 
                     */
                    String startingProdRole = getCopyRules().getStartingProductionRole();

                    Log.debug(this, METHOD, "startingProdRole: " + startingProdRole);
                    boolean shouldHFOrHSBeOn = true;
                    // In a 4-site session the sequence that is not active from the starting role
                    // (H3-H4 for H1/H2, H1-H2 for H3/H4) stays TurnedOff. Two-site sessions always
                    // move to a not-loaded state.
                    if (is4SiteSession(getCopyRules()) && startingProdRole != null) {
                        if ((startingProdRole.equals("H1") || startingProdRole.equals("H2")) && event.getSequenceName().equals("H3-H4")) {
                            // If the starting role is H1 or H2 then we should not set Hardenfreeze or Hyperswap on (H3-H4)
                            shouldHFOrHSBeOn = false;

                        } else if ((startingProdRole.equals("H3") || startingProdRole.equals("H4")) && event.getSequenceName().equals("H1-H2")) {
                            // If the starting role is H3 or H4 then we should not set Hardenfreeze or Hyperswap on (H1-H2)
                            shouldHFOrHSBeOn = false;
                        }
                    }

                    if (shouldHFOrHSBeOn) {

                        Log.debug(this, METHOD, "need to set state to not loaded");
                        /* Put the IOSLoadState into a state where we know to try and 
                         * issue a load.
                         */
                        if (isHFSet) {
                            seqInfo.setIOSState(SequenceInfo.IOSLoadState.HF_Not_Loaded);
                        } else { // must be hs
                            seqInfo.setIOSState(SequenceInfo.IOSLoadState.HS_Not_Loaded);
                        }
                    }
                }
            }
        }
        SequenceInfo.IOSLoadState loadState = seqInfo.getIOSLoadState();
        boolean ios_connected = seqInfo.isIOSConnected();
        trace(this, METHOD, "Current IOSLoad State = " + loadState);
        switch (loadState) {
            case TurnedOff:
                /* Do Nothing. */
                trace(this, METHOD, "do nothing");

                break;
            case HS_Cmd_Available:
            case HF_Managed:
                // All successful pairs get the same timestamp, so they show a single IWNR5429E
                // occurrence.
                if (!ios_connected) {
                    /*
                     * If the current sequence's IOS is disconnected, mark the
                     * sequence's successful pairs with IWNR5429E.
                     */
                    Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(seqInfo.getSequenceName(), sessionName);
                    Date timestamp = new Date();

                    for (PairLocal p : pairs) {
                        if (p.getLastResult().isSuccessful()) {
                            PairExtended pe = new PairExtended(p);
                            pe.setNewMsgID("IWNR5429E", timestamp);
                            Repository.pair.updatePairLastResult(pe);
                        }
                    }
                } else {
                    trace(this, METHOD, "config is loaded and ios still connected so doing nothing");
                }
                break;

            case HS_Disabled: {
                /* 
                 * Wake up the pinger to recheck the disabled state unless a pair
                 * in the consistency group is already marked with IWNR5422E.
                 */
                Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(getSessionName(), seqInfo.getSequenceName(), true);

                // An empty consistency group gives nothing to check, so no ping is sent.
                if (pairs.size() == 0) {
                    trace(this, METHOD, "do nothing, no pairs in cg");
                    /* Can't do anything, we weren't able to get pairs in the consistency group. */
                    break;
                }

                boolean recheckpairs = true;

                for (PairLocal pair : pairs) {
                    if (pair == null || pair.getLastResult() == null) {
                        continue;
                    }
                    // One pair already carrying IWNR5422E is enough to skip the ping. Null pairs
                    // or pairs without a last result are skipped.
                    if (pair.getLastResult().getMsgKey().equals("IWNR5422E")) {
                        recheckpairs = false;
                        break;
                    }
                }

                if (recheckpairs) {
                    trace(this, METHOD, "issue ping all sessions to make sure that we're disabled still");
                    ZOSHyperswapManager.getInstance().wakeUpPinger(true);
                    break;
                } else {
                    trace(this, METHOD, "do nothing, pairs already marked disabled");
                    break;
                }
            }

            case HS_Not_Loaded:
            case HF_Not_Loaded:
            case HS_Capable:
            case HF_Partly_Managed:
                // No load is issued while the session is Suspending; a later Prepared event must
                // trigger it.
                if ("Suspending".equals(getState())) {
                    trace(this, METHOD, "not going to issue a load, in SUSPENDING state" + seqInfo.getSequenceName());
                    /* No point in doing a load if we are suspending. */
                    break;
                }
                /* We shouldn't try and perform a load for a sequence while the sequence is running
                 * in GC mode.
                 */
                if (!seqInfo.isGCOnlyMode() && !"GM_MASTER_RELATIONSHIP".equals(getCopyRules().getSequence(seqInfo.getSequenceName()).getSequenceJob()) && !"GM_MASTER_IR_RELATIONSHIP".equals(getCopyRules().getSequence(seqInfo.getSequenceName()).getSequenceJob())) {
                    trace(this, METHOD, "going to issue a load " + seqInfo.getSequenceName());
                    HyperswapAction action = new HyperswapAction("LOAD_ASYNC", seqInfo.getSequenceName());
                    runHyperswapAction(action, new Date());
                } else {
                    Log.debug(this, METHOD, "sequence is a GM sequence...or is running in GC mode...don't do a load");
                }
                break;

            default: {
                trace(this, METHOD, "some other load state.");
                break;
            }
        }
        exit(this, METHOD);
    }

    protected void processAllSuspendedEvent(StateChangeEvent event) {
        handleIOSLoadStateForEvent(event);
    }

    protected void processAllTargetAvailableEvent(StateChangeEvent event) {
        handleIOSLoadStateForEvent(event);
    }

    protected void handleIOSLoadStateForEvent(StateChangeEvent event) {
        final String METHOD = "handleIOSLoadStateForEvent";
        SequenceWrapper seqInfo = checkAndGetSequenceWrapper(event);

        /* Set MM sequence ios states.
         */
        if (getCopyRules() instanceof MMXIVRules) {

            // Read before the compare-and-set, so the trace shows the state seen at the start.
            SequenceInfo.IOSLoadState currIOSState = seqInfo.getIOSLoadState();

            trace(this, METHOD, "set IOS state to HS_Disabled if XIV session and HS is currently enabled");


            if (!compareAndSetIOSStateForSequence(seqInfo.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Cmd_Available)) {
                trace(this, METHOD, "failed to set IOS state.  Current IOSLoadState is " + currIOSState);
            }

        } else {
            // With IOS connected nothing changes. Otherwise HS_Capable or HS_Cmd_Available drops
            // to the not-loaded state of the matching type, or to TurnedOff when the state is
            // neither type.
            if (!seqInfo.isIOSConnected()) {
                SequenceInfo.IOSLoadState iosState = seqInfo.getIOSLoadState();
                SequenceInfo.IOSLoadState newIOSState = SequenceInfo.IOSLoadState.TurnedOff;

                if (iosState.isHardenFreezeType()) {
                    newIOSState = SequenceInfo.IOSLoadState.HF_Not_Loaded;
                } else if (iosState.isHyperSwapType()) {
                    newIOSState = SequenceInfo.IOSLoadState.HS_Not_Loaded;
                }

                trace(this, METHOD, "setting IOS loadstate to " + newIOSState);

                if (!compareAndSetIOSStateForSequence(seqInfo.getSequenceName(), newIOSState, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Cmd_Available)) {
                    trace(this, METHOD, "failed to set IOS state");
                }
            }
        }
    }

    private boolean areAllPairsPrepared(String sequenceName) {
        int in = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Prepared").size();

        // Every copy set must have its pair Prepared. For example, 3 copy sets with 3 Prepared
        // pairs gives true, and 2 gives false. Zero copy sets always gives false.
        if (in == getNumCopysets() && in > 0) {
            return true;
        }
        return false;
    }

    private SequenceWrapper checkAndGetSequenceWrapper(StateChangeEvent event) {
        String seqName = event.getSequenceName();
        // Falls back first to the name derived from the event, then to the session's hyperswap
        // sequence.
        if (seqName == null) {
            seqName = getSequenceNameFromEvent(event);
            if (seqName == null) {
                seqName = SessionMgr.tryToFindHSSequence(this);
            }
        }
        return sequences.get(seqName);
    }

    private void processIOSEvent(StateChangeEvent event) {
        final String METHOD = "processIOSEvent";
        String eventName = event.getEventName();
        entry(this, METHOD, eventName);
        String sequenceName = event.getSequenceName();
        if (sequenceName == null) {
            sequenceName = SessionMgr.tryToFindHSSequence(this);
        }

        if ("MODE_ACTIVATED".equals(eventName)) {
            if (areAllPairsPrepared(sequenceName)) {
                processPreparedEvent(event);
            }
        } else if ("DISABLE_HYPERSWAP".equals(eventName)) {
            // HS_Disabled is the target, and only HS_Capable or HS_Cmd_Available may be replaced
            // by it.
            compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Cmd_Available);
        } else if ("ENABLE_HYPERSWAP".equals(eventName)) {
            /* Check whether all of the copysets have their pairs in the consistency group */
            Collection<PairLocal> pairsInCg = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true);
            // For example, 4 copy sets with 4 pairs in the consistency group give
            // HS_Cmd_Available, while 3 give HS_Capable.
            if (pairsInCg.size() == getNumCopysets()) {
                setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Cmd_Available);
            } else {
                setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Capable);
            }
        } else if ("IOS_DISCONNECTED".equals(eventName)) {
            trace(this, METHOD, "IOSLoadState isConnected = false " + sessionName + " " + sequenceName);
            // Disconnect and reconnect apply to every sequence in the session, not just the named
            // one. The lock keeps these sweeps from interleaving with other blocks that lock the
            // map.
            synchronized (sequences) {
                for (SequenceWrapper sw : sequences.values()) {
                    sw.setIsIOSConnected(false);
                }
            }
        } else if ("IOS_RECONNECTED".equals(eventName)) {
            trace(this, METHOD, "IOSLoadState isConnected = true " + sessionName + " " + sequenceName);
            boolean isHF = false;
            synchronized (sequences) {
                for (SequenceWrapper sw : sequences.values()) {
                    sw.setIsIOSConnected(true);
                    isHF = sw.getIOSLoadState().isHardenFreezeType();
                    if (isHF) {
                        setIOSStateToNotLoaded(sw.getSequenceName());
                    }
                }
            }
            // For HardenFreeze, process the Prepared event once all pairs are prepared
            if (isHF) {
                if (areAllPairsPrepared(sequenceName)) {
                    processPreparedEvent(event);
                }
            }
        } else if ("NOT_LOADED".equals(eventName)) {
            setIOSStateToNotLoaded(sequenceName);
            if (areAllPairsPrepared(sequenceName)) {
                processPreparedEvent(event);
            }
        }
        // Posted for every event name, including ones this method does not act on.
        throwSessionInfoEvent();
        exit(this, METHOD);
    }

    private boolean isHyperswapEvent(StateChangeEvent event) {
        String name = event.getEventName();

        // These are exactly the event names that processIOSEvent acts on.
        if (name.equals("MODE_ACTIVATED") || name.equals("DISABLE_HYPERSWAP") || name.equals("ENABLE_HYPERSWAP") || name.equals("IOS_DISCONNECTED") || name.equals("IOS_RECONNECTED") || name.equals("NOT_LOADED")) {
            return true;
        }
        return false;
    }

    /** 
     * Sets the IOSLoadState of a sequence depending on its purge type.
     * 
     * @param sequenceName - the sequence
     * @param pt - the purge type
     * @param state - the new iosloadstate
     * 
     */
    public void setIOSStateForSequence(String sequenceName, IZOSHyperswapManager.PurgeType pt, SequenceInfo.IOSLoadState state) {
        final String METHOD = "setIOSStateForSequence";
        entry(this, METHOD, sequenceName + "purgetype " + pt.toString() + " want to set IOSLoadState to " + state.toString());
        synchronized (sequences) {
            SequenceWrapper info = sequences.get(sequenceName);

            SequenceInfo.IOSLoadState oldLoadState = info.getIOSLoadState();

            /* Only change the state when the purge type matches the type of the
             * current load state.
             */
            if (oldLoadState.isHardenFreezeType() && pt == IZOSHyperswapManager.PurgeType.MM) {
                info.setIOSState(state);
            } else if (oldLoadState.isHyperSwapType() && (pt == IZOSHyperswapManager.PurgeType.HS || pt == IZOSHyperswapManager.PurgeType.DEFAULT)) {
                info.setIOSState(state);
            }
        }
    }

    public void setIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState state) {
        final String METHOD = "setIOSStateForSequence";
        entry(this, METHOD, "set IOS state to " + state + " for session " + getSessionName() + " and sequence " + sequenceName);

        synchronized (sequences) {
            // A null sequence name returns without changing state or posting status.
            if (null == sequenceName) {
                return;
            }
            SequenceWrapper info = sequences.get(sequenceName);

            /* Reset the last processed event if the iosload state is HF_Load_Issued or HS_Load_Issued
             * and the last processed event was ENABLE_HYPERSWAP or DISABLE_HYPERSWAP.*/
            if ((state == SequenceInfo.IOSLoadState.HF_Load_Issued || state == SequenceInfo.IOSLoadState.HS_Load_Issued) && lastProcessedEvent != null && (lastProcessedEvent.eventNameWhenProcessed.equals("ENABLE_HYPERSWAP") || lastProcessedEvent.eventNameWhenProcessed.equals("DISABLE_HYPERSWAP"))) {
                trace(this, METHOD, "reset the last processed message");
                resetLastProcessedEvent();
            }
            info.setIOSState(state);

            // Called on every change, while the map lock is still held.
            updateSessionHyperswapStatus();

        }
    }

}
