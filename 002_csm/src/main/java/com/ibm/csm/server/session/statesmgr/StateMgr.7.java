package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.PreventFlashStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SessionChangeEventLog;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.util.thread.SchedulerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * State Manager for sessions.
 *
 *
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener
{

    /**
     * The name of the session for this state manager
     */
    private String sessionName;

    private CopyRules copyRules;

    /**
     * A ConcurrentHashMap containing the SequenceWrapper objects for this session
     */
    private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();

    private Set<String> disconnectedBoxes = Collections.synchronizedSet(new HashSet<String>());

    private Set<String> disconnectedRolePairs = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The status messages of this session.
     */
    private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();

    private final Object changeSessionStateLock = new Object();

    private EventHandler unexpectedSuspendWorkThrd = null;

    /**
     * Moves the session to the given state, persists it and, when asked, refreshes status and
     * sends events. Returns true only when the new state differs from the current one. A null
     * state returns false and changes nothing. Logging, event reset and status message re-adding
     * happen only on a real change.
     */
    protected boolean changeSessionState(String state, boolean notify, String operationOrEventName)
    {
        String METHOD = "changeSessionState";
        RMLog.log.entry(this, METHOD, state);
        boolean modified = false;
        AutoBackupMonitor.BackupOrRefreshEvent autoBackup = AutoBackupMonitor.BackupOrRefreshEvent.NONE;

        if (state == null)
        {
            RMLog.log.exit(this, METHOD, "State is null");
            return false;
        }

        if (!getState().equals(state))
        {
            modified = true;
            State sessState = getCopyRules().getState(state, getProductionRole());
            String description = "No Description Provided";
            if (sessState != null)
            {
                description = sessState.getDescription();

                // An activation is detected by leaving Defined. Preparation is detected by
                // arriving at Prepared. Both are recorded only when copy rules know the new state
                // for the current production role. Arriving at Defined later overrides either with
                // SESSION_DEACTIVATED.
                if ("Defined".equals(getState()))
                {
                    autoBackup = AutoBackupMonitor.BackupOrRefreshEvent.SESSION_ACTIVATED;
                }
                else if ("Prepared".equals(state))
                {
                    autoBackup = AutoBackupMonitor.BackupOrRefreshEvent.SESSION_PREPARED;
                }

            }
            SessionChangeEventLog.logSessionChange("StateMgr", METHOD, sessionName, state, getProductionRole(), operationOrEventName, description);
            resetLastProcessedEvent();
            checkAndReaddStatusMsgs();

        }

        // The session data is fetched before taking the lock. The restart check below compares
        // against its state before setState replaces it.
        ChangeRecordingSessionData sessionData = getSessionData();
        synchronized (changeSessionStateLock)
        {
            // A change from Preparing to Suspended is ignored for Metro Mirror sessions whose pairs were restarted.
            if ((getCopyRules().getName().equals("Metro Mirror Single Direction") || getCopyRules().getName().equals("Metro Mirror Failover/Failback"))
                    && (sessionData.getState().equals("Preparing")) && (state.equals("Suspended")))
            {
                // check to see if any role pairs have a pending state of "DUPLEX" meaning that they have been restarted
                Collection<PairLocal> restartedpairs = Repository.pair.findPairsBySequenceStateAndPendingState(getSessionName(),
                        "H1-H2", "Suspended", "DUPLEX");
                // Returning here skips setState, persistence, notification and auto-backup, even
                // though modified may already be true.
                if (!restartedpairs.isEmpty())
                {
                    RMLog.log.exit(this, METHOD, "session was restarted session state will not be changed");
                    return false;
                }

            }

            // setState reports whether the stored state changed, so the key event is logged only
            // once per transition.
            if (sessionData.setState(state))
            {
                RMLog.log.keyEvent(this, METHOD,
                        "Session " + sessionName + " changed from state " + sessionData.getPrevious().getState() + " to state " + sessionData.getState(), sessionName);
            }

            // Reset work runs only on a real transition into Defined, not when Defined is set
            // again.
            if ((state.equals("Defined")) && modified)
            {
                autoBackup = AutoBackupMonitor.BackupOrRefreshEvent.SESSION_DEACTIVATED;
                // getPrevious() still holds the state from before setState above, so this sees the
                // state the session just left.
                if (("H2*-POST-ENABLE".equals(getProductionRole())) && ("Preparing".equals(sessionData.getPrevious().getState())))
                {
                    // H2*-POST-ENABLE was the role before the session left Preparing; keep it.
                    changeProductionRole("H2*-POST-ENABLE", operationOrEventName);
                }
                else if (isMultiTargetRules())
                {
                    // The production role must be reset first, because
                    // resetSequencesToOriginalDirection derives each direction and base copy type
                    // from the current role.
                    resetProductionRole();
                    resetSequencesToOriginalDirection();
                }
                else
                {

                    // Setting the role to H1 recomputes base copy types from copy rules. The
                    // direction reset that follows sets them to null again.
                    changeProductionRole("H1", operationOrEventName);
                    resetSequencesToOriginalDirection();
                }
                // These run after the role and directions are reset. clearPreventFlash removes
                // each sequence's prevent-flash status message as well.
                clearStatusMessages();
                setRecoverable(false);
                clearPreventFlash();
            }

            // If the state is not suspended we don't need the unexpectedSuspend thread anymore
            if (!state.equals("Suspended") && (unexpectedSuspendWorkThrd != null))
            {
                // The cancelled work is dropped so a later non-Suspended change does not cancel it
                // twice.
                SchedulerService.getScheduler("CSMSRV").cancel(unexpectedSuspendWorkThrd);
                unexpectedSuspendWorkThrd = null;
            }

            // Persist the state in the database
            saveSessionState();
        }

        // setStatus runs before the events so that they carry the recalculated status.
        if (notify && modified)
        {
            setStatus();

            throwSessionInfoEvent();
            throwSessionOverviewEvent();

        }

        // Trigger an auto-backup for session activation, preparation or deactivation.
        if (autoBackup != AutoBackupMonitor.BackupOrRefreshEvent.NONE)
        {
            // The backup is triggered outside the lock, after the new state is persisted.
            autoBackupEventOccurredforSession(autoBackup);
        }
        RMLog.log.exit(this, METHOD);
        return modified;
    }

    public void clearPreventFlash()
    {

        // Runs action 14 on every sequence, which also removes any prevent-flash status message
        // for it.
        for (SequenceWrapper seq : sequences.values())
        {
            // 14 allows flash again
            SequenceAction seqAction = new SequenceAction(seq.getSequenceName(), 14);
            runSequenceAction(seq.getSequenceName(), seqAction);
        }
    }

    /**
     * Persist auto-backup event via the BackupManager for post-processing.
     */
    public void autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent event)
    {
        final String METHOD = "autoBackupEventOccurredforSession";
        entry(this, METHOD, "AutoBackupEvent Occurred for session " + sessionName + ": " + event);
        // NONE is ignored. Any Throwable from backup or topology refresh is logged and never
        // reaches the caller.
        if (event != AutoBackupMonitor.BackupOrRefreshEvent.NONE)
        {
            try
            {
                BackupManager.getBackupManager().autoBackupIsNeeded(event);
                // The topology refresh is skipped when the backup request throws.
                Repository.topologyRepo.topologyRefreshIsNeeded(event);
            }
            catch (Throwable e)
            {
                Log.exception(this, METHOD, e);
            }
        }
        exit(this, METHOD);
    }

    /**
     * Sends every sequence in the copy rules back to its default direction. Multi-target rules
     * take that direction from the current production role. Other rules take it from the sequence
     * definition. For example, a sequence whose direction is false gets action 3.
     */
    protected void resetSequencesToOriginalDirection()
    {
        RMLog.log.entry(this, "resetSequencesToOriginalDirection");
        for (Sequence sequence : getCopyRules().getSequences().values())
        {
            boolean seqDir = sequence.getSequenceDirection();
            if (isMultiTargetRules())
            {
                seqDir = defaultSequenceDirection(sequence.getName(), getProductionRole());
            }
            // 2 and 3 are the two direction change actions
            int seqActionDir = 2;
            if (!seqDir)
            {

                seqActionDir = 3;
            }
            SequenceAction seqAction = new SequenceAction(sequence.getName(), seqActionDir);
            runSequenceAction(sequence.getName(), seqAction);

            synchronized (sequences)
            {
                SequenceWrapper wrapper = sequences.get(sequence.getName());

                // The base copy type is cleared with a null type for the current role.
                wrapper.setBaseCopyType(null, getProductionRole());

            }
        }
        RMLog.log.exit(this, "resetSequencesToOriginalDirection");
    }

    /**
     * Writes the current state to the database. Database errors are logged, not thrown, and the
     * handler is closed whenever it was created.
     */
    protected void saveSessionState()
    {
        RMLog.log.entry(this, "saveSessionState");
        SessionDBCmdHandler dbh = null;
        try
        {
            dbh = newSessionDBCmdHandler();
            dbh.updateSessionState(sessionName, getState());
        }
        catch (CSMDBException e)
        {
            RMLog.log.exception(this, "saveSessionState", e);
        }
        finally
        {
            if (dbh != null)
            {
                try
                {
                    dbh.close();
                }
                catch (CSMDBException e)
                {
                    RMLog.log.exception(this, "exception closing database connection", e);
                }
            }
        }
        RMLog.log.exit(this, "saveSessionState");
    }

    public boolean doesSequenceExist(String seqName)
    {
        String METHOD = "doesSequenceExist";
        entry(this, METHOD, "sequenceName: " + seqName);

        boolean exists = true;

        SequenceWrapper seq = sequences.get(seqName);

        if (seq == null)
        {
            exists = false;
        }

        exit(this, METHOD, "sequenceName: " + seqName + " exists = " + exists);

        return exists;
    }

    public boolean changeSequenceCGName(String seqName, String CGName)
    {
        String METHOD = "changeSequenceCGName";

        entry(this, METHOD, "sequenceName: " + seqName + " CG name: " + CGName);

        SequenceWrapper seq = sequences.get(seqName);

        boolean didCGNameChange = seq.changeSequenceUserDefinedCGName(CGName);

        // The auto-backup fires only when the user-defined consistency group name actually
        // changed.
        if (didCGNameChange)
        {
            autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent.ROLE_PAIR_CGNAME_CHANGE);
        }

        exit(this, METHOD, "changed? " + didCGNameChange);

        return didCGNameChange;
    }

    public boolean setGMLegSuspended(String seqName, boolean gmLegSuspended)
    {
        String METHOD = "setGMLegSuspended";

        entry(this, METHOD, "seqName: " + seqName + " legSuspended?: " + gmLegSuspended);

        // Action 9 marks the leg as not suspended and 10 as suspended.
        SequenceAction seqAction = new SequenceAction(seqName, 9);

        if (gmLegSuspended)
        {
            seqAction = new SequenceAction(seqName, 10);
        }

        return runSequenceAction(seqName, seqAction);
    }

    /**
     * Applies a sequence action to a sequence of this session.
     *
     * @param seqName
     * @param seqAction
     * @return boolean true iff the sequence playback indicates that one or more changes have been made to a relevant
     *         state maintained by the session state manager
     */
    public boolean runSequenceAction(String seqName, SequenceAction seqAction)
    {
        String METHOD = "runSequenceAction";

        entry(this, METHOD, "sequenceName: " + seqName + " action: " + seqAction.getActionStr(seqAction.getAction()));

        boolean changed = false;

        int action = seqAction.getAction();

        SequenceWrapper seq = sequences.get(seqName);

        // An unknown sequence name returns false and runs no action.
        if (seq != null)
        {

            boolean gmLegSuspendedChanged = false;
            boolean gcModeOnlyChanged = false;

            switch (action)
            {
                // Every action number not listed below, including the direction actions 2 and 3,
                // is treated as a direction change.
                default:
                    changed |= seq.changeDirection(seqAction);

                    if (changed)
                    {
                        // this means the direction has changed on the sequence of the session
                        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent.ROLE_PAIR_DIRECTION_CHANGE);
                    }

                    exit(this, METHOD, "changed? " + changed);

                    break;
                // This case always reports no change, even if the base copy type differs.
                case 4:
                    // Sets the base copy type to Metro Mirror; not reported as a change
                    seq.setBaseCopyType(SequenceInfo.CopyType.MM.toString(), getProductionRole());
                    exit(this, METHOD, "changed? " + false);
                    break;

                case 5:
                case 6:
                    gcModeOnlyChanged = seq.setGCOnlyMode(seqAction);

                    changed |= gcModeOnlyChanged;

                    exit(this, METHOD, "gcModeOnlyChanged? " + gcModeOnlyChanged);

                    break;

                // Actions 7, 8, 11 and 12 leave changed false, whatever they update.
                case 7:
                    updateSequenceCopyType(seqName, "GC");
                    break;

                case 8:
                    updateSequenceCopyType(seqName, "MM");
                    break;

                case 9:
                case 10:
                    gmLegSuspendedChanged = seq.setGMLegSuspended(seqAction);

                    changed |= gmLegSuspendedChanged;

                    exit(this, METHOD, "gmLegSuspendedChanged? " + gmLegSuspendedChanged);

                    break;

                case 11:
                    setIOSStateToNotLoaded(seqName);
                    break;

                case 12:
                    if (seq.getIOSLoadState().isHardenedFreezeLoaded())
                    {
                        setIOSStateToNotLoaded(seqName);
                    }
                    break;

                // The status message is updated even when the prevent-flash flag was already at
                // the requested value.
                case 13:
                case 14:
                    boolean preventflashChanged = false;
                    preventflashChanged = seq.setPreventFlash(seqAction);
                    updatePreventFlashStatusMessage(seqAction);
                    changed |= preventflashChanged;
                    exit(this, METHOD, "preventflashChanged? " + preventflashChanged);
                    break;

            }

        }

        return changed;
    }

    void updatePreventFlashStatusMessage(SequenceAction seqAction)
    {

        // Action 14 removes the message. Any other action reaching here (13) adds it.
        if (seqAction.getAction() == 14)
        {
            removeStatusMessage(new PreventFlashStatusMessage(sessionName, seqAction.getSequenceName()));
        }
        else
        {
            addStatusMessage(new PreventFlashStatusMessage(sessionName, seqAction.getSequenceName()));
        }
    }

    /**
     * Sets the production role, persists it and, for non-multi-target rules, recomputes each
     * sequence's base copy type. A null role returns false with nothing written. Returns true only
     * when the stored role changed.
     */
    public boolean changeProductionRole(String prodRole, String operationOrEventName)
    {
        String METHOD = "changeProductionRole";
        entry(this, METHOD, "prodRole: " + prodRole + " opName: " + operationOrEventName);

        if (prodRole == null)
        {
            exit(this, METHOD, "prodRole was null.");
            return false;
        }

        boolean modified = false;

        ChangeRecordingSessionData sessionData = getSessionData();

        // A "REMOVE_HYPERSWAP_MODE" or "REMOVE_MODE" request is resolved to the real production role.
        if ("REMOVE_HYPERSWAP_MODE".equals(prodRole))
        {
            // A failed resolution is logged and prodRole keeps the requested literal.
            try
            {
                String realProdRole = sessionData.getProductionRole();
                prodRole = removeHyperswapMode(realProdRole);
            }
            catch (Exception e)
            {
                Log.exception(this, METHOD, e);
            }
        }
        else if ("REMOVE_MODE".equals(prodRole))
        {
            try
            {
                String realProdRole = sessionData.getProductionRole();
                prodRole = removeMode(realProdRole);
            }
            catch (Exception e)
            {
                Log.exception(this, METHOD, e);
            }
        }

        if (sessionData.setProductionRole(prodRole))
        {
            modified = true;
            State sessState = getCopyRules().getState(getState(), prodRole);
            String description = "No Description Provided";
            if (sessState != null)
            {
                description = sessState.getDescription();
            }
            SessionChangeEventLog.logSessionChange("StateMgr", METHOD, sessionName, getState(), prodRole, operationOrEventName, description);
            resetLastProcessedEvent();
        }

        // The role is written to the database even when it did not change.
        SessionDBCmdHandler dbh = null;
        try
        {
            dbh = newSessionDBCmdHandler();
            dbh.updateSessionProductionRole(sessionName, prodRole);
        }
        catch (CSMDBException e)
        {
            Log.exception(this, METHOD, e);
        }
        finally
        {
            if (dbh != null)
            {
                try
                {
                    dbh.close();
                }
                catch (CSMDBException e)
                {
                    Log.exception(this, METHOD, e);
                }
            }
        }

        if (!isMultiTargetRules())
        {
            synchronized (sequences)
            {
                for (SequenceWrapper sequence : sequences.values())
                {
                    // The option comes from the role just stored. A role with no option falls back
                    // to the "default" option.
                    SequenceOptions so = getCopyRules().getSequence(sequence.getSequenceName()).getSequenceOption(getProductionRole());
                    // fall back to the default option when the current role has none
                    if (so == null)
                    {
                        trace(this, METHOD, "Could not find an option for the current prod role so using default");
                        so = getCopyRules().getSequence(sequence.getSequenceName()).getSequenceOption("default");
                    }
                    trace(this, METHOD, "sequenceType for sequence " + sequence.getSequenceName() + " is " + so.getSequenceType());
                    sequence.setBaseCopyType(so.getSequenceType(), prodRole);

                }
            }
        }

        exit(this, METHOD, "was modified: " + modified);

        return modified;
    }

    /**
     * Any copy rules short name starting with "MT" counts as multi-target.
     */
    public boolean isMultiTargetRules()
    {
        return getCopyRules().getShortName().startsWith("MT");
    }

    public boolean isMultiTargetMMRules()
    {
        if ("MT_MM_MM".equals(getCopyRules().getShortName()) || "MT_MM_MM_4Site".equals(getCopyRules().getShortName()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns if more than one hyperswap role pair can exist for this copy rules type.
     *
     * @return true or false if this session can have multiple HS role pairs
     *
     */
    public boolean hasMultipleHSRolePairs()
    {
        // The two multi-target Metro Mirror rules and the MM/GM 4-site rules allow more than one
        // HyperSwap role pair.
        if ("MT_MM_MM".equals(getCopyRules().getShortName()) || "MT_MM_MM_4Site".equals(getCopyRules().getShortName())
                || "MT_MM_GM_4Site".equals(getCopyRules().getShortName()))
        {
            return true;
        }
        return false;
    }

    protected SessionDBCmdHandler newSessionDBCmdHandler()
    {
        return new SessionDBCmdHandler();
    }

    public boolean setDescription(String description)
    {
        RMLog.log.entry(this, "setDescription", "description: " + description);

        boolean modified = getSessionData().setDescription(description);
        if (modified)
        {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }

        RMLog.log.exit(this, "setDescription", "was modified: " + modified);

        return modified;
    }

    private boolean setExceptionFound(boolean exceptionFound)
    {
        RMLog.log.entry(this, "setExceptionFound", "boolean: " + exceptionFound);

        boolean modified = getSessionData().setErrorFound(exceptionFound);

        RMLog.log.exit(this, "setExceptionFound", "was modified: " + modified);

        return modified;
    }

    private boolean setWarningFound(boolean warningFound)
    {
        RMLog.log.entry(this, "setWarningFound", "boolean: " + warningFound);

        boolean modified = getSessionData().setWarningFound(warningFound);

        RMLog.log.exit(this, "setWarningFound", "was modified: " + modified);

        return modified;
    }

    protected boolean setRecoverable(boolean isRecoverable)
    {
        RMLog.log.entry(this, "setRecoverable", "boolean: " + isRecoverable);

        boolean modified = getSessionData().setRecoverable(isRecoverable);

        RMLog.log.exit(this, "setRecoverable", "was modified: " + modified);

        return modified;
    }

    private boolean setShadowing(boolean isShadowing)
    {
        RMLog.log.entry(this, "setShadowing", "boolean: " + isShadowing);

        boolean modified = getSessionData().setShadowing(isShadowing);

        RMLog.log.exit(this, "setShadowing", "was modified: " + modified);

        return modified;
    }

    protected boolean updateSessionHyperswapStatus()
    {
        ChangeRecordingSessionData sessionData = getSessionData();
        return sessionData.setHyperswapStatus(getSessionIOSStatus());
    }

    /**
     * Recalculates the status and HyperSwap status. The if/else chain order sets precedence: the
     * first matching condition wins. Returns true when either value changed. For example, a
     * Suspended session is 2 even with no error messages.
     */
    protected boolean setStatus()
    {
        RMLog.log.entry(this, "setStatus");

        // -1 for a defined session, otherwise 0, 1 or 2 by rising severity
        int newStatus = -2;

        ChangeRecordingSessionData sessionData = getSessionData();

        String state = sessionData.getState();

        boolean markDisconnectedSevere = false;

        // Disconnected role pairs are checked only while at least one box is disconnected.
        if (disconnectedBoxes.size() > 0)
        {
            ArrayList<String> pseqs = getSessionInfo().getParticipatingSequences();
            RMLog.log.trace(this, "setStatus", "participating sequences:" + pseqs);
            // Iterating a synchronized set needs its own lock held, or a concurrent change can
            // break the loop.
            synchronized (disconnectedRolePairs)
            {
                Iterator<String> drps = disconnectedRolePairs.iterator();
                while (drps.hasNext())
                {
                    String drp = drps.next();
                    RMLog.log.trace(this, "setStatus", "disconnected role pair: " + drp);
                    if (pseqs.contains(drp))
                    {
                        markDisconnectedSevere = true;
                        break;
                    }
                }
            }

        }

        boolean statusMessagesSevere = false;
        boolean statusMessagesWarning = false;
        // Extra status messages are gathered before the scan so that they affect this status.
        checkForAddtionalStatusMessages();

        synchronized (statusMessages)
        {
            // An error ends the scan. Warnings only set a flag, so a later error still counts.
            for (StatusMessage statusMsg : statusMessages.values())
            {
                if (statusMsg.isError())
                {
                    statusMessagesSevere = true;
                    break;
                }
                else if (statusMsg.isWarning())
                {
                    statusMessagesWarning = true;
                }
            }
        }

        // Defined always maps to -1, even when there are errors or disconnected pairs.
        if (state.equals("Defined"))
        {
            newStatus = -1;
        }
        else if (state.startsWith("Suspended"))
        {
            newStatus = 2;
        }
        else if (markDisconnectedSevere)
        {
            // One of the role pairs between two of the session's participating sequences has been disconnected; the
            // session is severe
            newStatus = 2;
        }
        else if (statusMessagesSevere)
        {
            newStatus = 2;
        }
        else if (sessionData.isErrorFound())
        {
            newStatus = 2;
        }
        else if ((state.equals("Target Available") || (state.equals("Restored"))) && !sessionData.isRecoverable())
        {
            newStatus = 2;
        }
        else if (state.equals("Suspending"))
        {
            if (hasSuspendedParticipatingPairs())
            {
                newStatus = 2;
            }
            else
            {
                newStatus = 1;
            }
        }
        else if (state.equals("Unprotected"))
        {
            newStatus = 2;
        }
        else if (state.equals("Recovering"))
        {
            newStatus = 1;
        }
        else if (state.equals("Draining"))
        {
            newStatus = 1;
        }
        else if (!sessionData.isRecoverable() && !getEnableNormalGCSession())
        {
            newStatus = 1;
        }
        else if (statusMessagesWarning)
        {
            newStatus = 1;
        }
        else if (state.equals("Preparing") && !getEnableNormalGCSession())
        {
            newStatus = 1;
        }
        else if (sessionData.isWarningFound())
        {
            newStatus = 1;
        }
        else if (copyRules.getName().equals("Basic HyperSwap"))
        {
            if (isExceptionFound())
            {
                newStatus = 2;
            }
            else
            {
                newStatus = 0;
            }
        }
        else
        {
            newStatus = 0;
        }

        // Every branch above assigns a value, so the initial -2 is never stored.
        boolean modified = sessionData.setStatus(newStatus);

        // Also update health
        boolean hyperswapStatusChanged = sessionData.setHyperswapStatus(getSessionIOSStatus());
        if (hyperswapStatusChanged)
        {
            modified = true;
        }

        RMLog.log.exit(this, "setStatus", "was modified: " + modified);

        return modified;
    }

    private static boolean is4SiteSession(CopyRules rules)
    {
        if ("MT_MM_GM_4Site".equals(rules.getShortName()) || "MT_MM_MM_4Site".equals(rules.getShortName()))
        {
            return true;
        }
        return false;
    }

}
