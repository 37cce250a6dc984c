package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.PreventFlashStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SessionChangeEventLog;
import com.ibm.csm.server.progress.FlashCopyProgressCalculator;
import com.ibm.csm.server.progress.GMProgressCalculator;
import com.ibm.csm.server.progress.ProgressCalculator;
import com.ibm.csm.server.progress.RemoteCopyProgressCalculator;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.SessionNoLongerExistsException;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.policy.CopyRulesHelper;
import com.ibm.csm.server.session.policy.actions.GMJoinedPolling;
import com.ibm.csm.server.session.policy.actions.GMRemovedPolling;
import com.ibm.csm.server.session.polling.FlashCopyProgressMonitor;
import com.ibm.csm.server.session.polling.MonitorProgressMonitor;
import com.ibm.csm.server.session.polling.ProgressMonitor;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;
import com.ibm.csm.util.thread.ThreadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * The purpose of this class is to maintain the state of a session.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {

	private SessionLock sessionLock;
	private String sessionName;
	private CopyRules copyRules;
	protected ChangeRecordingSessionData sessionData;
	private SessionInfoBuilder infoBuilder;
	private Progress[] sessionProgress;
	private SessionSite[] sessionSites;
	private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;
	private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);
	private Set<String> runningActionList = Collections.synchronizedSet(new HashSet<String>());
	public GMJoinedPolling gmJoinedPoller = null;
	public GMRemovedPolling gmRemovedPoller = null;
	private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();
	private AtomicBoolean purgingConfig = new AtomicBoolean(false);
	private boolean enableNormalGCSession = false;
	/**
	 * This thread pool is static and shared by all sessions.
	 */
	private static ThreadService eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
	public static int MAX_PROCESS_EVENT_RETRIES = 500;
	private Set<String> disconnectedBoxes = Collections.synchronizedSet(new HashSet<String>());
	private Set<String> disconnectedRolePairs = Collections.synchronizedSet(new HashSet<String>());
	private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();
	private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();
	private Hashtable<String, ProgressCalculator> calculators = new Hashtable<String, ProgressCalculator>();
	private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();
	public static final int NO_NUM_CHANGE = 0;
	public static final int COPYSET_ADD_CHANGE = 1;
	public static final int COPYSET_REMOVE_CHANGE = 2;
	private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();
	private final Object changeSessionStateLock = new Object();

	/**
	 *
	 * Enum representing PPRC commands
	 */
	public static enum Command {
		CREATE_COPYSET, DESTROY_COPYSET, RUN_COMMAND, EXPIRE_BACKUPS, QUERY_BACKUPS;
		/**
		 * Enum constants are single instances shared by every StateMgr in the JVM, so the start
		 * time and command name set here are seen by all sessions, and a later call overwrites an
		 * earlier one.
		 */
		private long starttime = 0;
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
			// Returns an empty string, never null, when no name has been set.
			return (cmdName == null) ? "" : cmdName;
		}
	}

	/**
	 * This holds enum constants, so it has at most one entry per command kind.
	 */
	private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());
	private boolean hardenedFreezeLoaded = false;
	private EventHandler unexpectedSuspendWorkThrd = null;
	private static List<String> deprecatedSessionOptions = Arrays.asList(new String[] { "OPENSWAP" });

	public StateMgr(String sessionName, CopyRules copyRules, String description, String productionRole) {
		Log.keyEntry(this, "constructor(new)", copyRules.getName() + " " + sessionName + " " + description, sessionName);
		SessionData data = new SessionData(sessionName, description, productionRole);
		// Filter out any deprecated session options
		copyRules.setOptions(CopyRulesHelper.getFilteredRuleOptions(copyRules.getOptions(), deprecatedSessionOptions));
		// The copy rules must be set before init, because init builds the sequence wrappers from
		// them.
		this.copyRules = copyRules;
		// A new session has no copysets yet, and the value 0 of NO_NUM_CHANGE is passed as that
		// count.
		init(data, NO_NUM_CHANGE);
		exit(this, "constructor(new)");
	}

	public StateMgr(SessionLocal session) {
		final String METHOD = "StateMgr(SessionLocal)"; // $NON-NLS-1$
		Log.keyEntry(this, METHOD, session.getSessionName(), session.getSessionName());
		SessionData data = new SessionData(session);
		// Assigned before init for the same reason. Migration may also store updated rules in the
		// database.
		copyRules = migrateCopyRulesIfNeeded(session);
		int copysetCount = findNumCopysetsInSession(session.getSessionName());
		init(data, copysetCount);
		// This runs after init because the sequence map is only filled there.
		checkAndReaddStatusMsgs();
		exit(this, METHOD);
	}

	protected void checkAndReaddStatusMsgs() {
		// Make sure we have Prevent FlashWarnings for sequences that previously had one
   	for (SequenceWrapper seq : sequences.values()) {
			if (seq.isPreventFlash()) {
					addStatusMessage(new PreventFlashStatusMessage(sessionName, seq.getSequenceName()));
			}
		}
	}

	protected void init(SessionData session, int copysetCount) {
		final String METHOD = "init";
		sessionName = session.getName();
		// The lock is created per session and depends on the session name set just above.
		sessionLock = new SessionLock(this.sessionName);
							// Copy the session data and record the given copyset count on it
		SessionData data = new SessionData(session);
		data.setCopySetCount(copysetCount);
		sessionData = new ChangeRecordingSessionData(data);

							// Create the session info poster
		sessionInfoPoster = createSessionInfoEventPoster();
	
							// Create all the sequence wrappers
		for (Sequence sequence : copyRules.getSequences().values()) {
			// One wrapper per sequence, keyed by sequence name. A duplicate name replaces the
			// earlier wrapper.
			final SequenceWrapper seqWrapper = new SequenceWrapper(sequence, sessionName, 
								sessionData.getProductionRole(), copysetCount);
			sequences.put(sequence.getName(), seqWrapper);
			setupProgressReporting(sequence);
		}
							// keep the hyperswap status of the session on the session data
		mapModeToIOSLoadState();
		sessionData.setHyperswapStatus(getSessionIOSStatus());
		final State sessState = getCopyRules().getState(getState(), getProductionRole());
		// Used when the copy rules define no State for the current state and production role.
		String stateDescription = "No Description Provided";
		if (sessState != null)
			stateDescription = sessState.getDescription();
		SessionChangeEventLog.logSessionChange(getClass().getName(), "init", sessionName, getState(), getProductionRole(), "startup",
				stateDescription);
	
							// Build the initial session site array
		buildSessionSites();
							// Build the session info builder
		infoBuilder = new SessionInfoBuilder(this);
	}

	/**
	 * Update the progress for the specified sequence in this session.
	 * @param sequenceName the sequence name.
	 */
	public void updateSequenceProgress(String sequenceName) {
		final String METHOD = "updateSequenceProgress(sequenceName)"; // $NON-NLS-1$
		entry(this, METHOD);
		copyRules.getSequence(sequenceName);
		final ArrayList<Sequence> seqList = new ArrayList<Sequence>();
		seqList.add(copyRules.getSequence(sequenceName));
		updateSequenceProgress(seqList);
		exit(this, METHOD);
	}

	/**
	 * Update progress for the specified sequences in this session.
	 * @param seqList the sequences to update.
	 */
	public void updateSequenceProgress(ArrayList<Sequence> seqList) {
		final String METHOD = "updateSequenceProgress";
		entry(this, METHOD);
		RMLog.log.trace(this, METHOD, "synch on the sequences ");
		// This serialises per-sequence recalculation and the rebuild of session progress among
		// callers of this method.
		synchronized (sequences) {
			for (int i = 0; i < seqList.size(); i++) {
				Sequence seq = seqList.get(i);
				final SequenceWrapper sw = sequences.get(seq.getName());
				// A sequence without a wrapper is skipped but still traced.
				if ( sw != null ) {
					sw.recalculate();
				}
				RMLog.log.trace(this, METHOD, seq.getName());
			}
			updateSessionProgress();
		}
		exit(this, METHOD);
	}

	/**
	 * Update the progress for this session.
	 * 
	 */
	public void updateSessionProgress() {
		final ArrayList<Progress> progress = new ArrayList<Progress>();
		final ArrayList<Sequence> sequenceList = new ArrayList<Sequence>(copyRules.getSequences().values());
		final ArrayList<String> participatingSequences = getParticipatingSequences();
									// add appropriate progress entries to give to the session
		for (Sequence seq : sequenceList) {
			final String seqName = seq.getName();
			if (participatingSequences.contains(seqName)) {
				// check if progress is null
				final SequenceWrapper seqInfo = sequences.get(seqName);
				if (seqInfo.getProgress() != null) {
					// only want to add fc progress if we have an fc type of session otherwise it skews the
					// counts higher
					if (seq.getInternalSeqType().equals("FC") && !copyRules.getType().equals("FC")) {
						continue;
					}
					// only want to do this if we can get a hold of the master sequence
					if (seq.getSequenceJob().equals("GM_XD_RELATIONSHIP") || seq.getSequenceJob().equals("GM_XD_IR_RELATIONSHIP")) {
						// need to determine what gm master relationship to use
						String relatedSeq = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
						if (seq.isMultiGMSequece()) {
							// A true direction selects the forward master, and false selects the
							// reverse master.
							if (seqInfo.getSequenceInfo().getSeqDirection()) {
								relatedSeq = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
							} else {
								relatedSeq = seq.getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
							}
						}
						SequenceWrapper gmMasterInfo = null;
						for (Sequence s : sequenceList) {
							if (s.getName().equals(relatedSeq)) {
								gmMasterInfo = sequences.get(s.getName());
								break;
							}
						
						}

						if (gmMasterInfo == null || (gmMasterInfo.getProgress() == null)) {
								progress.add(seqInfo.getProgress());
						}
					} else {
						progress.add(seqInfo.getProgress());
					}
				}
			}
		}
		// The array is replaced as a whole rather than changed in place. It is empty when no
		// participating sequence has progress.
		sessionProgress = progress.toArray(new Progress[progress.size()]);
	}

	/**
	 * Return a new instance of a session info event poster.
	 */

	protected StateMgrEventPoster<? extends SessionInfo> createSessionInfoEventPoster() {
		return new StateMgrSessionInfoEventPoster(this);
	}

	/**
	 * Migrate the copy rules if needed
	 */
	protected CopyRules migrateCopyRulesIfNeeded(SessionLocal session) {
		final String METHOD = "migrateCopyRules"; // $NON-NLS-1$
		CopyRules rules = session.getCopyRules();
		try {
			final CopyRules rs = CopyRulesHelper.getCopyRules(rules.getShortName(), false);
			// Without a matching template, the stored rules are returned unchanged.
			if (rs != null) {
				trace(this, METHOD, "new rules found...updating old rules with new");

							// Now add the options from the old session rules
							// to the new template. But dont change the option
							// if it already exists
				final Hashtable<String, Options> optionsToSet = new Hashtable<String, Options>(rules.getOptions());
				trace(this, METHOD, "adding any new options");
				final Hashtable<String, Options> newOptions = rs.getOptions();
				Enumeration<String> optionkeys = newOptions.keys();
				while (optionkeys.hasMoreElements()) {
					String optionName = optionkeys.nextElement();
					if (!optionsToSet.containsKey(optionName)) {
						trace(this, METHOD, "new option " + optionName + " found...adding option");
						optionsToSet.put(optionName, newOptions.get(optionName));
					}
				}
						// Try to migrate/upgrade options

				final Hashtable<String, Options> migratedOptionsToSet =  CopyRulesHelper.migrateOptions(optionsToSet);			

						// Filter out any deprecated session options
				rs.setOptions(CopyRulesHelper.getFilteredRuleOptions(migratedOptionsToSet, deprecatedSessionOptions));

				// The session keeps its own start roles rather than the template's.
				rs.setStartingProductionRole(rules.getStartingProductionRole());
				rs.setLastKnownStartRole(rules.getLastKnownStartRole());
				// The in-memory rules switch before the database write, and a failed write is only
				// logged.
				rules = rs;

						// Finally change the copy rules stored inside of the database
				changeSessionCopyRules(session.getSessionName(), rs);
			}
		} catch (Exception e) {
			Log.exception(this, "migrateCopyRules: error creating updated rules", e);
		}
		return rules;
	}

	/**
	 * Start this instance of the state manager. Once start up is complete, the state of the session will be
	 * established.
	 * 
	 */
	public void startStartupHandler() {
		try {
			new StartupHandler(sessionName);
		} catch (Exception sthe) {
			RMLog.log.exception(this, "exception creating startuphandler for session " + sessionName, sthe);
		}
	}

	/**
	 * Return a new instance of a Session DB Command Handler
	 */
	protected SessionDBCmdHandler getSessionDBCmdHandler() {
		return new SessionDBCmdHandler();
	}

	protected SessionMgr getSessionMgr() {
		return CSM.getCSM().getSessionManager();
	}

	/**
	 * Gets the StateMgr associated with the session name
	 * @param sessionName
	 * @return StateMgr
	 */
	public static StateMgr getStateMgr(String sessionName) {
		return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	}

	/**
	 * Gets the StateMgr associated with the session name, after checking that the session still exists.
	 * @param sessionName
	 * @return
	 * @throws SessionNoLongerExistsException
	 */
	public static StateMgr getStateMgrWithChecking(String sessionName) throws SessionNoLongerExistsException {
		// The boolean result is ignored. While the session manager is restarting, an unknown
		// session does not throw, so this can return null.
		sessionExists(sessionName);
		return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	}

	private static boolean isSessionManagerRestarting() {
		return (CSM.getCSM().getSessionManager().isSessionRestarting());
	}


	/**
	 * checks to see if the session exists in the session list...if it doesn't exist, it checks to see if the server is
	 * restarting...if the server isn't restarting, we assume a removesession has been done, otherwise the session
	 * might still be initializing and false is returned
	 * @param sessionName
	 * @return
	 * @throws SessionNoLongerExistsException
	 */
	private static boolean sessionExists(String sessionName) throws SessionNoLongerExistsException {
		StateMgr sm = getStateMgr(sessionName);
		if (sm == null) {
			if (isSessionManagerRestarting()) {
				RMLog.log.exit("ProcessorHelper", "getLock",
						"the session passed in is not on the statemgr session list...might still be initializing");
				return false;
			} else {
				RMLog.log.exit("ProcessorHelper", "getLock",
						"the session wasn't found in the session list and the server is not restarting");
				throw new SessionNoLongerExistsException();
			}
		}
		// Always true at this point. Absence either returns false above or throws.
		return (sm != null);
	}

	/**
	 * Return the progress monitor for the given sequence, or null if there is none.
	 */
	public ProgressMonitor getProgressMonitor(String sequenceName) {
		// The first monitor registered for the name is returned.
		for (ProgressMonitor monitor : progressMonitors) {
			if (monitor.getSequenceName().equals(sequenceName)) {
				return monitor;
			}
		}
		return null;
	}

	/**
	 * Create the progress monitor and progress calculator matching the type of the sequence.
	 */
	protected void setupProgressReporting(Sequence sequence) {
		RMLog.log.entry(getClass().getName(), "setupProgressReporting(Sequence)", "" + sequence);
		if (sequence == null) {
			RMLog.log.exit(getClass().getName(), "setupProgressReporting(Sequence)", "Sequence is null");
			// A null sequence leaves monitors and calculators untouched.
			return;
		}
		ProgressMonitor monitor = null;
		// A sequence that ignores out-of-sync tracking gets no monitor and no calculator. MM, GC,
		// HSIB, GMSVC and GMXIV get a remote copy monitor, FC gets a FlashCopy monitor and
		// calculator, GM and GMTurbo get only a calculator, Monitor gets only a monitor, and any
		// other type gets nothing.
		if (!sequence.isIgnoreOOS()) {
			if (!"MM".equals(sequence.getInternalSeqType()) && !"GC".equals(sequence.getInternalSeqType())
					&& !"HSIB".equals(sequence.getInternalSeqType()) && !"GMSVC".equals(sequence.getInternalSeqType())
					&& !"GMXIV".equals(sequence.getInternalSeqType())) {
				if ("FC".equals(sequence.getInternalSeqType())) {
					monitor = new FlashCopyProgressMonitor(sessionName, sequence.getName());
					calculators.put(sequence.getName(), new FlashCopyProgressCalculator(this, sequence.getName()));
				} else if (!"GM".equals(sequence.getInternalSeqType())
						&& !"GMTurbo".equals(sequence.getInternalSeqType())) {
					if ("Monitor".equals(sequence.getInternalSeqType())) {
						monitor = new MonitorProgressMonitor(getSessionName(), sequence.getName());
					}
				} else {
					calculators.put(sequence.getName(), new GMProgressCalculator(this, sequence.getName()));
				}
			} else {
							// remote copy sequences
				monitor = new RemoteCopyProgressMonitor(sessionName, sequence.getName());
				ProgressCalculator pc;
				// With change volumes, remote copy progress uses the Global Mirror calculator
				// instead.
				if (copyRules.hasChangeVolumes()) {
					pc = new GMProgressCalculator(this, sequence.getName());
				} else {
					pc = new RemoteCopyProgressCalculator(this, sequence.getName());
				}
				// Hashtable.put replaces any calculator already registered under the same sequence
				// name.
				calculators.put(sequence.getName(), pc);
			}
		}
		if (monitor != null) {
			synchronized (progressMonitors) {
				progressMonitors.add(monitor);
			}
		}
		RMLog.log.exit(getClass().getName(), "setupProgressReporting(Sequence)");
	}

	/**
	 * Return the progress calculator for the given sequence, or null if there is none.
	 */
	public ProgressCalculator getProgressCalculator(String sequenceName) {
		// Hashtable.get throws on a null key, so null is answered here instead.
		if (sequenceName == null) {
			return null;
		}
		return calculators.get(sequenceName);
	}

	public void numCopysetsUpdated() {
		final String METHOD = "numCopysetsUpdated()"; // $NON-NLS-1$
		entry(this, "numCopysetsUpdated", getSessionName());
		for (Sequence sequence : getCopyRules().getSequences().values()) {
			// Load retry is refreshed only for sequences that can be hyperswapped, and before the
			// session information update.
			if (sequence.isHyperswapable()) {
				CSM.getZoshm().updateRetryLoad(getSessionName(), sequence.getName());
			}
		}
		updateStateMgrInformation(true, true);
		RMLog.log.exit(this, METHOD);
	}

	public void changeSessionStateAndUpdateInfo(String state, String operationOrEventName) {
		RMLog.log.entry(this, "changeSessionStateAndUpdateInfo(String, boolean)", getSessionName() + ":" + state);
		changeSessionStateAndUpdateInfo(state, false, operationOrEventName);
		RMLog.log.exit(this, "changeSessionStateAndUpdateInfo(String, boolean)");
	}

	public void changeSessionStateAndUpdateInfo(String state, boolean forceEvents, String operationOrEventName) {
		RMLog.log.entry(this, "changeSessionStateAndUpdateInfo(String, boolean, boolean)", state + " " + forceEvents);
		boolean stateModified = changeSessionState(state, false, operationOrEventName);
		// A real state change always forces the update events out.
		if (stateModified) {
			forceEvents = true;
		}
		boolean performedNotify = updateStateMgrInformation(false, forceEvents);
		// make sure the events go out even when the update did not notify
		if (!performedNotify) {
			// Posted directly so that listeners get both events even when the update sent no
			// notification.
			throwSessionInfoEvent();
			throwSessionOverviewEvent();
		}
		RMLog.log.exit(this, "changeSessionStateAndUpdateInfo(String, boolean, boolean)");
	}

	public void changeSessionCopyRules(CopyRules rules) {
		changeSessionCopyRules(sessionName, rules);
	}

	/**
	 * Change the copy rules of the session and store them in the database.
	 */
	protected void changeSessionCopyRules(String sesName, CopyRules rules) {
		entry(this, "changeSessionCopyRules");
		// The in-memory rules change even if the database update then fails.
		copyRules = rules;
		SessionDBCmdHandler dbh = null;
		try {
			dbh = getSessionDBCmdHandler();
			dbh.updateSessionCopyRules(sesName, rules);
		} catch (CSMDBException e1) {
			Log.exception(this, "changeSessionCopyRules: exception modifying rules", e1);
		} finally {
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e2) {
					Log.exception(this, "changeSessionCopyRules: exception closing connection", e2);
				}
			}
		}
		exit(this, "changeSessionCopyRules");
	}

	public void changeSessionStartRole(String newStartRole) {
		final String METHOD = "changeSessionStartRole"; // $NON-NLS-1$
		entry(this, METHOD, newStartRole);
		CopyRules rules = getCopyRules();
		// The current start role is read before it is changed so that it becomes the last known
		// start role. For example, with start A and last known B, asking for the last known role
		// gives start B and last known A, so a repeated request switches back.
		String currentStartRole = rules.getStartingProductionRole();
		if (SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE.equals(newStartRole)) {
			String lastKnownStartRole = rules.getLastKnownStartRole();
			trace(this, METHOD, "setting session start role to last known start role " + lastKnownStartRole);
			rules.setStartingProductionRole(lastKnownStartRole);
		} else {
			trace(this, METHOD, "Setting session start role to new role " + newStartRole);
			rules.setStartingProductionRole(newStartRole);
		}
		rules.setLastKnownStartRole(currentStartRole);
		changeSessionCopyRules(rules);
		exit(this, METHOD);
	}

	protected static class StateChangeEventWrapper {
		private DriverLocal driver;
		private StateChangeEvent stateChangeEvent;

		public StateChangeEventWrapper(DriverLocal driver, StateChangeEvent stateChangeEvent) {
			this.driver = driver;
			this.stateChangeEvent = stateChangeEvent;
		}

		public DriverLocal getDriver() {
			return driver;
		}

		public StateChangeEvent getStateChangeEvent() {
			return stateChangeEvent;
		}
	}


	/**
	 * The StateChangeEvent class will indicate if there was a pair state
	 * change event. A 'pair state change event' is defined as one or more of the following:
	 * - Change in event name
	 * - Change in pair state
	 * - Change in sync direction
	 * An unexpected suspend is processed right away, other events are handed to an event handler.
	 * @param driver
	 * @param driverEvent
	 */
	@Override
	public void stateChangeEvent(DriverLocal driver, StateChangeEvent driverEvent) {
		final String METHOD = "stateChangeEvent"; // $NON-NLS-1$
		entry(this, METHOD);

		boolean updateStateMgr = true;
		// An event with no name triggers no processing, but a pair change can still refresh the
		// session info.
		if (driverEvent.getEventName() != null) {
			// An unexpected suspend is processed on the calling thread. Every other named event is
			// handed to a separate EventHandler thread.
			if ( "UNEXPECTED Suspend".equals(driverEvent.getEventName()) ) {
				trace(this, METHOD, "Special case: UNEXPECTED_SUSPEND");
				try {
					processEvent(null, driver, driverEvent, false);
				}
				catch (SessionLockExistsException e) {
					// If the session lock is held, the pair-change refresh below is skipped.
					updateStateMgr = false;
					Log.exception(this, METHOD, e);
				}
			}
			else {
				final EventHandler seh = new EventHandler(null, driver, driverEvent, false);
				seh.start();
			}
		}

		// a pair state change event needs to regenerate the session info
		if (driverEvent.isAnyChange() && updateStateMgr) {
			trace(this, METHOD, "pair info has changed");
			// Blocks the calling thread until the session lock is released before the session info
			// is rebuilt.
			sessionLock.waitUntilUnlocked();
			updateStateMgrInformation(false, false);
		}
		exit(this, METHOD);
	}

}
