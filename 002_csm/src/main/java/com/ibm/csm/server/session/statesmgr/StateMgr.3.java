package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the state of a session and tracks the state information of its sequences.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener
{
    private String sessionName;

    protected ChangeRecordingSessionData sessionData;
    /**
     * Keyed by sequence name. The update pass looks up every sequence returned by
     * ProcessorHelper.orderSequences here. A missing entry gives a null wrapper, and the
     * NullPointerException that follows is not caught by the pass.
     */
    private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();

    // number of attempts made to update the state manager when the session lock is held by someone else
    public static int MAX_PROCESS_EVENT_RETRIES = 500;

    /**
     * Enum constants are single JVM-wide instances, so the start time and command name stored on a
     * constant are shared by every StateMgr and every session that uses that constant. The most
     * recent setStartTime or setCmdName call wins.
     */
    public static enum Command
    {
        CREATE_COPYSET, DESTROY_COPYSET, RUN_COMMAND, EXPIRE_BACKUPS, QUERY_BACKUPS;

        /**
         * Zero means setStartTime has not yet been called on this constant.
         */
        private long starttime = 0;
        private String cmdName = null;

        public void setStartTime()
        {
            starttime = System.currentTimeMillis();
        }

        public long getStartTime()
        {
            return starttime;
        }

        public void setCmdName(String cmdName)
        {
            this.cmdName = cmdName;
        }

        /**
         * Returns an empty string rather than null when no name has been set.
         */
        public String getCmdName()
        {
            if (cmdName == null)
                return "";
            return cmdName;
        }
    }

    /**
     * Commands currently running. Wrapping the set in a synchronized set makes each single add,
     * remove and contains call atomic. The update pass only reads it, to see whether
     * CREATE_COPYSET or RUN_COMMAND is present.
     */
    private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());

    // hardened freeze loaded state, reset to false at the beginning of each update pass
    private boolean hardenedFreezeLoaded = false;

    //object used to lock updating the session state manager
    public Object sessionUpdateStateMgrLockList = new Object();

    /**
     * This is the method to call to update the state manager data after polling states. This call could result in
     * throwing one or more events.
     * 
     * @param checkCSCount boolean that indicates if the copysetCount should be rechecked.
     * @param pair not used
     * @param forceEvents boolean that forces the session info and overview events to be thrown.
     * @return boolean indicating if session info or overview events were thrown
     */
    public boolean updateStateMgrInformation(boolean checkCSCount, PairLocal pair, boolean forceEvents)
    {
        final String METHOD = "updateStateMgrInformation";
        entry(this, METHOD, "session: " + sessionName + " checkCS: " + checkCSCount + " forceEvents: " + forceEvents);
        boolean info_change = false;
        boolean overview_change = false;
        // Set only when a pass reaches the end of the locked block. Overview_change is forced true
        // on every pass, so a completed pass always returns true. False means the session name was
        // null or every attempt ended early through a continue.
        boolean performedNotify = false;

        boolean numChanged = false; // did number of copysets change?
        int numChangedReason = 0; // reason copysets number changed.  1 means add, 2 means delete
        // Checked before any locking. A session without a name is not updated and throws no event.
        if (sessionName == null)
        {
            return false;
        }

        // if we're forcing a refresh, set info and overview to changed so the events are thrown
        if (forceEvents)
        {
            overview_change = true;
            info_change = true;
        }

        // retry while someone else holds the session lock
        boolean continueUpdate = true;
        int numRetries = 0;
        // Each attempt is one full pass under the lock. Only the SessionLockExistsException
        // handlers after the sequence loop and around the copyset events jump back here. With the
        // default 500 attempts and a 2 second pause before each retry, the method can wait about
        // 998 seconds (499 pauses) before giving up.
        while (continueUpdate && (numRetries < MAX_PROCESS_EVENT_RETRIES))
        {
            if (numRetries > 0)
            {
                // wait before retrying so we don't spin waiting for the session lock
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                }
                RMLog.log.trace(this, METHOD, "processEvent couldn't run because someone has the lock...retry attempt number " + numRetries);
            }

            // Incremented before the pass, so the while test caps the total number of passes, the
            // first included, at MAX_PROCESS_EVENT_RETRIES.
            numRetries++;

            // lock out any other thread updating the state manager for this session
            synchronized (sessionUpdateStateMgrLockList)
            {
                RMLog.log.trace(this, METHOD, "no other thread updating state mgr for " + sessionName);

                // Counts are also rechecked whenever the session has no hardware types, even if
                // the caller passed false.
                if (checkCSCount || (sessionData.getHardwareTypes().length == 0))
                {
                    RMLog.log.trace(this, METHOD, "check copyset counts");

                    // set the new number of CSs, see if it is different than what we saw last time
                    numChanged = setNumCopysets(findNumCopysetsInSession(sessionName));

                    // NumChanged is declared outside the retry loop but reassigned on every pass
                    // that rechecks counts. The value from the last pass decides whether the add
                    // or destroy event is thrown below.
                    if (numChanged)
                    {
                        // let the auto backups know the number of copysets changed
                        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent.NUM_COPYSET_CHANGE);

                        // figure out the reason for the change in copysets
                        numChangedReason = reasonForChangeInCopysets();
                        info_change = true;
                        overview_change = true;
                    }
                }
                else
                {
                    // check if there are no copysets in the session.  if that is the case we set states appropriately.
                    if (getSessionData().getCopySetCount() == 0)
                    {
                        // Only reached when counts are not rechecked. The change is skipped when
                        // the session is already Defined, so no repeat transition is made.
                        if (getState().equals("Defined") == false)
                        {
                            RMLog.log.trace(this, METHOD, "no more copysets in the session...reset state to Defined and seq directions");

                            //change the session state to defined
                            changeSessionState("Defined", false, "No more copysets in the session");
                        }
                    }
                }

                // the overview event is always thrown
                overview_change = true;
                // A Prepared session drops back to Preparing on any count change that is not a
                // delete, including a reason of 0.
                if (numChanged)
                {
                    if (getState().equals("Prepared")
                            && (numChangedReason != 2))
                    {
                        boolean sessstatemodified = changeSessionState("Preparing", false,
                                "New copyset was added");
                        if (sessstatemodified)
                        {
                            overview_change = true;
                            info_change = true;
                        }
                    }
                }

                // Order matters here. The loop below stops at the first sequence whose event runs
                // an operation, so later sequences in this list are not examined on that pass.
                ArrayList<Sequence> seqList = ProcessorHelper.orderSequences(this);

                int numSeqAllDefined = 0; // number of sequences that have all pairs in defined
                int numSeqAllSuspended = 0; // number of sequences that have all pairs suspended
                int numSeqAllTargetAvailable = 0; // number of sequences that have all pairs in a target available state
                int numSeqAllPrepared = 0; // number of sequences that have all pairs prepared
                int numPPRCSeqShadowing = 0; // number of pprc sequences that are shadowing
                int numPPRCSeqNotShadowing = 0; // number of pprc sequences not shadowing
                int numSeqAllPreparing = 0; // number of sequences that have all pairs preparing

                StringBuilder preparedSeqs = new StringBuilder();
                StringBuilder preparingSeqs = new StringBuilder();
                StringBuilder shadowingSeqs = new StringBuilder();
                StringBuilder notShadowingSeqs = new StringBuilder();
                StringBuilder suspendedSeqs = new StringBuilder();
                StringBuilder targetavailSeqs = new StringBuilder();

                RMLog.log.trace(this, METHOD, "state=" + getState() + " productionRole=" + getProductionRole());

                // Only participating sequences feed recoverability, errors, warnings and hardened
                // freeze below. Non-participating sequences can still make the session shadowing.
                ArrayList<String> participatingSeqs = getParticipatingSequences();

                // Progress is updated for all sequences before any event is processed.
                updateSequenceProgress(seqList);

                boolean sessionRecoverable = false; // is this session recoverable
                boolean sessionShadowing = false; // is this session shadowing
                boolean sessionErrors = false; // errors with this session
                boolean sessionWarnings = false; // warnings for this session

                // Cleared before the loop and set only by a participating sequence. If the loop
                // breaks early, it reflects only the sequences examined before the break.
                hardenedFreezeLoaded = false;

                // set when processing an event ran an operation; stops the processing of further sequences
                boolean runOpCalled = false;

                // Each pass counts sequences per uniform state and joins their names with "/" for
                // the session-wide events after the loop.
                for (int i = 0; i < seqList.size(); i++)
                {
                    Sequence seq = seqList.get(i);

                    try
                    {
                        SequenceWrapper seqInfo = sequences.get(seq.getName());

                        trace(this, METHOD, "sequence: " + seqInfo.getSequenceName() + " isShadowing: " + seqInfo.isShadowing() + " baseCopyType: " + seqInfo.getBaseCopyType());
                        trace(this, METHOD, "seqInfo: " + seqInfo.toString());

                        boolean twoStatesOneDefinedOneSuspended = false;
                        boolean twoStatesOneDefinedOneTgtAvail = false;

                        PairStateCount[] pscArray = null;

                        pscArray = seqInfo.getPairStateCount();

                        int useStateEntry = 0;

                        // With exactly two pair states, Defined plus Suspended is treated as all
                        // Suspended. Defined plus Target Available gets its own combined event.
                        // Any other pair of states falls through to the mixed-state handling.
                        if (pscArray.length == 2)
                        {
                            boolean oneSuspended = false;
                            boolean oneDefined = false;
                            boolean oneTgtAvail = false;

                            int susEntry = 0;
                            for (int x = 0; x < pscArray.length; x++)
                            {
                                String pairState = pscArray[x].getStateName();
                                if (pairState.equals("Defined"))
                                {
                                    oneDefined = true;
                                }
                                else if (pairState.equals("Suspended"))
                                {
                                    oneSuspended = true;
                                    // Index of the Suspended entry. For example, [Defined,
                                    // Suspended] gives 1, so the single-state branch reads
                                    // Suspended rather than Defined.
                                    susEntry = x; // the suspended pair will be state x in the array.
                                }
                                else if (pairState.equals("Target Available"))
                                {
                                    oneTgtAvail = true;
                                }
                            }
                            if (oneSuspended && oneDefined)
                            {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one suspended");
                                twoStatesOneDefinedOneSuspended = true;
                                useStateEntry = susEntry;
                            }
                            else if (oneTgtAvail && oneDefined)
                            {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one target available");
                                twoStatesOneDefinedOneTgtAvail = true;
                            }
                        }

                        boolean allPairsUnknown = false;
                        // UseStateEntry is always 0 when the array has one entry. Unknown-only
                        // sequences are left out of both the shadowing and the not-shadowing
                        // counts.
                        if ((pscArray.length == 1) && ("Unknown".equals(pscArray[useStateEntry].getStateName())))
                        {
                            allPairsUnknown = true;
                        }

                        // count the sequences that are shadowing in this session
                        if (seqInfo.isShadowing() && !allPairsUnknown
                                && isSequenceMMorGC(seqInfo) && includeInListOfSequenceCounts(seqInfo.getSequenceName()))
                        {
                            if (numPPRCSeqShadowing > 0)
                                shadowingSeqs.append("/");
                            shadowingSeqs.append(seqInfo.getSequenceName());
                            numPPRCSeqShadowing++;
                            trace(this, METHOD, "sequence " + seqInfo.getSequenceName() + " was shadowing  count is " + numPPRCSeqShadowing + " [" + shadowingSeqs.toString());
                        }

                        // count the sequences that are not shadowing in this session
                        boolean removePathWarning = false;
                        // A not-shadowing sequence is counted without the MM-or-GC test that the
                        // shadowing count applies. The path warning is removed even when all pairs
                        // are Unknown.
                        if (!seqInfo.isShadowing())
                        {
                            removePathWarning = true;
                            if (!allPairsUnknown && includeInListOfSequenceCounts(seqInfo.getSequenceName()))
                            {
                                if (numPPRCSeqNotShadowing > 0)
                                    notShadowingSeqs.append("/");
                                notShadowingSeqs.append(seqInfo.getSequenceName());
                                numPPRCSeqNotShadowing++;
                                trace(this, METHOD, "sequence " + seqInfo.getSequenceName() + " was NOT shadowing  count is " + numPPRCSeqNotShadowing + " [" + notShadowingSeqs.toString());
                            }
                        }

                        // remove the less than two paths warnings of this sequence when it is not shadowing
                        // or the path warning is disabled
                        if ((removePathWarning || CSMConfiguration.get("com.ibm.csm.server.disablePathWarning", false))
                                && (getStatusMessages() != null))
                        {
                            // The disablePathWarning setting defaults to false. Matches are
                            // collected first and removed after the loop, so the message
                            // collection is not changed while it is iterated. Each removal passes
                            // a new message carrying the original's session name, role pair name
                            // and source box, with null as the last argument.
                            try
                            {
                                ArrayList<LessThanTwoPathsStatusMessage> statusMsgsToRemove = new ArrayList<LessThanTwoPathsStatusMessage>();
                                for (StatusMessage statusMsg : getStatusMessages().values())
                                {
                                    if ((statusMsg instanceof LessThanTwoPathsStatusMessage)
                                            && (seqInfo.getSequenceName()).equals(statusMsg.getRolePairName()))
                                    {
                                        LessThanTwoPathsStatusMessage ltsm = (LessThanTwoPathsStatusMessage) statusMsg;
                                        statusMsgsToRemove.add(new LessThanTwoPathsStatusMessage(ltsm.getSessionName(), ltsm.getRolePairName(), ltsm.getSourceBox(), null));
                                    }
                                }
                                for (StatusMessage statusMsg : statusMsgsToRemove)
                                {
                                    removeStatusMessage(statusMsg);
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure here is logged, and the sequence is still evaluated.
                                Log.exception(this, METHOD, e);
                            }
                        }

                        // for non-backup sequences
                        if (!seq.getInternalSeqType().equals("Backup"))
                        {
                            // all pairs are in one state
                            if ((pscArray.length == 1) || twoStatesOneDefinedOneSuspended)
                            {
                                // For a Defined-plus-Suspended sequence this is the Suspended
                                // entry.
                                String pairState = pscArray[useStateEntry].getStateName();

                                // The state is appended with no separator, so sequence "A" in
                                // state Prepared gives "ALL APrepared".
                                String eventName = "ALL " + seqInfo.getSequenceName() + pairState;

                                StateChangeEvent event = new StateChangeEvent( eventName ); 
                                event.setSequenceName(seqInfo.getSequenceName());

                                // Each result replaces runOpCalled. If an operation ran, the
                                // counting below still happens and the loop then breaks.
                                ProcessEventResult per = processEvent(null, null, event, true);
                                runOpCalled = per.isRunOperationCalled();
                                if (per.isNotify())
                                {
                                    overview_change = true;
                                    info_change = true;
                                }

                                // Defined sequences are counted even when they are excluded from
                                // the sequence lists, unlike every other state.
                                if (pairState.equals("Defined"))
                                {
                                    numSeqAllDefined++;
                                }
                                else if (includeInListOfSequenceCounts(seqInfo.getSequenceName()))
                                {
                                    if (pairState.equals("Suspended"))
                                    {
                                        if (numSeqAllSuspended > 0)
                                        {
                                            suspendedSeqs.append("/");
                                        }
                                        numSeqAllSuspended++;
                                        suspendedSeqs.append(seqInfo.getSequenceName());
                                    }
                                    else
                                    {
                                        if (pairState.equals("Prepared"))
                                        {
                                            if (numSeqAllPrepared > 0)
                                            {
                                                preparedSeqs.append("/");
                                            }
                                            numSeqAllPrepared++;
                                            preparedSeqs.append(seqInfo.getSequenceName());
                                        }
                                        else if (pairState.equals("Preparing"))
                                        {
                                            if (numSeqAllPreparing > 0)
                                            {
                                                preparingSeqs.append("/");
                                            }
                                            numSeqAllPreparing++;
                                            preparingSeqs.append(seqInfo.getSequenceName());
                                        }

                                        else if (pairState.equals("Target Available"))
                                        {
                                            // only participating MM or GC sequences count as target available
                                            if (isSequenceMMorGC(seqInfo) && isSequenceParticipating(seqInfo.getSequenceName()))
                                            {
                                                if (numSeqAllTargetAvailable > 0)
                                                {
                                                    targetavailSeqs.append("/");
                                                }
                                                numSeqAllTargetAvailable++;
                                                targetavailSeqs.append(seqInfo.getSequenceName());
                                                // A session whose state begins with Suspended throws
                                                // a fresh info event when a counted sequence is
                                                // target available.
                                                if (getState().startsWith("Suspended"))
                                                {
                                                    info_change = true;
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                            // the pairs are in more than one state
                            else
                            {
                                // check to see if all pairs are in a target available or defined state
                                if (twoStatesOneDefinedOneTgtAvail)
                                {
                                    // For sequence A the name is "ALL A TGT AVAIL OR DEFINED".
                                    String eventName = "ALL " + seqInfo.getSequenceName() + " TGT AVAIL OR DEFINED";
                                    ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                                    runOpCalled = per.isRunOperationCalled();
                                    if (per.isNotify())
                                    {
                                        overview_change = true;
                                        info_change = true;
                                    }

                                }
                                else if (getState().equals("Suspended") || getState().equals("Prepared"))
                                {
                                    // Only checked while the session is exactly Suspended or
                                    // Prepared. In other states a mixed sequence throws no event
                                    // here.
                                    if (seqInfo.areAllCopyingButNotRecoverable())
                                    {
                                        String eventName = "ALL " + seqInfo.getSequenceName() + " COPYING BUT NOT RECOVERABLE";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify())
                                        {
                                            overview_change = true;
                                            info_change = true;
                                        }
                                    }
                                    else if (seqInfo.areNotAllCopyingAndNotAllRecoverable())
                                    {
                                        // This name carries no sequence name, so it is the same
                                        // for every sequence that reaches it.
                                        String eventName = "HYPERSWAP SOME COPY SETS SUSPENDED OR DEFINED";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify())
                                        {
                                            overview_change = true;
                                            info_change = true;
                                        }
                                    }
                                }
                            }
                        }

                        else
                        // backup sequence
                        {
                            // Backup sequences skip the pair-state events. Each ESSBackupDriver of
                            // the sequence is asked for a backup-validity event, and drivers of
                            // other types are ignored.
                            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(seq.getName(), sessionName);
                            for (DriverLocal dl : drivers)
                            {
                                DriverControl driver = dl.getCgInfo();
                                if (driver instanceof ESSBackupDriver)
                                {
                                    ESSBackupDriver backupDriver = (ESSBackupDriver) driver;
                                    StateChangeEvent sce = backupDriver.checkForValidBackups(false);
                                    if (sce != null)
                                    {
                                        ProcessEventResult per = processEvent(null, null, sce, true);
                                        // Each result replaces runOpCalled. The loop over drivers
                                        // keeps going after an operation runs.
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify())
                                        {
                                            overview_change = true;
                                            info_change = true;
                                        }
                                    }
                                    // Recalculated after every ESSBackupDriver, whether or not
                                    // that driver returned an event.
                                    seqInfo.recalculate();
                                }
                            }
                        }

                        // Session-wide flags are gathered only from sequences whose events ran no
                        // operation.
                        if (!runOpCalled)
                        {
                            // only participating sequences make the session recoverable
                            if (seqInfo.isRecoverable())
                            {
                                if (participatingSeqs.contains(seqInfo.getSequenceName()))
                                {
                                    sessionRecoverable = true;
                                }
                            }

                            // flash copy sequences never make the session shadowing
                            if (!seqInfo.getBaseCopyType().equals("FC") && seqInfo.isShadowing())
                            {
                                sessionShadowing = true;
                            }

                            // only check participating sequences for errors and warnings
                            if (participatingSeqs.contains(seqInfo.getSequenceName()))
                            {
                                if (seqInfo.hasWarnings())
                                {
                                    sessionWarnings = true;
                                }

                                if (seqInfo.hasErrors())
                                {
                                    sessionErrors = true;
                                }

                                // The flag passed is true while CREATE_COPYSET or RUN_COMMAND is
                                // in runningCommands.
                                if (seqInfo.areSomeRemoteCopyPairsShadowingButNotAll(
                                        runningCommands.contains(StateMgr.Command.CREATE_COPYSET)
                                                || runningCommands.contains(StateMgr.Command.RUN_COMMAND)))
                                {
                                    RMLog.log.trace(this, METHOD, "areSomeNonFCPairsShadowingButNotAll=true " + seqInfo.getSequenceName());
                                    sessionErrors = true;
                                }

                                // All three must hold: the freeze is set, the copy rules mark the
                                // sequence hyperswapable, and areSomeInHardwareCG is true. The
                                // copy rules must hold an entry for the sequence name, or
                                // getSequence's result is dereferenced here without a check.
                                if (isZOSHardenedFreezeSet(seqInfo.getSequenceName()))
                                {
                                    if (getCopyRules().getSequence(seqInfo.getSequenceName()).isHyperswapable())
                                    {
                                        if (seqInfo.areSomeInHardwareCG())
                                        {
                                            hardenedFreezeLoaded = true;
                                        }
                                    }
                                }
                            }
                        }

                        // stop looping over the sequences once an operation was run
                        if (runOpCalled)
                            break;

                    }
                    catch (SessionLockExistsException slee)
                    {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // Skips only this sequence and moves on to the next. It does not restart
                        // the pass, so this sequence's counts and flags are missing from the pass.
                        continue;
                    }
                }

                // The session-wide events and the recoverable flag run only when no sequence ran
                // an operation, which means every sequence was examined.
                if (!runOpCalled)
                {
                    try
                    {

                        RMLog.log.trace(this, METHOD, "numSeqsAllDefined: " + numSeqAllDefined);
                        RMLog.log.trace(this, METHOD, "numSeqAllPreparing: " + numSeqAllPreparing);
                        RMLog.log.trace(this, METHOD, "numSeqAllPrepared: " + numSeqAllPrepared);
                        RMLog.log.trace(this, METHOD, "numSeqAllSuspended: " + numSeqAllSuspended);
                        RMLog.log.trace(this, METHOD, "numSeqAllTargetAvailable: " + numSeqAllTargetAvailable + ":" + targetavailSeqs);

                        // Only sequences whose pairs are all Defined are counted. The session goes
                        // Defined only when that count equals the number of sequences in the copy
                        // rules.
                        if (numSeqAllDefined == getCopyRules().getSequences().size())
                        {
                            RMLog.log.trace(this, METHOD, "all sequences are in a defined state");

                            // depending on the state and the productionRole, the session may not move into the defined state
                            boolean dontGoDefined = false;
                            // If no State matches the current state and production role, the
                            // session is allowed to go Defined.
                            State currState = getCopyRules().getState(getState(), getProductionRole());
                            if (currState != null)
                            {
                                dontGoDefined = currState.isDoNotGoDefinedIfAllSeqDefined();
                            }

                            if (dontGoDefined)
                            {
                                RMLog.log.exit(this, METHOD, "state " + getState() + " and production role " + getProductionRole()
                                        + " does not allow a transition to defined if all sequences are defined");
                            }
                            else
                            {
                                boolean stateChanged = changeSessionState("Defined", false, "All sequences are defined");
                                if (stateChanged)
                                {
                                    overview_change = true;
                                    info_change = true;
                                }
                            }
                        }
                        else if (!sessionShadowing)
                        {
                            // Reached only when not all sequences are Defined. SessionShadowing
                            // reflects non-FC sequences only.
                            trace(this, METHOD, "all sequences have stopped shadowing but NOT all of them are defined.");
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent("ALL SEQUENCES NOT SHADOWING"), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        // These checks run in a fixed order, and each is skipped once an earlier
                        // one ran an operation: suspended, prepared, preparing, shadowing, not
                        // shadowing, then the two mixed cases. A single suspended sequence gets
                        // only its own ALL event. Names are joined with "/", so sequences A and B
                        // give "Sequences A/B Suspended".
                        if (!runOpCalled && (numSeqAllSuspended > 1))
                        {
                            RMLog.log.trace(this, METHOD, "more than one sequence is suspended");
                            String eventName = new StringBuilder().append("Sequences ").append(suspendedSeqs.toString()).append(" ")
                                    .append("Suspended").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        if (!runOpCalled && (numSeqAllPrepared > 1))
                        {
                            RMLog.log.trace(this, METHOD, "more than one sequence is prepared");
                            String eventName = new StringBuilder().append("Sequences ").append(preparedSeqs.toString()).append(" ")
                                    .append("Prepared").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        if (!runOpCalled && (numSeqAllPreparing > 1))
                        {
                            RMLog.log.trace(this, METHOD, "more than one sequence is preparing");
                            String eventName = new StringBuilder().append("Sequences ").append(preparingSeqs.toString()).append(" ")
                                    .append("Preparing").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        trace(this, METHOD, "numPPRCSeqShadowing: " + numPPRCSeqShadowing);
                        // Unlike the counts above, a single shadowing sequence is enough here.
                        if (!runOpCalled && (numPPRCSeqShadowing >= 1))
                        {
                            RMLog.log.trace(this, METHOD, "one or more sequence(s) are shadowing");
                            String eventName = new StringBuilder().append("Sequences ").append(shadowingSeqs.toString()).append(" ")
                                    .append("SHADOWING").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        trace(this, METHOD, "numPPRCSeqNotShadowing: " + numPPRCSeqNotShadowing);
                        if (!runOpCalled && (numPPRCSeqNotShadowing >= 1))
                        {
                            RMLog.log.trace(this, METHOD, "one or more sequence(s) are NOT shadowing");
                            String eventName = new StringBuilder().append("Sequences ").append(notShadowingSeqs.toString()).append(" ")
                                    .append("NOT_SHADOWING").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // mixed states: one sequence prepared, one suspended
                        if (!runOpCalled && (numSeqAllPrepared == 1) && (numSeqAllSuspended == 1))
                        {
                            // With A prepared and B suspended, the name is "Sequences A
                            // Prepared/Sequences B Suspended".
                            RMLog.log.trace(this, METHOD, "One sequence suspended, one sequence Prepared");
                            String eventName = new StringBuilder().append("Sequences ").append(preparedSeqs.toString()).append(" ")
                                    .append("Prepared").append("/").append("Sequences ").append(suspendedSeqs.toString())
                                    .append(" ").append("Suspended").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // mixed states: one sequence prepared, one target available
                        if (!runOpCalled && (numSeqAllPrepared == 1) && (numSeqAllTargetAvailable == 1))
                        {
                            // With A prepared and B target available, the name is "Sequences A
                            // Prepared/Sequences B Target Available".
                            RMLog.log.trace(this, METHOD, "One sequence target available, one sequence Prepared");
                            String eventName = new StringBuilder().append("Sequences ").append(preparedSeqs.toString()).append(" ")
                                    .append("Prepared").append("/").append("Sequences ").append(targetavailSeqs.toString())
                                    .append(" ").append("Target Available").toString();
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify())
                            {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        if (!runOpCalled)
                        {
                            setRecoverable(sessionRecoverable);
                            RMLog.log.trace(this, METHOD, "session isrecoverable changed to " + sessionRecoverable);
                        }
                    }
                    catch (SessionLockExistsException slee)
                    {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // Restarts the whole pass after the wait. This pass's copyset events and
                        // its info and overview events are not thrown.
                        continue;
                    }
                }

                // throw the event for the copyset count change
                try
                {

                    // These events are thrown even after an operation ran, and their results are
                    // not used.
                    if (numChanged)
                    {
                        // A reason of 0 throws neither event.
                        if (numChangedReason == 1)
                        {
                            processEvent(null, null, new StateChangeEvent("ADD_COPYSET"), true);
                        }
                        else if (numChangedReason == 2)
                        {
                            processEvent(null, null, new StateChangeEvent("DESTROY_COPYSET"), true);
                        }
                    }
                }
                catch (SessionLockExistsException slee)
                {
                    RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                    // Restarts the whole pass after the wait. This pass's flag updates and its
                    // info and overview events are skipped.
                    continue;
                }

                // Skipped after an operation ran, because the loop stopped early and the gathered
                // flags cover only part of the sequences.
                if (!runOpCalled)
                {
                    boolean changedShadowing = setShadowing(sessionShadowing);
                    if (changedShadowing)
                    {
                        RMLog.log.trace(this, METHOD, "session isshadowing changed to " + sessionShadowing);
                        overview_change = true;
                    }

                    // has the sessionErrors state changed?
                    boolean changedException = setExceptionFound(sessionErrors);
                    if (changedException)
                    {
                        RMLog.log.trace(this, METHOD, "session exceptionfound changed to " + sessionErrors);
                        overview_change = true;
                    }

                    boolean changedWarning = setWarningFound(sessionWarnings);
                    if (changedWarning)
                    {
                        RMLog.log.trace(this, METHOD, "session warningfound changed to " + sessionWarnings);
                        overview_change = true;
                    }

                    boolean changedStatus = setStatus();
                    if (changedStatus)
                    {
                        RMLog.log.trace(this, METHOD, "session status changed");
                        overview_change = true;
                        info_change = true;
                    }
                }

                RMLog.log.trace(this, METHOD, "throw appropriate events");
                // ForceEvents is passed through to both event throws.
                if (info_change == true)
                {
                    performedNotify = true;
                    throwSessionInfoEvent(forceEvents);
                }

                if (overview_change == true)
                {
                    performedNotify = true;
                    throwSessionOverviewEvent(forceEvents);
                }
                // Reached only when no continue above fired. This ends the retry loop.
                continueUpdate = false;

            } // sessionUpdateStateMgrLockList lock
        }

        exit(this, METHOD, sessionName);
        return performedNotify;
    }

}
