package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MM_4SiteRules;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.policy.actions.GMJoinedPolling;
import com.ibm.csm.server.session.policy.actions.GMRemovedPolling;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.polling.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the states of a session.
 * <p>
 * These states are based off of the State objects defined
 * in the CopyRules of the session.
 * <p>
 * This also holds the sequences, the swap engines and the
 * progress monitors of the session.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {

    /** The lock of this session */
    private SessionLock sessionLock;

    /** The name of the session for which this StateMgr is managing */
    private String sessionName;

    /** The copy rules for this session */
    private CopyRules copyRules;

    /** The progress transactions */
    private Progress[] sessionProgress;

    /**
     * The event poster for this session
     */
    private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;

    /** The session overview event poster for this state manager */
    private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);

    /** This is the list of running actions */
    private Set<String> runningActionList = Collections.synchronizedSet(new HashSet<String>());

    /**
     * This is a poller which looks for new GMs to be joined after a CreateCopyset
     */
    public GMJoinedPolling gmJoinedPoller = null;

    /**
     * This is a poller which looks for GMs to arrive in the Master Selects Recovery Point
     */
    public GMRemovedPolling gmRemovedPoller = null;

    /** This is the set of sequences participating in this session, indexed by sequence name **/
    private ConcurrentHashMap<String, SequenceWrapper> sequences =
            new ConcurrentHashMap<String, SequenceWrapper>();

    /** The progress monitors for this session */
    private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();

    /** Store the state of the last processed event */
    private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

    /**
     * The swap engines
     */
    private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();

    /**
     * Cached pool for pair state changes; shut down in destroySession.
     */
    private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();

    /**
     * The commands that can run against a session
     */
    public enum Command {
        /**
         * Enum constants are single JVM-wide instances, so the start time and name stored on a
         * constant are shared by every holder of it and the last call wins.
         */
        CREATE_COPYSET,
        DESTROY_COPYSET,
        RUN_COMMAND,
        EXPIRE_BACKUPS,
        QUERY_BACKUPS;

        private long starttime = 0L;
        private String cmdName = null;

        public void setStartTime() {
            starttime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return starttime;
        }

        public void setCmdName(String cmdName) {
            this.cmdName = cmdName;
        }

        public String getCmdName() {
            // Returns an empty string when no name was set, so trace output never prints null.
            if (cmdName == null) {
                return "";
            }
            return cmdName;
        }
    }

    /** The commands currently running against this session */
    private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());

    private boolean hardenedFreezeLoaded = false;

    public String[] getHwTypes() {
        return getSessionData().getHardwareTypes();
    }

    public Progress[] getSessionProgress() {
        return sessionProgress;
    }

    /**
     * Check if the current state of the session is a transitioning
     *  state 
     */
    public boolean isTransitioning() {
        State state =
                getCopyRules().getState(getState(), getProductionRole());

        // A state not found in the copy rules counts as not transitioning.
        if (state != null && state.isTransitioningState()) {
            return true;
        }
        return false;
    }

    public boolean addRunningAction(String actionName) {
        final String METHOD = "addRunningAction";
        entry(this, METHOD, "entering " + METHOD + " for actionname " + actionName);
        // Null names are rejected; a name already in the set is not added again and returns false.
        if (actionName == null) {
            exit(this, METHOD, "action specified is null");
            return false;
        }
        boolean added = runningActionList.add(actionName);
        exit(this, METHOD, "Added = " + added);
        return added;
    }

    public boolean removeRunningAction(String actionName) {
        final String METHOD = "removeRunningAction";
        entry(this, METHOD, "Action: " + actionName);

        // A null name is ignored and reports that nothing was removed.
        if (actionName == null) {
            exit(this, METHOD, "Null action name");
            return false;
        }

        boolean removed = runningActionList.remove(actionName);
        exit(this, METHOD, "Removed = " + removed);
        return removed;
    }

    public boolean isRunningActions() {
        return (!runningActionList.isEmpty());
    }

    public boolean addRunningCommand(Command cmd) {
        return addRunningCommand(cmd, null);
    }

    public boolean addRunningCommand(Command cmd, String cmdName) {
        if (noMoreCommandsAllowed) {
        }
        if (cmd == null) {
            return false;
        }
        cmd.setStartTime();
        cmd.setCmdName(cmdName);
        // The set holds each command constant at most once, so adding a command already running
        // returns false.
        return runningCommands.add(cmd);
    }

    private boolean noMoreCommandsAllowed = false;

    public void waitForRunningCommands(long timeout, TimeUnit unit) {

        final String METHOD = "waitForRunningCommands";
        entry(this, METHOD, sessionName);
        long endtime = System.currentTimeMillis() + unit.toMillis(timeout);
        // Holds the set's monitor for the whole wait so the loop can iterate the synchronized set
        // and wait on it. The flag set here is read nowhere else in this method.
        synchronized (runningCommands) {
            noMoreCommandsAllowed = true;
            while ((!runningCommands.isEmpty()) && (System.currentTimeMillis() < endtime)) {
                for (Command c : runningCommands) {
                    trace(this, METHOD, sessionName + " running: " + c + " " + c.getCmdName() + " for "
                            + (System.currentTimeMillis() - c.getStartTime()));
                }
                try {
                    // Waits at most 2 seconds per pass, so the deadline is re-checked even if no
                    // removal sends a notify. With a timeout of 30 SECONDS the loop stops 30000 ms
                    // after entry at the latest, whether or not the set has emptied.
                    runningCommands.wait(2000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop carries on until the set is empty or
                    // the deadline passes.
                    Log.exception(this, METHOD, e);
                }
            }
        }
        exit(this, METHOD, sessionName);
    }

    public boolean removeRunningCommand(Command cmd) {
        if (cmd == null) {
            return false;
        }
        boolean result = runningCommands.remove(cmd);
        // The removal happens before taking the monitor, so a woken waiter sees the updated set.
        // notify wakes only one waiting thread.
        synchronized (runningCommands) {
            runningCommands.notify();
        }
        return result;
    }

    /**
     * Provides access to the gmJoinedPoller.
     * @return A GMJoinedPolling object.
     */
    public GMJoinedPolling getGmJoinedPoller() {
        return gmJoinedPoller;
    }

    /**
     * Provides access to the gmRemovedPoller.
     * @return A GMRemovedPolling object.
     */
    public GMRemovedPolling getGmRemovedPoller() {
        return gmRemovedPoller;
    }

    /**
     * Verifies the RPO of the given sequence against the severe and warning thresholds
     * and adds or removes the matching status messages.
     * <p>
     * If no thresholds are set and the sequence is a MM sequence, a warning is raised
     * while the sequence is participating, shadowing and has an RPO above zero.
     */
    public void verifyRpoThreshold(Progress progress, String sequenceName) {
        final String METHOD = "verifyRpoThreshold";

        entry(this, METHOD, "Parm=" + sequenceName);

        int rpo = 0;
        if ((Object) progress instanceof DataExposure) {
            rpo = (int) ((DataExposure) (Object) progress).exposureTime(TimeUnit.SECONDS);
        }
        if (progress instanceof SVCDataExposure) {
            rpo = (int) ((SVCDataExposure) progress).exposureTime(TimeUnit.SECONDS);
        }

        Hashtable<String, Options> options = getCopyRules().getOptions();
        // A threshold keyed by the sequence name takes precedence; the session-wide key is the
        // fallback.
        RPOWarningLevelThresholdOption rpoWarningLevelThresholdOption =
                (RPOWarningLevelThresholdOption) options.get("RPO_WARNING_LEVEL_THRESHOLD" + sequenceName);
        if (rpoWarningLevelThresholdOption == null) {
            rpoWarningLevelThresholdOption =
                    (RPOWarningLevelThresholdOption) options.get("RPO_WARNING_LEVEL_THRESHOLD");
        }
        RPOSevereLevelThresholdOption rpoSevereLevelThresholdOption =
            (RPOSevereLevelThresholdOption) options.get("RPO_SEVERE_LEVEL_THRESHOLD" + sequenceName);
        if (rpoSevereLevelThresholdOption == null) {
            rpoSevereLevelThresholdOption =
                    (RPOSevereLevelThresholdOption) options.get("RPO_SEVERE_LEVEL_THRESHOLD");
        }
        // Both thresholds must be present for this branch; with only one set, the MM check below
        // applies instead. A threshold level of 0 disables that level.
        if ((rpoSevereLevelThresholdOption != null) && (rpoWarningLevelThresholdOption != null)) {
            // Severe is checked first so only one message is added per call. With warning 30,
            // severe 60: an RPO of 90 raises severe, 45 raises warning, 20 removes both.
            if ((rpo > rpoSevereLevelThresholdOption.getThresholdLevel())
                    && (rpoSevereLevelThresholdOption.getThresholdLevel() != 0)) {
                addSevereStatusMessage(
                    new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption.getThresholdLevel()));

            } else if ((rpo > rpoWarningLevelThresholdOption.getThresholdLevel())
                    && (rpoWarningLevelThresholdOption.getThresholdLevel() != 0)) {
                addStatusMessage(
                    new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption.getThresholdLevel()));
            } else {
                removeSevereStatusMessage(
                    new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption
                            .getThresholdLevel()));
                removeStatusMessage(
                new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption
                        .getThresholdLevel()));
            }
        } else if ("MM".equals(getSequenceInfo(sequenceName).getBaseCopyType())) {
            // Without thresholds, an MM sequence warns on any RPO above zero while participating
            // and shadowing, and the warning is removed as soon as any of these stops holding.
            if (this.isSequenceParticipating(sequenceName) && this.isSequenceShadowing(sequenceName) && rpo > 0) {
                addStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, 0));
            } else {
                removeStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, 0));
            }
        }

    }

    /**
     * Creates a GMJoinedPolling object that checks for when a new GM joins this session after a createCopyset call.
     * @param sequenceName The sequenceName argument that was provided by the client.
     * @param driverName The name of the driver doing the create
     */
    public void createGmJoinedPoller(String sequenceName, String driverName) {

        final String METHOD = "createGmJoinedPoller";
        entry(this, METHOD);

        // An existing poller is reused only when it polls the same sequence and has not stopped;
        // otherwise it is stopped before being replaced, so at most one poller is kept in the
        // field.
        if (gmJoinedPoller == null) {
            trace(this, METHOD, "There is no GMJoinedPolling Object, going to create one.");
            gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
        } else if (gmJoinedPoller.getSequenceName().equals(sequenceName) && gmJoinedPoller.getStoppedPolling() == false) {
            trace(this, METHOD, "Looks like there is already an active GMJoinedPolling Object for this session and sequence.");
        } else {
            Log.warning(this, METHOD, "There is a GMJoinedPolling Object but it has either stopped polling or it is for a different sequence.");
            trace(this, METHOD, "Going to stop the existing GMJoinedPolling Object before creating a new one.");
            gmJoinedPoller.stopPolling();
            gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
        }

        exit(this, METHOD);

    }

    /**
     * Creates a GMRemovedPolling object that checks for when a GM joined this session after a createCopyset call is no longer in the recovery point role.
     * @param driver ESSGMDriver.
     * @param sessionID the id of the GM session
     */
    public void createGmRemovedPoller(ESSGMDriver driver, int sessionID) {

        final String METHOD = "createGmRemovedPoller";
        entry(this, METHOD);
        // A null driver makes this call a no-op.
        if (driver != null) {
            if (gmRemovedPoller == null) {
                trace(this, METHOD, "There is no GMRemovedPolling Object, going to create one.");
                gmRemovedPoller = new GMRemovedPolling(driver, sessionID, driver.getMasterSelector());
            } else if (gmRemovedPoller.getSequenceName().equals(driver.getSequenceName()) && gmRemovedPoller.getStoppedPolling() == false) {
                trace(this, METHOD, "Looks like there is already an active GMRemovedPolling Object for this session and sequence.");
            } else {
                Log.warning(this, METHOD, "There is a GMRemovedPolling Object but it has either stopped polling or it is for a different sequence.");
                trace(this, METHOD, "Going to stop the existing GMRemovedPolling Object before creating a new one.");
                gmRemovedPoller.stopPolling();
                gmRemovedPoller = new GMRemovedPolling(driver, sessionID, driver.getMasterSelector());
            }
        }
        exit(this, METHOD);
    }

    /**
     * Sets gmJoinedPoller back to null.
     */
    public void clearJoinedPoller() {
        entry(this, "clearJoinedPoller", "clearing the joinedpoller");
        gmJoinedPoller = null;
        exit(this, "clearJoinedPoller");
    }

    /**
     * Sets gmRemovedPoller back to null.
     */
    public void clearGMRemovedPoller() {
        entry(this, "clearRemovedPoller", "clearing the removedpoller");
        gmRemovedPoller = null;
        exit(this, "clearRemovedPoller");
    }

    private void clearProgressPollers() {
        final String METHOD = "clearProgressPollers";
        entry(this, METHOD);

        synchronized (progressMonitors) {
            // Monitors are cancelled but left in the list.
            for (ProgressMonitor monitor : progressMonitors) {
                monitor.cancel();
            }
        }

        exit(this, METHOD);
    }

    /**
     * Start up all progress monitors for this session.
     */
    private void startupProgressMonitors() {
        final String METHOD = "startupProgressMonitors";
        entry(this, METHOD);

        synchronized (progressMonitors) {
            for (ProgressMonitor monitor : progressMonitors) {
                monitor.start();
            }
        }

        exit(this, METHOD);
    }

    /**
     * Resets the recorded change values used in the generation of session overview
     */
    protected void clearSessionOverviewPrevValues() {
        getSessionData().resetChangeRecording();
    }

    public void resetLastProcessedEvent() {
        lastProcessedEvent = new LastProcessedEvent();
    }

    public void setLastProcessedEvent(LastProcessedEvent lpe) {
        lastProcessedEvent = lpe;
    }

    /**
     * @return the sessionLock
     */
    public SessionLock getSessionLock() {
        return sessionLock;
    }

    /**
     * Check if the current session is one of the new hyperswap policies
     * @return true if new hyperswap policy, otherwise false
     */
    public boolean isNewHyperSwapRules() {
        CopyRules rules = getCopyRules();

        if (((Object) rules instanceof MMRules) || ((Object) rules instanceof MT_MM_MMRules)
                || ((Object) rules instanceof MT_MM_MM_4SiteRules)
                || ((Object) rules instanceof MT_MM_GMRules) || ((Object) rules instanceof MT_MM_GMPracticeRules)
                || ((Object) rules instanceof MT_MM_GM_Site3GMRules) || ((Object) rules instanceof MMXIVRules)
                || ((Object) rules instanceof MT_MM_GM_XIVRules)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the given sequence in the current session has a hyperswap configuration loaded,
     * either by its IOS load state or by the hyperswap mode of the production role
     * @return true if a hyperswap configuration was loaded, otherwise false
     */
    public boolean hasHyperswapConfigBeenLoaded(String sequenceName) {
        // A null or unknown sequence never reports a loaded configuration.
        if (null == sequenceName) return false;
        SequenceWrapper sw = sequences.get(sequenceName);
        if (null == sw) return false;
        if (sw.getIOSLoadState().isHyperSwapLoaded()) return true;

        // The production role tags are session-wide, so once either tag is present every sequence
        // known to this manager reports a loaded hyperswap configuration.
        if (getProductionRole().indexOf("[hscmdavail]") != -1) {
            return true;
        }
        if (getProductionRole().indexOf("[hscapable]") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Check if the given sequence in the current session has a hardened freeze configuration loaded
     * @return true if a hardened freeze configuration was loaded, otherwise false
     */
    public boolean hasHardenedFreezeConfigBeenLoaded(String sequenceName) {
        if (null == sequenceName) return false;
        // New hyperswap policies track hardened freeze per sequence; other policies use the single
        // session-wide flag.
        if (isNewHyperSwapRules()) {
            SequenceWrapper sw = sequences.get(sequenceName);
            if (null == sw) return false;
            if (sw.getIOSLoadState().isHardenedFreezeLoaded()) return true;
            return false;
        } else {
            if (hardenedFreezeLoaded) return true;
            return false;
        }
    }

    public boolean hasAnySequenceHadAConfigLoaded() {
        // Only participating sequences are checked; an empty list returns false.
        ArrayList<String> seqs = getParticipatingSequences();
        for (String seq : seqs) {
            if (hasAnyConfigBeenLoaded(seq))
                return true;
        }
        return false;
    }

    /**
     * Check if any IOS configurations have been loaded
     * @return true if any IOS configuration has been loaded, otherwise false
     */
    public boolean hasAnyConfigBeenLoaded(String sequenceName) {
        return (hasHyperswapConfigBeenLoaded(sequenceName) || hasHardenedFreezeConfigBeenLoaded(sequenceName));
    }

    /**
     * Deletes the session: stops its pollers, swap engines and event posters
     * and posts the session delete event.
     */
    public void destroySession() {
        final String METHOD = "destroySession";
        entry(this, METHOD, "session = " + sessionName);

        // Cancel polling 
        clearProgressPollers();
        // Pollers and swap engines stop before the posters shut down and before the delete event
        // is built, so the event carries the session's final info.
        shutdownSwapEngines();

        sessionInfoPoster.shutdown();
        sessionOverviewPoster.shutdown();

        // Send external event about session deleted
        SessionOverviewEvent sessionDeleteEvent = new SessionOverviewEvent(getSessionInfo(), true);
        postEventToEventService(sessionDeleteEvent);

        // No new pair state tasks are accepted after this; tasks already submitted are not
        // interrupted.
        changePairStatesExec.shutdown();

        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent.DELETE_SESSION);

        exit(this, METHOD);
    }

    /**
     * This method is used for shutting down established swap engine relationship
     */
    protected void shutdownSwapEngines() {
        for (SwapEngine engine : swapEngines.values()) {
            engine.shutdown();
        }
        // Cleared after shutdown so no stopped engine stays reachable through the map.
        swapEngines.clear();
    }

    /**
     * This method provides a central location for event posting to the event service
     * @param event the event to post
     */
    protected void postEventToEventService(CSMEvent event) {
        EventService.postEvent(event);
    }

    /**
     * only handles ENABLE_HYPERSWAP, will purge the config if the session is not Basic HyperSwap
     * and no hyperswap configuration has been loaded, otherwise no-op
     * @param event the change event to handle
     */
    private ProcessEventResult handleUndefinedCopyRulesEvent(StateChangeEvent event) {
        final String METHOD = "handleUndefinedCopyRulesEvent";

        String sequenceName = event.getSequenceName();
        // A null sequence name ends handling without any purge.
        if (sequenceName == null) {
            exit(this, METHOD, "Null sequenceName");
            return new ProcessEventResult();
        }

        // A purge runs only for an ENABLE_HYPERSWAP event on a session that is not Basic HyperSwap
        // and has no hyperswap configuration loaded. Every path returns an empty result.
        if (!"Basic HyperSwap".equals(getCopyRules().getName()) && "ENABLE_HYPERSWAP".equals(event.getEventName())
                && !hasHyperswapConfigBeenLoaded(sequenceName)) {
            RMLog.log.exit(this, METHOD, "Hyperswap was enabled but the session was not in a correct state...issue purge");
            // purge
            runHyperswapAction(new HyperswapAction("Purge Action").on(sequenceName), new Date());
        } else {
            RMLog.log.exit(this, METHOD, "Event '" + event.getEventName() + "' is not valid for the current state");
        }
        return new ProcessEventResult();
    }

    private Object purgeLock = new Object();

    /**
     * Purges the configuration of a hyperswap sequence if any configuration
     * has been loaded for it and the session uses a new hyperswap policy
     * @param seqName the sequence to purge
     */
    public void handlePrePurgeOnStartGC(String seqName) {
        final String METHOD = "handlePrePurgeOnStartGC";

        Sequence seq = getCopyRules().getSequence(seqName);

        // only purge HS sequences
        if (!seq.isHyperswapable()) {
            return;
        }

        // Keeps the loaded-config check and the purge together so concurrent starts cannot both
        // decide to purge the same sequence.
        synchronized (purgeLock) {
            if (hasAnyConfigBeenLoaded(seqName) && isNewHyperSwapRules()) {
                trace(this, METHOD, "Going to issue a purge");
                // issue the purge automatically
                ZOSHyperswapManager.getInstance().purgeConfiguration(sessionName, seqName, false);
            }
        }
    }

    /**
     * Removes the hyperswap mode from the production role and sets the IOS load state
     * of each hyperswap sequence whose state is turned off, based on how many of its
     * pairs are in the consistency group.
     */
    protected void mapModeToIOSLoadState() {
        final String METHOD = "mapModeToIOSLoadState";

        // only works in hyperswap setups
        if (!isNewHyperSwapRules()) {
            return;
        }

        // Synchronizing on the map serializes callers of this method; the map's own operations do
        // not take this lock.
        synchronized (sequences) {
            // Remove the mode attributes from the production role
            String prodRole = getProductionRole();
            // Ordered so the combined modes are tried before the single ones; checking
            // "*[disconnected]" first would leave "*[hscmdavail]" behind. Only the first match is
            // removed, e.g. "H1*[hscapable][disconnected]" becomes "H1".
            String[] hsModes =
                new String[] { "*[hscmdavail][disconnected]",
                        "*[hscapable][disconnected]", "*[disconnected]",
                        "*[hscmdavail]", "*[hscapable]" };
            String hsMode = null;
            for (String mode : hsModes) {
                if (prodRole.contains(mode)) {
                    hsMode = mode;
                    break;
                }
            }
            // When no mode is found the production role is left as it is.
            if (hsMode != null) {
                String newProdRole = getProductionRole().replace(hsMode, "");
                Log.keyEvent(this, METHOD, "Mode changed from: " + prodRole + " to: " + newProdRole, sessionName);
                getSessionData().setProductionRole(newProdRole);
            }
            for (String sequenceName : ZOSHyperswapManager.findHSSequences(this)) {
                int numInCG = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true).size();
                int numCS = Repository.pair.findPairsBySequence(sequenceName, sessionName).size();
                // The connection flag is stored on the sequence whatever its IOS state.
                boolean isConnected = ZOSHyperswapManager.getInstance().isHsibEnabled(sessionName, sequenceName);

                SequenceWrapper sw = sequences.get(sequenceName);
                sw.setIsIOSConnected(isConnected);

                // Only sequences whose IOS state is TurnedOff are remapped; a sequence already in
                // any other state keeps it.
                if (SequenceInfo.IOSLoadState.TurnedOff == sw.getIOSLoadState()) {
                    // The session-wide HYPERSWAP option wins over the per-sequence one here, the
                    // reverse of the lookup order used for the RPO thresholds.
                    HyperswapOptions option = (HyperswapOptions) copyRules.getOptions().get("HYPERSWAP");
                    if (option == null) {
                        option = (HyperswapOptions) copyRules.getOptions().get("HYPERSWAP" + sequenceName);
                    }
                    if (isZOSHyperSwap(option)) {
                        boolean isDisabled = false;
                        // A sequence can only be marked disabled while connected and not loaded
                        // without errors, and only when at least one pair is in the consistency
                        // group.
                        if (isConnected) {
                            isDisabled =
                                    !ZOSHyperswapManager.getInstance().isSessionLoadedNoErrors(this, sessionName, sequenceName);
                        }
                        if (isDisabled && numInCG > 0) {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Disabled);
                        } else if (numInCG == numCS && numCS > 0) {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Cmd_Available);
                        } else if (numInCG > 0) {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Capable);
                        } else {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
                        }
                    } else if (isZOSHardenedFreezeSet(sequenceName)) {
                        if (numInCG == numCS && numCS > 0) {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Managed);
                        } else if (numInCG > 0) {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Partly_Managed);
                        } else {
                            setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                        }
                    } else {
                        setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
                    }
                }
            }
        }
    }

}
