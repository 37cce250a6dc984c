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
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.PairEvent;
import java.util.Collection;
import java.util.Map;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import java.util.Date;
import java.util.Iterator;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.OpenswapDisabledMessage;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.HyperswapSequenceEngine;
import com.ibm.csm.server.session.NonApplicableSequenceEngine;
import com.ibm.csm.server.session.XIVHyperswapSequenceEngine;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.session.OpenswapHelper;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.policy.status.Site4SuspendedStatusMessage;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.status.WaitingForRolePairStateStatusMessage;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.driver.SVCMMDriver;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MM_4SiteRules;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import java.util.concurrent.TimeUnit;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedAlphaNumCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.flags.UserDefinedHexCGName;
import com.ibm.csm.common.policy.status.MultiTargetFailedOverStatusMessage;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import java.util.HashMap;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.results.RelationshipResult;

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
		infoBuilder = createSessionInfoBuilder();
	}

	/**
	 * Return a new instance of the builder of this session's info.
	 */
	protected SessionInfoBuilder createSessionInfoBuilder() {
		return new SessionInfoBuilder(this);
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

    /**
     * This is the implementation of the SessionStateManager interface and is used to change the
     * state of a pair via some other component such as session manager.  The pairevents are
     * broken into separate objects based on driver, and each driver's events are handled on a
     * pooled thread.  But if there is only 1 driver to send the events to, just do it on this thread.
     * 
     * @param pairEvents is a list of pair events 
     */
    @Override
    public void changePairStates(Collection<PairEvent> pairEvents) {
        final String METHOD = "changePairStates";
        entry(this, METHOD);
        // A null collection is traced as -1 events.
        trace(this, METHOD, "Processing " + (pairEvents != null ? pairEvents.size() : -1) + " events...");

        try {
            // GROUP - Group all the events by driver
            EventByDriverMap driverToPairMap = new EventByDriverMap(pairEvents);
            // Nothing to dispatch, for example when no events were given.
            if (driverToPairMap.isEmpty()) {
                exit(this, METHOD, "driverToPairMap is empty.");
                return;
            }

            // Several drivers are handled in parallel, one pooled task each, and this thread
            // blocks until all have finished. With a single driver the call runs on this thread,
            // so both paths return only after the drivers are done.
            if (driverToPairMap.size()>1) {
                // DISPATCH - dispatch each collection of events for processing (one call for each driver).
                Collection<RunChangePairStates> runChangePairStates = new ArrayList<RunChangePairStates>(driverToPairMap.size());
                // One lock object shared by all runnables of this batch, used only to wake the
                // waiting thread.
                Object notifier = new Object();
                for (Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap) {
                    DriverLocal driver = entry.getKey();
                    Collection<PairEvent> events = entry.getValue();
                    trace(this, METHOD, "dispatching " + events.size() +
                                        " events to driver " + driver.getSessionName() + "." +
                                        driver.getSequenceName() + "(" + driver.getDriverName() + ")");

                    RunChangePairStates rcps = new RunChangePairStates(events, StateMgr.this, driver, notifier);
                    runChangePairStates.add(rcps);
                    changePairStatesExec.execute(rcps);
                }

                // WAIT - wait for threads to complete
                waitForAllRunChangePairStatesToFinish(runChangePairStates, notifier);
            } else {
                for (Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap) {
                    DriverLocal driver = entry.getKey();
                    Collection<PairEvent> events = entry.getValue();
                    DriverControl control = driver.getCgInfo();
                    trace(this, METHOD, "dispatching " + events.size() +
                                        " events to driver - non threaded " + driver.getSessionName() + "." +
                                        driver.getSequenceName() + "(" + driver.getDriverName() + ")");

                    control.changePairStates(events, StateMgr.this);

                }
            }
        }
        catch (Exception e) {
            // Exceptions from grouping or dispatch are logged, not passed to the caller.
            Log.exception(this, METHOD, e);
        }

        exit(this, METHOD);
    }


    /**
     * Helper to wait for all the driver threads to complete.  The completion of all threads is
     * checked again each time this thread is notified.
     * 
     * @param runChangePairStates - the runnables creating change pair states.
     * @param notifier - the notify lock used to notify that a thread is complete.
     */
    private void waitForAllRunChangePairStatesToFinish(Collection<RunChangePairStates> runChangePairStates, Object notifier) {
        final String METHOD_NAME = "waitForAllRunChangePairStatesToFinish";

        boolean allFinished = false;
        while (!allFinished) {
            // The finished flags are read under the notifier lock, and each worker sets its flag
            // before taking that lock to notify. A completion between the check and wait()
            // therefore cannot be lost.
            synchronized (notifier) {
                // the finished flags are checked while holding the notifier lock, so a notification
                // sent after this check is not missed by the wait below
                allFinished = true;
                for (RunChangePairStates rcps : runChangePairStates) {
                    if (!rcps.isFinished()) {
                        allFinished = false;
                        break;
                    }
                }
                //all done, no need to wait
                if (allFinished)
                    break;

                try {
                    //expect to be awakened when a thread completes and do the above evaluation again
                    notifier.wait();
                } catch (InterruptedException ie) {
                    Log.exception(this, METHOD_NAME, ie);
                    // On interrupt this returns without waiting, so driver threads may still be
                    // running when changePairStates returns.
                    break;
                }
            }
        }
    }

    /**
     * RunChangePairStates submits the pair events of one driver to that driver on its own thread.
     */
    private static class RunChangePairStates implements Runnable {

        //used to determine if this thread is complete
        private volatile boolean finished = false;

        private final Collection<PairEvent> events;
        private final StateMgr stateMgr;
        private final DriverLocal driver;
        private final Object notifier;

        /**
         * Member constructor
         * 
         * @param events Collection<PairEvent>
         * @param stateMgr StateMgr
         * @param driver DriverLocal
         * @param notifier Object
         */
        private RunChangePairStates(Collection<PairEvent> events, StateMgr stateMgr, DriverLocal driver, Object notifier) {
            this.events = events;
            this.stateMgr = stateMgr;
            this.driver = driver;
            this.notifier = notifier;
        }

        /** perform the call to change the pair state on the driver. */
        @Override
        public void run() {
            final String METHOD = "run";
            try {
                    DriverControl control = driver.getCgInfo();
                    control.changePairStates(events, stateMgr);
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);

            }
            finally {
                finished = true;
                // notifyAll rather than notify, since only one thread waits but the lock object is
                // shared by every runnable of the batch.
                synchronized (notifier) {
                    notifier.notifyAll();
                }
            }
        }

        /** thread is finished */
        private boolean isFinished() {
            return finished;
        }
    }


    /**
     * Implementation of the StateChangeEventListener interface.  Called when a change in the
     * consistency group state has occurred.  The implementation takes the session lock,
     * lets the driver process the event from the hardware, handles any event returned by
     * the driver and then updates the state manager information.
     * @param driverID identifier of the driver
     * @param cg an instance of the ConsistencyGroupEvent
     */
    public void changeConsistencyGroupState(DriverIdentifier driverID, ConsistencyGroupEvent cg) {
        RMLog.log.entry(StateMgr.this, "changeConsistencyGroupState");
        boolean lockheld = false;
        boolean updateNeeded = true;
        try {
            try {
                // lockheld is set only after lockSession returns, so the finally block never
                // unlocks a lock that was not acquired.
                getSessionLock().lockSession();
                lockheld = true;
                DriverLocal driver = Repository.driver.findDriver(driverID);
                if (driver == null) {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "driver was null, must have been deleted.");
                    // Returning here still releases the lock in finally, but it also skips the
                    // state manager update below.
                    return;
                }

                DriverControl control = driver.getCgInfo();
                RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "invoke changeConsistencyGroupState on driver");
                StateChangeEvent driverEvent = control.changeConsistencyGroupState(cg);
                //note no reply indicates nothing to process, as opposed to no update needed.
                if (driverEvent instanceof NoUpdateNeededEvent) {
                    //the driver reported no change, so updateStateMgrInformation is not run
                    updateNeeded = false;
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "driver indicated no changes were made so updatestatemgr call not needed");
                }
                else if ( (driverEvent == null) || (driverEvent.getEventName() == null)) {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "No event to process from driver");
                    // nothing to do after CG event
                }
                else {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "handle event from driver");

                    // A process-now event is handled on this thread while the session lock is
                    // held. Otherwise an EventHandler is started and this method does not wait for
                    // it.
                    if (driverEvent.isProcessNow()) {
                        processEvent(null, driver, driverEvent, true);
                    } else {
                        EventHandler eh = new EventHandler(null, driver, driverEvent, true);
                        eh.start();
                    }
                }
            }

            finally {
                if (lockheld)
                    getSessionLock().unlockSession();
            }

            //update the state manager information after the CG change
            if (updateNeeded) {
                RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "update state mgr info due to cg change");
                updateStateMgrInformation(false, false);
            }
        }

        catch (Exception e) {
            // Exceptions are logged, not rethrown, so the caller cannot tell whether the update
            // happened.
            RMLog.log.exception(StateMgr.this, "exception updating pair state", e);
        }
        RMLog.log.exit(StateMgr.this, "changeConsistencyGroupState");
    }


    /**
     * Updates the state manager information without a specific pair.
     *    
     * @param checkCSCount - indicates whether to check if copyset counts are different before doing
     *   an update of state manager.
     * @param forceEvents - passed on to the update.
     * @return true if update performed, false otherwise.
     */
    public boolean updateStateMgrInformation(boolean checkCSCount, boolean forceEvents) {
        // Same update with no specific pair, passed as null.
        return updateStateMgrInformation(checkCSCount, null, forceEvents);
    }


    public Object sessionUpdateStateMgrLockList = new Object();

    /** retrieves the number of copysets in the session from the database */
    protected int findNumCopysetsInSession(String sessionName) {
        return SessionDBCmdHandler.findNumCopysetsInSession(sessionName);
    }


    /** 
     * Check if there is a difference in the number of copysets compared with the previous session data.
     * Returns 0 if unchanged, 1 if copysets were added and 2 if copysets were removed.
     */
    protected int reasonForChangeInCopysets() {

        ChangeRecordingSessionData sessionData = getSessionData();

        // Requires a previous session data object. For example 5 copysets now and 3 before gives a
        // difference of 2 and reason 1, while 3 now and 5 before gives -2 and reason 2.
        int difference = sessionData.getCopySetCount() - sessionData.getPrevious().getCopySetCount();

        //determine what happened to the copysets
        int numChangedReason = NO_NUM_CHANGE;
        if (difference > 0)
            numChangedReason = COPYSET_ADD_CHANGE;
        else if (difference < 0)
            numChangedReason = COPYSET_REMOVE_CHANGE;

        return numChangedReason;
    }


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
        int numChangedReason = NO_NUM_CHANGE; // reason copysets number changed.  1 means add, 2 means delete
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
                            && (numChangedReason != COPYSET_REMOVE_CHANGE))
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
                        if (numChangedReason == COPYSET_ADD_CHANGE)
                        {
                            processEvent(null, null, new StateChangeEvent("ADD_COPYSET"), true);
                        }
                        else if (numChangedReason == COPYSET_REMOVE_CHANGE)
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


	/**
	 * In a 4-site session, the pair running at the site away from production is left out.
	 * Production at H1 or H2 drops H3-H4, and any other role drops H1-H2. Outside 4-site sessions,
	 * every participating sequence counts.
	 */
	protected boolean includeInListOfSequenceCounts(String sequenceName)
	{
		String METHOD = "includeInListOfSuspendedSequences";
		if (is4SiteSession(getCopyRules()))
        {
			// exclude session level sequence (H1H2, H3H4) from the multi sequence internal suspended event
			// list
			ArrayList<String> partSeqsList = getParticipatingSequences();

			// is the sequence parcipating currently
			if (partSeqsList != null && partSeqsList.contains(sequenceName))
			{
				if (getProductionRole().equals("H1") || getProductionRole().equals("H2"))
				{
					if ("H3-H4".equals(sequenceName))
					{
						trace(this, METHOD, "not including sequence h3h4 in multi-seq suspended events");
						return false;
					}
				}
				else
				{ // in H3 or H4
					if ("H1-H2".equals(sequenceName))
					{
						trace(this, METHOD, "not including sequence h1h2 in multi-seq suspended events");
						return false;
					}
				}

				return true;
			}

			return false;
		}
		else
		// possibly MM
		{
			ArrayList<String> partSeqsList = getParticipatingSequences();

			// is the sequence parcipating currently
			if (partSeqsList != null && partSeqsList.contains(sequenceName))
			{
				return true;
			}

			return false;
		}
	}
	
	/**
	 * True only for the pair opposite the production site. A production role other than H1 to H4
	 * always gives false.
	 */
	public boolean isRolePairRunningAtSite4(String sequenceName)
	{
		if (getProductionRole().equals("H1") || getProductionRole().equals("H2"))
		{
			if ("H3-H4".equals(sequenceName))
			{
				return true;
			}
		}
		else if (getProductionRole().equals("H3") || getProductionRole().equals("H4"))
		{ // in H3 or H4
			if ("H1-H2".equals(sequenceName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Check to see if the license for this copy rules is installed on the system.
	 *
	 * @return true if the license is installed properly, false otherwise.
	 */
	protected boolean isLicenseInstalled()
	{
		FeatureLicense requiredLic = getCopyRules().getRequiredFeatureLicense();
		int requiredVersion = getCopyRules().getRequiredFeatureVersion();
		return LicenseChecker.licenseCheck(requiredLic, requiredVersion);
	}

	/**
	 * Retrieves which user commands are valid from the current state.
	 *
	 * @return the available commands of the current state
	 *
	 * loops through all the user command objects for the current state and runs the command checks of each one,
	 * e.g. the hardware type, whether Freeze or Stop on Error is set, hyperswap and openswap options.
	 * a cmd is also added if it has no command checks.
	 *
	 */

	public AvailableCmds getAvailableCommands()
	{
		String METHOD = "getAvailableCommands";

		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

		if (debug) entry(this, METHOD, "session: " + getSessionName());

		// Starts as the informational result with no commands. The early returns below hand it
		// back in that form.
		AvailableCmds result = new AvailableCmds("IWNR1528I", new String[] { sessionName }, new Date());

		if (!isLicenseInstalled())
		{
			//There is no license so we have nothing to do here.
			if (debug) exit(this, METHOD, "No license to continue running.");

			return result;
		}

		// With no copysets, only commands flagged as allowed without copysets are offered.
		boolean noCopysets = false;
		if (getNumCopysets() == 0)
		{
			if (debug) trace(this, METHOD, "no copysets in the session");
			noCopysets = true;
		}

		CopyRules rules = getCopyRules();					
		String state = getState();
		String prodRole = getProductionRole();
		if (debug) trace(this, METHOD, "productionRole =  " + prodRole + ", state = " + state + " startingRole: " + getCopyRules().getStartingProductionRole());

		State ruleState = rules.getState(state, prodRole);
		// A state and role pair missing from the copy rules yields the error result with no
		// commands, not an empty success.
		if (ruleState == null) {
			Log.error(this, METHOD, "State '" + state + "' with production mode '" + prodRole + "' is not defined.");

			result.setInserts(new String[] { sessionName, state, rules.getName() });
			result.setMsgKey("IWNR1529E");

			Log.message(this, METHOD, result);
			
			return result;
		}

		ArrayList<UserCommand> availableCommands = new ArrayList<UserCommand>();
		Iterator<UserCommand> cmdsitr = ruleState.getUserCommands().values().iterator();
		while (cmdsitr.hasNext())
		{
			UserCommand command = cmdsitr.next();
			if (debug) trace(this, METHOD, "checking cmd: " + command.getName());

			command = determineUserCommand(command);

			if (debug) trace(this, METHOD, "command = " + command);

			if (command == null) continue;

			// Every check in cmdchecks must pass. The loop stops at the first one that clears
			// allowCmd.
			try
			{
				if (debug) trace(this, METHOD, "isAllowedIfNoCopysets: " + command.isAllowedIfNoCopysets());
				if (noCopysets && !command.isAllowedIfNoCopysets())
				{
					if (debug) trace(this, METHOD, "command " + command.getName() + " is not allowed when there are not copysets in the session");
					continue;
				}

				int[] cmdchecks = command.getCmdChecks();
				if (cmdchecks == null || cmdchecks.length == 0)
				{
					availableCommands.add(command);
					continue;
				}

				boolean allowCmd = true;
				boolean anyAvailableAndConnected;
				String[] hwTypes = getHwTypes();
				Options option;
				boolean hyperswapSet;
				final Hashtable<String, Options> sessOptions;
				boolean openswapSet;

				sessOptions = rules.getOptions();
				// Check numbers outside 1 to 15 fall to the default and never block a command.
				for (int check : cmdchecks) {
					// set by the checks that also require ESS, DS8000 or DS6000 volumes
					boolean checkSharkvols = false;
					switch (check) {
						// Blocks only when the session has exactly one hardware type and it is not
						// SVC. With several types or none, this check passes.
						case 1:
							if (hwTypes.length == 1 && !SVCUtils.isSVCDeviceType(hwTypes[0]))
								allowCmd = false;
							break;
						case 2:
							// The ESS, DS8000 or DS6000 requirement is applied after the switch,
							// so checks 2 and 3 share it.
							checkSharkvols = true;
							break;
						case 3: {
							if (debug) trace(this, METHOD, "check for freeze and stop cmdcheck");
							FreezePolicyOption fpr;
							// check if commmand is freeze and stop and if it is then check to see
							// if freeze policy is set
							// then allow the command
							if (isMultiTargetMMRules())
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICYH1-H2");
							else 
							  	fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICY");
							                    	    
							if (fpr != null && fpr.isSet())
							  checkSharkvols = true;
							else
							  allowCmd = false;
						}
						break;
						case 4:
							if (isMultiTargetMMRules())
							  option = sessOptions.get("HYPERSWAPH1-H2");
							else 
							  option = sessOptions.get("HYPERSWAP");
							 
							if (option != null) {
								HyperswapOptions hyperoption = (HyperswapOptions) option;
								hyperswapSet = hyperoption.isSet();
								if (hyperswapSet) {
									if (debug) trace(this, METHOD, "Manage by Hyperswap is set so do not allow the command.");
									allowCmd = false;
								}
							}
							break;
						case 5:
							option = sessOptions.get("OPENSWAP");
							if (option != null) {
								OpenSwapOptions osoption = (OpenSwapOptions) option;
								openswapSet = osoption.isSet();
								if (!openswapSet) {
									if (debug) trace(this, METHOD, "Manage by Openswap is set so allow the command.");
									allowCmd = false;
								}
							}
							break;
						case 6:
							boolean recoverable = isRecoverable();
							if (debug) trace(this, METHOD, "IF_RECOVERABLE check is active - " + recoverable);
							if (!recoverable)
								allowCmd = false;
							break;

						// Passes if at least one hyperswap sequence is both available and
						// IOS-connected. Each returned name is expected to have a wrapper in
						// sequences. A missing one throws, and the catch below then offers the
						// command.
						case 7:
							trace(this, METHOD, "In the HS_CMD_AVAIL case");
							anyAvailableAndConnected = false;
							for (String hsSequence : ZOSHyperswapManager.findHSSequences(this))
							{
								SequenceWrapper sw = sequences.get(hsSequence);
								if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
									anyAvailableAndConnected = true;
								} else {
									trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
								}
							}
							allowCmd = anyAvailableAndConnected;
							break;

						case 8:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H2 case");
							allowCmd = isHSCmdAvailable("H1-H2");
							break;

						case 9:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H3 case");
							allowCmd = isHSCmdAvailable("H1-H3");
							break;

						case 10:
							trace(this, METHOD, "In the HS_CMD_AVAIL H2H3 case");
							allowCmd = isHSCmdAvailable("H2-H3");
							break;

						case 11:
							trace(this, METHOD, "In the HS_CMD_AVAIL H3H4 case");
							allowCmd = isHSCmdAvailable("H3-H4");
							break;

						// Unlike the other hyperswap checks, the XIV check needs only command
						// availability, not an IOS connection.
						case 12:
							trace(this, METHOD, "Is XIV HS_CMD_AVAILABLE H1H2 case");
							allowCmd = isXIVHSCmdAvailable("H1-H2");
							break;

						case 13:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H4 case");
							 allowCmd = isHSCmdAvailable("H1-H4");
							break;

						// The property key uses the lower-cased command name. For a command named
						// "Flash" the key is csm.enable.cmd.flash. The default is false, so the
						// command stays hidden unless the property is set.
						case 14:
							if (debug) trace(this, METHOD, "check if enabled by property");
							if (!CSMConfiguration.get("csm.enable.cmd." + command.getName().toLowerCase(), false)) {
								allowCmd = false;
							}
							break;

						// Migration rules, matched ignoring case, need the allow property. Other
						// sessions are blocked only by the disable property. Spaces in the session
						// name become underscores, so "My Session" reads
						// csm.disable.mm.mode.My_Session.
						case 15:
							if (debug) trace(this, METHOD, "check if mm disabled by property for session");
							if ("Migration".equalsIgnoreCase(getCopyRules().getName())) {
								if (!CSMConfiguration.get("csm.server.allow_mm_on_migration", false)) {
									allowCmd = false;	
								}
							}	else {
								if (CSMConfiguration.get("csm.disable.mm.mode." + getSessionName().replaceAll(" ", "_"), false)) {
									allowCmd = false;
								}
							}

							break;

						default:
							allowCmd = true;
							break;
					}

					if (checkSharkvols)
					{
						boolean anySharkvols = false;
						for (int j = 0; j < hwTypes.length; j++)
						{
							if (hwTypes[j].equals("ESS") || hwTypes[j].equals("DS8000") || hwTypes[j].equals("DS6000"))
							{
								anySharkvols = true;
							}
						}
						if (anySharkvols == false)
							allowCmd = false;
					}

					if (!allowCmd)
						break;
				}

				if (allowCmd)
					availableCommands.add(command);
			}
			catch (Exception e) {
				Log.exception(this, METHOD, e);
				availableCommands.add(command);
			}
		}

		result.setAvailCmdObjs(availableCommands.toArray(new UserCommand[0]));
		exit(this, METHOD, result);
		return result;
	}

  /**
   * Needs both command availability and an IOS connection. An unknown sequence gives false.
   */
  public boolean isHSCmdAvailable(String hsSequence)
{
	 final String METHOD = "isHSCmdAvailable";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 if (sw != null)
	 {
	   if (sw.isHSCmdAvailable() && sw.isIOSConnected())
	     return true;
	   else
	   {
	     trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
	     return false;
	   }
	 }
	 return false; // no such sequence
}

  public boolean isXIVHSCmdAvailable(String hsSequence)
  {
	  final String METHOD = "isXIVHSCmdAvailable";
	  SequenceWrapper sw = sequences.get(hsSequence);
	  if (sw != null){
		  if(sw.isHSCmdAvailable())
			  return true;
		  else if (sw != null)
			  trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable());
	
		return false;
	 }
	return false; // no such sequence
  }

	/**
	 * Either availability or hyperswap capability is enough.
	 */
	public boolean isXIVHSCmdAvailableOrCapable(String hsSequence)
	{
		final String METHOD = "isXIVHSCmdAvailableOrCapable";
		SequenceWrapper sw = sequences.get(hsSequence);
		if (sw != null)
		{
			if (!sw.isHSCmdAvailable() && !sw.isHSCapable()) {
				trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + " capable?" + sw.isHSCapable());
				return false;
			} else {
				return true;
			}
		}
		return false; // no such sequence
	}

  public boolean isIOSConnected(String hsSequence)
{
	 final String METHOD = "isIOSConnected";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 if (sw != null) {
		 trace(this, METHOD, "Sequence: " + hsSequence + " isConnected?" + sw.isIOSConnected());
		 return sw.isIOSConnected();
	 }

	 return false; // no such sequence
}

  /**
   * Only the HS_Disabled load state counts as disabled. An unknown sequence reads as not disabled.
   */
  public boolean isIOSDisabled(String hsSequence)
{
	 final String METHOD = "isIOSDisabled";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 boolean isDisabled = false;
	 if (sw != null) {
   	 if (sw.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled)
       isDisabled = true;
	 }
	 trace(this, METHOD, "Sequence: " + hsSequence + " isDisabled?" + isDisabled);
	 return isDisabled;
}

	public CopyRules getCopyRules()
	{
		return copyRules;
	}

	public String getState()
	{
		return getSessionData().getState();
	}

	/**
	 * An undefined state, or any Throwable, gives an empty list rather than null. The conditional
	 * list replaces the default one only when its condition holds and the list is non-null.
	 */
	public ArrayList<String> getParticipatingSequences()
	{
		ArrayList<String> participatingSequences = new ArrayList<String>();
		try {

			CopyRules rules = getCopyRules();

			State state = rules.getState(getState(), getProductionRole());

			if (state == null)
				return new ArrayList<String>();

			State.ParticipatingSeqConditional condition = state.getPartipatingSeqConditional();
			if (condition != null && checkParticipatingSequenceCondition(condition) && state.getConditionalParticipatingSequences() != null)
			{
				return state.getConditionalParticipatingSequences();
			}
			return state.getParticipatingSeqs();
		}
		catch(Throwable t) {
			RMLog.log.exception(this, "getParticipatingSequences()", t);
			return participatingSequences;
		}
	}

	/**
	 * Any exception, or a condition not handled in the switch, gives false.
	 */
	public boolean checkParticipatingSequenceCondition(State.ParticipatingSeqConditional conditional)
	{
		String METHOD = "checkParticipatingSequenceCondition";

		try
		{
			switch (conditional) {
				case H1H2_GC_ONLY_MODE:
					if (isSequenceGCModeOnly(("H1-H2")))
						return true;
					break;
				case RECOVERED_FROM_H4:
					CopyRules rules = getCopyRules();
					String startingProdRole = rules.getStartingProductionRole();
					String lastKnownStartRole = rules.getLastKnownStartRole();
					trace(this, METHOD, "starting prod role: " + startingProdRole + " lastknownprodrole: " + lastKnownStartRole);
					// either the starting production role or the last known start role may be H4
					if ((startingProdRole != null && "H4".equals(startingProdRole)) || (lastKnownStartRole != null && "H4".equals(lastKnownStartRole)))
						return true;
					break;
			}
		}
		catch(Exception e) {
			Log.exception(this, METHOD, e);
		}

    return false;
	}

	public SessionInfo getSessionInfo() {
		SessionInfo sessInfo = null;

		// Locks the map object itself. This only excludes other code that synchronizes on
		// sequences, not the map's own concurrent updates.
		synchronized (sequences) {
			Collection<StatusMessage> msgs = new ArrayList<StatusMessage>();
			Collection<SequenceWrapper> c = sequences.values();
			SequenceWrapper si;
			Progress progress;
			StatusMessage msg;
			for (Iterator<SequenceWrapper> iter = c.iterator(); iter.hasNext(); ) {
				si = iter.next();
				progress = si.getProgress();
				msg = getStatusMessage(si.getSequenceName());
				processMessage(msgs, progress, msg);

				// Each sequence can own up to three messages, keyed by its name, name + "_RPO" and
				// name + "HS_DEGRADED". There is no underscore before HS, so H1-H2 gives
				// "H1-H2HS_DEGRADED".
				msg = getStatusMessage(si.getSequenceName() + "_RPO");
				processMessage(msgs, progress, msg);

				msg = getStatusMessage(si.getSequenceName() +"HS_DEGRADED");
				processMessage(msgs, progress, msg);
			}

			// check status messages for 2 path condition
			Collection<StatusMessage> sMsgs = statusMessages.values();
			StatusMessage sMsg;
			for (Iterator<StatusMessage> it = sMsgs.iterator(); it.hasNext(); )
			{
				sMsg = it.next();
				if (sMsg instanceof LessThanTwoPathsStatusMessage)
					msgs.add(sMsg);
			}

			StatusMessage dcmsg = getStatusMessage("DualControlEventMessage");
			if (dcmsg != null)
				msgs.add(dcmsg);

			StatusMessage pfmsg = getStatusMessage("PreventFlashMessage");
			if (pfmsg != null)
				msgs.add(pfmsg);

			sessInfo = infoBuilder.buildSessionInfo();
			sessInfo.setStatusMessages(msgs);
		}

		return sessInfo;
	}

	public Collection<BackupInfo> getBackupInfo()
	{
	  Collection<BackupInfo> backupInfo = new ArrayList<BackupInfo>();

	  // Get the backup sequences from the CopyRules
	  for (Sequence sequence : copyRules.getSequences().values() )
	  {
		  // Only sequences of internal type Backup, and of their drivers only those whose CG info
		  // is an ESSBackupDriver, contribute backup info.
		  if (sequence.getInternalSeqType().equals("Backup"))
		  {
		    Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequence.getName(), sessionName);

		    for (DriverLocal driver : drivers)
		    {
		      if (driver.getCgInfo() instanceof ESSBackupDriver)
		      {
		        ESSBackupDriver essBackup = (ESSBackupDriver)driver.getCgInfo();
		        backupInfo.add(essBackup.getBackupInfo());
		      }
		    }
		  }
	  }

	  return backupInfo;
  }

  // Private convenience methods

  /**
   * Add status messages to collection.
   */
  private void processMessage(Collection<StatusMessage> msgs, Progress progress, StatusMessage msg) {
  	// All messages of one sequence take that sequence's time estimate. Without progress, a message
  	// keeps the estimate it already has. Null messages are dropped.
  	if (progress != null && msg != null)
  		msg.setTimeEstimate(progress.getTimeEstimate());

  	if (msg != null)
  		msgs.add(msg);
  }

    
    public SessionAttributes getSessionAttributes() {
    	
    	String METHOD = "getSessionAttributes";
    	SessionAttributes sa = new SessionAttributes();

    	if (isXIVRemoteSessionType() ){
    		
    		String h1CG = null;
        	Element h1PoolElement = null;
        	String h2CG = null;
        	Element h2PoolElement = null;
    		
	    	Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);
	    	
	    	if ( drivers != null && ! drivers.isEmpty() ) {
	    		// Only the first driver is read; all XIV attributes come from it.
	    		DriverLocal driver = drivers.iterator().next();
	    		DriverControl control = driver.getCgInfo();
	    		
	    		SequenceSpecifics ss = null;

	    		// A failure here is logged and leaves ss null, so all four attributes stay null.
	    		try {
	    			ss = control.getSequenceSpecifics();
	    		} catch (ControlException e) {
	    			Log.exception(this, METHOD, e);
	    		}
	    		
	    		if ( ss instanceof XIVSequenceSpecifics ) {
	    			
	    			XIVSequenceSpecifics xivss = (XIVSequenceSpecifics)ss;
	    			h1CG = simplifyXIVCGName(driver.getHwConsistencyGroupName());
	            	h1PoolElement = xivss.getH1Pool();
	            	h2CG = simplifyXIVCGName(driver.getSecondaryCGName());
	            	h2PoolElement = xivss.getH2Pool();
	    		}
	    	}
	    	
	    	// All four keys are always set, with null values when no driver or specifics were
	    	// found.
	    	sa.put(SessionAttributes.Attribute.h1CG, new SessionAttributes.Value(h1CG));
	    	sa.put(SessionAttributes.Attribute.h1Pool, new SessionAttributes.Value(h1PoolElement));
	    	sa.put(SessionAttributes.Attribute.h2CG, new SessionAttributes.Value(h2CG));
	    	sa.put(SessionAttributes.Attribute.h2Pool, new SessionAttributes.Value(h2PoolElement));
	    	
	    	return sa;
    	}
    	else if ( isSVCSessionType() ) {
    		
    		final String SVC_MM_CONTROL_CLASS = "SVCMM";
	        final String SVC_GM_CONTROL_CLASS = "SVCGM";
	        final String SVC_FC_CONTROL_CLASS = "SVCFC";
	        
    		String hwCG = null;
    		int copyType = -1;
    		
	    	Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);
	    	
	    	if ( drivers != null && ! drivers.isEmpty() ) {
	    		
	    		// The last non-FlashCopy name wins; a FlashCopy name is kept only when it came
	    		// first and no non-FlashCopy name followed it.
	    		for ( DriverLocal driver : drivers ) {
	    			
	    			String name = driver.getHwConsistencyGroupName();
	    			
	    			if ( name != null && ! name.equals("") ) {
	    			
	    				String controlClass = driver.getControlClass();
	    			
	    				// Copy type codes are 3 for SVCMM, 2 for SVCGM and 4 for SVCFC. -1 means
	    				// no known class, which yields a null name.
	    				if ( controlClass.equals(SVC_MM_CONTROL_CLASS) ) {
	    					copyType = 3;
	    				}
	    				if ( controlClass.equals(SVC_GM_CONTROL_CLASS) ) {
	    					copyType = 2;
	    				}
	    				if ( controlClass.equals(SVC_FC_CONTROL_CLASS) ) {
	    					copyType = 4;
	    				}
	    			
	    				// The first consistency group name found is used
	    				if ( hwCG == null ) {
	    					hwCG = simplifySVCCGName(name, copyType);
	    				} else {
	    					// This assumes that a FlashCopy CG name is always different from the Remote Copy CG name
	    					// Favor the Remote Copy names
	    					if ( copyType != 4 ) {
	    						hwCG = simplifySVCCGName(name, copyType);
	    					}
	    				}
	    			}
	    		}
	    	}
	    	
	    	sa.put(SessionAttributes.Attribute.hwCG, new SessionAttributes.Value(hwCG));
	    	
	    	return sa;
    	}
		
    	// Other session types get an empty attribute set.
    	return sa;	
    }

    /**
     * A null or empty name gives null rather than a parsed name.
     */
    private String simplifyXIVCGName(String name) {
    	if ( name != null && ! name.equals("") ) {
    		return XIVConsistencyGroup.parse(name).getCGroupName();
    	} else {
    		return null;
    	}
		
	}

    /**
     * Returns null for copy type -1 or when parsing fails; parse errors of any kind are logged,
     * not thrown.
     */
    private String simplifySVCCGName(String name, int copyType) {
	
    	if ( copyType == -1 ) {
    		return null;
    	}

    	String cgname = null;

    	try {
    		if ( copyType == 4 ) {
    			cgname = SVCFCConsistencyGroup.parseConsistencyGroup(name).getConsistencyGroupName();
    		} else {
    			cgname = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, copyType).getConsistencyGroupName();
    		}
    	} catch (Throwable t) {
    		Log.exception(this, "simplifySVCCGName() - Unexpected exception occurred parsing consistency group", t);
    	}

    	return cgname;
	}

    public boolean isXIVRemoteSessionType() {

    	String name = copyRules.getShortName();
    	// The constant comes first so a null short name gives false.
    	return ("MMXIV".equals(name) || "GMXIV".equals(name) || "MT_MM_GM_XIV".equals(name) );
    }
    
    private boolean isSVCSessionType() {
    	// Builds a full session overview on each call.
    	return getSessionOverview().containsSVCCopySets();
    }
    
    private boolean isEssSessionType() {
    	// True if any hardware type is ESS, DS8000 or DS6000.
    	final String hw[] = getHwTypes();
    	
    	for (int j = 0 ; j < hw.length ; j++) {
    		if ( hw[j].equals("ESS") || hw[j].equals("DS8000") || hw[j].equals("DS6000") ) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Save the specified severe status message and recalculate the overall
     * status.
     * @param statusMessage
     */
    public void addSevereStatusMessage(StatusMessage statusMessage) {
        addStatusMessage(statusMessage);
        // The overview event is thrown only when setStatus() returns true. addStatusMessage has
        // already thrown an info event, so a second one follows in that case.
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }
    
    /**
     * Remove existing status message and calculate the overall status.
     * @param statusMessage
     */
    public void removeSevereStatusMessage(StatusMessage statusMessage) {
        removeStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }
    
    /**
     * Save the status message so clients can determine that something
     * requires attention.
     */
    public void addStatusMessage(StatusMessage statusMessage) {
        addStatusMessage(statusMessage, false);
    }
    
    /**
     * Save the status message so clients can determine that something
     * requires attention.
     *
     * @param statusMessage
     */
    public void addStatusMessage(StatusMessage statusMessage, boolean updateIfExists) {
        String METHOD = "addStatusMessage";
        
        // A null message or a null ID is logged and ignored.
        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        
        if (statusMessage.getStatusMsgID() == null) {
            Log.warning(this, METHOD, "The role pair or ID for the status message was null");
            return;
        }

        // The lookup, duplicate check and put below must happen as one step; holding the table's
        // lock keeps another thread from storing a message for the same ID in between.
        synchronized (statusMessages) {
            
            StatusMessage currMsg = statusMessages.get(statusMessage.getStatusMsgID());
            ArrayList<CmdResult> results = new ArrayList<CmdResult>();

            // check for duplicate messages ...
            // A message with the same key for the same ID is kept unless an update is requested

            if (currMsg != null) {
                // For a path warning the key alone does not show whether the content changed, so a
                // different LSS pairing list forces replacement. If the new message is of another
                // type the cast fails, the error is logged, and the normal duplicate check
                // applies.
                if ( currMsg instanceof LessThanTwoPathsStatusMessage ) {
                    try {
                        LessThanTwoPathsStatusMessage existingltps = (LessThanTwoPathsStatusMessage) currMsg;
                        LessThanTwoPathsStatusMessage newltps = (LessThanTwoPathsStatusMessage) statusMessage;
                        boolean sameList = existingltps.isSameLSSPairingList(newltps.getLssPairs());
                        if (!sameList) {
                            updateIfExists = true;
                        }
                    } catch (Throwable e) {
                        Log.exception(this, METHOD, e);
                    }
                }
                
                // One message is kept per ID. A message with the same key, compared ignoring case,
                // is dropped with no alert, log or event unless an update was requested.
                if (currMsg.getMsgKey().equalsIgnoreCase(statusMessage.getMsgKey()) && !updateIfExists) {
                    exit(this, METHOD, "Message already exists on rolepair " + statusMessage.toString());
                    return;
                }
            }
            
            trace(this, METHOD, "status message will be added. "+ statusMessage.toString());
            statusMessages.put(statusMessage.getStatusMsgID(), statusMessage);
        }
        
        // Runs outside the lock. Monitors whose sequence name equals the message's role pair name
        // restart rate discovery.
        for (ProgressMonitor pm : progressMonitors) {
            if (pm.getSequenceName().equals(statusMessage.getRolePairName())) {
                pm.startRateDiscovery();
            }
        }
        
        // issue optional alerts
        if (statusMessage instanceof RPOWarningThresholdStatusMessage ||
                statusMessage instanceof RPOSevereThresholdStatusMessage ||
                statusMessage instanceof RpoLaggingMessage) {
            EventService.postEvent(
                    new SessionRPOAlertEvent(statusMessage.isSevere(), statusMessage.getSessionName(), statusMessage.getRolePairName(), statusMessage.getThresholdLevel()));
        }
        
        // log an event
        Log.message(this, METHOD, statusMessage);

        // throw an info event so clients can refresh
        throwSessionInfoEvent();
    }
    
    /**
     * Iterate over the console messages provided and log them.
     *
     * @param consoleMessages
     */
    private void printConsoleMessages(ArrayList<CmdResult> consoleMessages) {
        String METHOD = "printConsoleMessages";
        
        if ((consoleMessages != null) && !consoleMessages.isEmpty()) {
            for (CmdResult result : consoleMessages) {
                Log.message(this, METHOD, result);
            }
        }
    }
    
    /**
     * Check for StatusMessages indicating the first pass poller is running
     *
     * @return
     */
    public boolean isFirstPassPollerRunning() {
        String METHOD = "isFirstPassPollerRunning";
        entry(this, METHOD);
        
        boolean pollerRunning = false;
        
        synchronized (statusMessages) {
            for (StatusMessage currMsg : statusMessages.values()) {
                if (currMsg instanceof WaitingForInitialCopyStatusMessage) {
                    pollerRunning = true;
                    break;
                }
            }
        }
        
        exit(this, METHOD, "pollerRunning: " + pollerRunning);
        
        return pollerRunning;
    }
    
    /**
     * Clear current status messages.
     */
    public void clearStatusMessages() {
        RMLog.log.entry(this, "clearStatusMessages");
        synchronized (statusMessages) {
            statusMessages.clear();
        }
        RMLog.log.exit(this, "clearStatusMessages");
    }
    
    /**
     * Clear the specified status message
     *
     * @param statusMessage
     */
    public void removeStatusMessage(StatusMessage statusMessage) {
        String METHOD = "removeStatusMessage";
        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        if (statusMessage.getStatusMsgID() == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }
        
        synchronized (statusMessages) {
            StatusMessage tmpMsg = statusMessages.get(statusMessage.getStatusMsgID());
            // Removes only when the stored message has the same key, compared case-sensitively
            // here unlike the duplicate check in addStatusMessage; a message for the same ID with
            // another key is left in place.
            if (tmpMsg == null || !tmpMsg.getMsgKey().equals(statusMessage.getMsgKey())) {
                return;
            }
            trace(this, METHOD, statusMessage.toString());
            statusMessages.remove(statusMessage.getStatusMsgID());
        }
        // Status is recalculated and an info event thrown after every removal, whatever
        // setStatus() returns.
        setStatus();
        throwSessionInfoEvent();
    }
    
    /**
     * Get the status message for the specified key.
     *
     * @param sequenceName
     * @return
     */
    public StatusMessage getStatusMessage(String sequenceName) {
        // The sequence name is used as the status message ID.
        if (null == sequenceName) {
            return null;
        }
        
        StatusMessage statusMessage = null;
        synchronized (statusMessages) {
            statusMessage = statusMessages.get(sequenceName);
        }
        
        // Falls back to a generated openswap-disabled message. It is a new instance on each call
        // and is never stored.
        if (statusMessage == null) {
            statusMessage = getStatusMessageForOpenSwapDisabled(sequenceName);
        }
        
        return statusMessage;
    }
    
    private StatusMessage getStatusMessageForOpenSwapDisabled(String sequenceName) {
        
        OpenswapDisabledMessage message = null; // assume null statusMessage - only return a message if needed
        
        if (isOpenSwapManagedButDisabled()) {
            message = new OpenswapDisabledMessage();
        }
        
        return (StatusMessage) (Object) message;
    }
    
    public void updatePathWarningStatus() {
    	updatePathWarningStatus(false);
    }
    
    /**
     * Checks paths on the boxes that currently act as source for active Metro Mirror sequences.
     * queryHw false only checks for a single path; true refreshes the path configuration from
     * hardware.
     */
    public void updatePathWarningStatus(boolean queryHw) {
        String METHOD = "updatePathWarningStatus";
        
        // Any failure while collecting boxes ends the update with no box checked.
        try {
            DriverLocal driver;
            
            // A set, so each box is checked once even when many drivers share it.
            HashSet<String> sourceBoxes = new HashSet<String>();
            
            for (DriverLocal d : Repository.driver.findDriverLocalsBySession(sessionName)) {
                driver = d;
                
                if (driver.getCgInfo() instanceof ESSMMDriver) {
                    ESSMMDriver essmmdriver = (ESSMMDriver) driver.getCgInfo();
                    String seqName = essmmdriver.getSequenceName();
                    
                    // Only sequences that are participating, shadowing and in MM mode count.
                    // Direction true picks the source box, false the target box.
                    if( isSequenceParticipating(seqName) && isSequenceShadowing(seqName) && isRolePairInMMMode(seqName)){
                        boolean direction = getStateMgr(essmmdriver.getSessionName()).getSequenceInfo(essmmdriver.getSequenceName()).getSeqDirection();
                        if (direction)
                            sourceBoxes.add(essmmdriver.getSourceBox());
                        else
                            sourceBoxes.add(essmmdriver.getTargetBox());
                    }
                }
            }
            
            ESSMgrInterface hwProxy = (ESSMgrInterface) CSM.getEssHwMgr();
            // With no ESS hardware manager, nothing is checked.
            if (hwProxy != null) {
                for (String sourceBox : sourceBoxes.toArray(new String[sourceBoxes.size()])) {
                    // A failure on one box is logged and the remaining boxes are still checked.
                    try {
                    	if ( ! queryHw ) {
                    		hwProxy.checkForSinglePathCondition(sourceBox);
                    	} else {
                    		hwProxy.refreshPathConfiguration(sourceBox);
                    	}
                    } catch (CSMException e) {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
            
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
    }

    /**
     * Update path warning status for the given sequence and direction
     */
    public void updatePathWarningStatus(String sequenceName, boolean direction) {
        // There is no participating or shadowing filter here; the direction comes from the caller.
        String METHOD = "updatePathWarningStatus";
        
        try {
            DriverLocal driver;
            
            HashSet<String> sourceBoxes = new HashSet<String>();
            
            for (DriverLocal d : Repository.driver.findDriversBySequence(sequenceName, sessionName)) {
                driver = d;
                
                if (driver.getCgInfo() instanceof ESSMMDriver) {
                    ESSMMDriver essmmdriver = (ESSMMDriver) driver.getCgInfo();
                    
                    if (direction)
                        sourceBoxes.add(essmmdriver.getSourceBox());
                    else
                    	sourceBoxes.add(essmmdriver.getTargetBox());
 
                }
            }
            
            ESSMgrInterface hwProxy = (ESSMgrInterface) CSM.getEssHwMgr();
            if (hwProxy != null) {
                for (String sourceBox : sourceBoxes.toArray(new String[sourceBoxes.size()])) {
                    try {
                        hwProxy.checkForSinglePathCondition(sourceBox);
                    } catch (Throwable e) {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
    }

    private boolean isOpenSwapManagedButDisabled() {
        
        // Only the Prepared state can report swap as disabled.
        if (!"Prepared".equals(getState())) {
            // If session is in any state other than "Prepared", we cannot say swap is disabled
            return false;
        }
        
        Map<String, Options> options = getCopyRules().getOptions();
        
        OpenSwapOptions openswapOptions = (OpenSwapOptions) options.get("OPENSWAP");
        if (null == openswapOptions) {
            // If no openswap options, then openswap is never managed
            return false;
        }
        
        return openswapOptions.isOpenswapManaged() && openswapOptions.isOpenswapDisabled() ;
    }
    
    /**
     * Get specific information for the specified sequence
     *
     * @param sequenceName
     * @return
     */
    public SequenceInfo getSequenceInfo(String sequenceName) {
        if (null != sequenceName) {
            SequenceWrapper seqWrapper = sequences.get(sequenceName);
            if (null != seqWrapper) {
                return seqWrapper.getSequenceInfo();
            }
        }
        return null;
    }

    /**
     * Get the basecopytype of the given sequencename.
     *
     * @param sequenceName
     * @return
     */
    public String getSequenceBaseCopyType(String sequenceName) {
        if (null == sequenceName) {
            return null;
        }
        SequenceWrapper sw = sequences.get(sequenceName);
        if (sw != null) {
            return sequences.get(sequenceName).getBaseCopyType();
        } else {
            return null;
        }
    }

    /**
     * Check if sequence is in GC mode
     */
    public boolean isSequenceGCModeOnly(String sequenceName) {
        // A null name throws, since ConcurrentHashMap rejects null keys.
        SequenceWrapper seqW = sequences.get(sequenceName);
        if (seqW != null) {
            return sequences.get(sequenceName).isGCOnlyMode();
        } else {
            return false;
        }
    }
    
    /**
     * Check if sequence has GM leg suspended
     */
    public boolean isSequenceGMLegSuspended(String sequenceName) {
        // There is no null check, so sequenceName must name a known sequence.
        return sequences.get(sequenceName).isGMLegSuspended();
    }
    
    /**
     * Return true if the prevent-flash option is set.
     * 
     * @param sequenceName
     * @return
     */
    public boolean isSequencePreventFlash(String sequenceName) {
    	SequenceWrapper seqW = sequences.get(sequenceName);
        if (seqW != null) {
            return sequences.get(sequenceName).isPreventFlash();
        } else {
            return false;
        }
    }

    /**
     * Check whether the named sequence is participating
     *
     * @return
     */
    public boolean isSequenceParticipating(String sequenceName) {
        // Builds the participating list on each call and searches it linearly.
        ArrayList<String> partSeq = getParticipatingSequences();
        return partSeq.contains(sequenceName);
    }

    
    /**
     * Build a session overview object for this session.
     */
    public SessionOverview getSessionOverview() {
        return infoBuilder.buildSessionOverview();
    }

    /**
     * Picks the swap engine for a sequence in this order: OPENSWAP, XIV HyperSwap, z/OS HyperSwap,
     * hardened freeze, then not applicable. A cached engine of the chosen type is reused;
     * otherwise it is replaced.
     */
    public SwapEngine getSwapEngine(String sequenceName) {
        
        SwapEngine se = swapEngines.get(sequenceName);
        
        CopyRules cr = getCopyRules();
        // This fallback engine is returned but not cached, so the next call builds another.
        if (cr == null) {
            RMLog.log.exit(this, "getSwapEngine", "ERROR: CopyRules is NULL");
            return new NonApplicableSequenceEngine(sessionName, sequenceName);
        }
        
        Sequence seq = cr.getSequence(sequenceName);
        if (seq == null) {
            RMLog.log.exit(this, "getSwapEngine", "ERROR: Sequence not found: " + sequenceName);
            return new NonApplicableSequenceEngine(sessionName, sequenceName);
        }
        
        Hashtable<String, Options> sessOptions = cr.getOptions();
        
        if (seq.isHyperswapable()) {
            
            Options option = sessOptions.get("OPENSWAP");
            
            if (option != null) {
                OpenSwapOptions openoption = (OpenSwapOptions) (Object) option;
                if (openoption.isSet()) {
                    if ((se != null) && (se instanceof OpenSwapSequenceEngine))
                        return se;
                    else {
                        OpenSwapSequenceEngine osse = new OpenSwapSequenceEngine(sessionName, sequenceName);
                        // The new engine is stored in the map before the old one is shut down and
                        // before the new one is initialized.
                        swapEngines.put(sequenceName, (SwapEngine) osse);
                        if (se != null)
                            se.shutdown();
                        osse.initialize();
                        return osse;
                    }
                }
            }
            
            option = sessOptions.get("XIVHYPERSWAP");
            
            // The session-wide option is tried first, then a per-sequence key formed by appending
            // the sequence name, so a sequence named S1 is looked up as XIVHYPERSWAPS1.
            if ((option == null) ) {
                option = sessOptions.get("XIVHYPERSWAP" + sequenceName);
            }
            
            // The mere presence of the option selects the XIV engine; isSet() is not consulted
            // here, unlike for OPENSWAP.
            if ((option != null) ) {
                XIVHyperSwapOptions xivswapoption = (XIVHyperSwapOptions) (Object) option;

                if ((se != null) && (se instanceof XIVHyperswapSequenceEngine)) {
                    return se;
                }
                else {
                    XIVHyperswapSequenceEngine osse = new XIVHyperswapSequenceEngine(sessionName, sequenceName);
                    swapEngines.put(sequenceName, (SwapEngine) osse);
                    if (se != null)
                        se.shutdown();
                    osse.initialize();
                    return osse;
                }
            }
            
            option = sessOptions.get("HYPERSWAP");
            
            if ((option == null) ) {
                option = sessOptions.get("HYPERSWAP" + sequenceName);
            }
            
            // True for MMHyperswapRules sessions even when no HYPERSWAP option exists.
            boolean isZOSHyperSwap = isZOSHyperSwap(option);
            
            // Without a z/OS HyperSwap manager this falls through to the hardened freeze check.
            if ((isZOSHyperSwap && (CSM.getZoshm() != null))) {
                
                if ((se != null) && (se instanceof HyperswapSequenceEngine)) {
                    return se;
                }
                else {
                    HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
                    swapEngines.put(sequenceName, (SwapEngine) hse);
                    if (se != null)
                        se.shutdown();
                    hse.initialize();
                    return hse;
                }
            }
        }
        
        // Also reached by sequences that are not hyperswappable or matched no swap option above. A
        // set hardened freeze option gives a HyperSwap engine only while the session's sysplex
        // connection is to z/OS.
        if (CSM.getZoshm() != null) {
            
            ZOSHardenedFreezeOption hfOpt = CSM.getZoshm().getHardenedFreezeOptions(this, sequenceName);
            
            if (  hfOpt != null && hfOpt.isSet()) {
                IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(getSessionName(), this, sequenceName);
                boolean isZOS = ZOSUtility.isConnectedTozOS(zConn);
                
                if (isZOS) {
                    if ((se != null) && (se instanceof HyperswapSequenceEngine))
                        return se;
                    else {
                        HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
                        swapEngines.put(sequenceName, (SwapEngine) hse);
                        if (se != null)
                            se.shutdown();
                        hse.initialize();
                        return hse;
                    }
                }
            }
        }
        
        // Unlike the other branches, a replaced engine is not shut down here and the new one is
        // not initialized.
        if ((se != null) && (se instanceof NonApplicableSequenceEngine))
            return se;
        else {
            NonApplicableSequenceEngine nase = new NonApplicableSequenceEngine(sessionName, sequenceName);
            swapEngines.put(sequenceName, nase);
            return nase;
        }
    }
    
    /**
     * True when the copy rules are MMHyperswapRules, or when the given option is set. The option
     * must be a HyperswapOptions.
     */
    public boolean isZOSHyperSwap(Options option) {
        boolean basicHS = (Object) getCopyRules() instanceof MMHyperswapRules;
        
        boolean zosHS = false;
        
        if (option != null) {
            HyperswapOptions hyperoption = (HyperswapOptions) option;
            zosHS = hyperoption.isSet();
        }
        
        return zosHS || basicHS;
    }

	
	public boolean isZOSHyperSwapSet(String sequenceName) {
		HyperswapOptions option;
		option = (HyperswapOptions) getCopyRules().getOptions().get("HYPERSWAP");
		// If there is no session-wide HYPERSWAP option, fall back to a per-sequence key formed by
		// plain concatenation, e.g. sequence "H1-H2" gives "HYPERSWAPH1-H2".
		if(option == null )
			option = (HyperswapOptions) this.copyRules.getOptions().get("HYPERSWAP" + sequenceName);
		return isZOSHyperSwap(option);
	}
	
	public boolean isZOSHardenedFreezeSet(String sequenceName) {
		CopyRules cr = getCopyRules();
		// Each missing link (copy rules, options table, manager, option) answers false rather than
		// throwing.
		if(cr == null)
			return false;
		Hashtable<String, Options> table = cr.getOptions();
		if(table == null)
			return false;
		ZOSHyperswapManager zoshm = CSM.getZoshm();
		if(zoshm == null)
			return false;
		ZOSHardenedFreezeOption zosHFOpt = zoshm.getHardenedFreezeOptions(this, sequenceName);
		if(zosHFOpt == null)
			return false;
		else
			return zosHFOpt.isSet();
	}
	
	public Collection<SwapEngine> getAllSwapEngines(){
		ArrayList<SwapEngine> swapEngines = new ArrayList<SwapEngine>();
		CopyRules rules = getCopyRules();
		// A sequence adds its engine if it is hyperswapable or, failing that, a hardened-freeze
		// sequence. Because of the else-if, it adds at most one engine per sequence.
		for (Sequence sequence : rules.getSequences().values()) {
			if (sequence.isHyperswapable()) {
				SwapEngine engine = getSwapEngine(sequence.getName());
				swapEngines.add(engine);
			} else if (isZOSHFSequence(sequence)) {
				SwapEngine engine = getSwapEngine(sequence.getName());
				swapEngines.add(engine);
			}
		}
		return swapEngines;
	}
	
	/**
	 * Ascertain if the given sequence is a Z/OS Hardened Freeze sequence
	 * 
	 * @param sequence
	 * @return true, if the sequence is a hardened freeze sequence; false, otherwise
	 */
	private boolean isZOSHFSequence(Sequence sequence) {
		// Only sequences of internal type MM qualify, and only when the session-wide "Hardened
		// Freeze" option is present and set.
		if(!"MM".equals(sequence.getInternalSeqType())){
			return false;
		}
		ZOSHardenedFreezeOption option = (ZOSHardenedFreezeOption) getCopyRules().getOptions().get("Hardened Freeze");
		if(option == null || !option.isSet()) {
			return false;
		}
		
		return true;
	}
	
	public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
		String sessionName = getSessionName();
		// This manager always answers snap group commands with the error IWNR1318E, naming the
		// command, session and copy rules.
		RMCmdResult result =  new RMCmdResult(
				"IWNR1318E", 
				new String[] { context.getCommand(), sessionName, getCopyRules().getName() });
				
		result.setSession(sessionName);
		return result;
	}
	public SnapshotInfo getSnapshotInfo(String groupName) {
		// Always reports an invalid session type, whatever the group name.
		return SnapshotInfo.invalidSessionType(getSessionName(), getCopyRules()).build();
	}
	
	/**
	 * Run the given hyperswap action.
	 * 
	 * @param action
	 * @param cmdDate the date the command was received
	 */
	public CmdResult runHyperswapAction(HyperswapAction action, Date cmdDate) {
		
		String METHOD = "runHyperswapAction";
		RMLog.log.entry(this, METHOD);
		
		// The result stays null for LOAD_ASYNC, unknown actions, TA removal outside Target
		// Available, and a suspend with no configuration loaded.
		CmdResult result = null;
		// The engine is looked up before dispatch, even for actions that never use it.
		SwapEngine engine = getSwapEngine(action.getSequenceName());
		StatusMessage statusMessage = StatusMessageFactory.getHyperswapStatusMessge(action, getSessionName());
		try {
			if(statusMessage != null ) {
				// The status message is shown only while the action runs. The finally block
				// removes it even when the engine throws.
				addStatusMessage(statusMessage);
			}
			RMLog.log.trace(this, METHOD, " ********************  Running Hyperswap Action " + action.getName() + "  ************************");
			
			if (action.getName().equals("Remove TA Inconsistent Pairs")){
                if (getState().equals("Target Available")){
                	result = removeTargetAvailableInconsistentPairs(action.getSequenceName());
                }
                else {
                		RMLog.log.info(this, METHOD, "Session state is not Target Available.");
                }
            } 
			else if (action.getName().equals("hyperswap")) {
				
				result = engine.swap(cmdDate);
			} 
			else if (action.getName().equals("Purge Action")) {
				result = engine.purge();
			}
			else if (action.getName().equals("CRITICAL_PURGE")) {
				result = engine.criticalPurge(action.isForce());
			}
			else if (action.getName().equals("LOAD_TEST")) {
				result = engine.loadTest();
			}
			else if (action.getName().equals("LOAD_ASYNC")) {
				engine.asyncLoadOnStart();
			}
			else if (action.getName().equals("LOAD")) {
				result = engine.loadOnStart(action.isForce());
			} 
			else if (action.getName().equals("RELOAD")) {
				result = engine.reload(action.isForce());
			}
			else if (action.getName().equals("SUSPEND")) {
				// A suspend is sent through the engine only after some configuration has been
				// loaded for the sequence. Otherwise it is only logged.
				if(hasAnyConfigBeenLoaded(action.getSequenceName())) {
					result = engine.suspend(cmdDate);
				} else {
					Log.warning(this, METHOD, "No configuration has been loaded...do not issue suspend through the HS manager");
				}
			} else {
				RMLog.log.warning(this, METHOD, "UNKNOWN HYPERSWAP ACTION: " + action.getName());
			}
		} finally {
			RMLog.log.trace(this, METHOD, " ********************  Done Running Hyperswap Action " + action.getName() + "  ************************");
			if(statusMessage != null) {
				removeStatusMessage(statusMessage);
			}
		}
		RMLog.log.exit(this, METHOD);
		return result;
	}
	
	/**
	 * Remove the copy sets of all inconsistent pairs in the Target Available state
	 */
	protected RMCmdResult removeTargetAvailableInconsistentPairs(String sequenceName) {
		
		// Uses the sessionName field, not a parameter. Only pairs of this sequence in Target
		// Available whose consistency flag is false are removed.
		Collection<PairLocal> targetAvailablePairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Target Available");
		Collection<PairLocal> targetAvailableInconsistentPairs = new ArrayList<PairLocal>();
		
		for(PairLocal pair: targetAvailablePairs) {
			if(!pair.getIsConsistent()) {
				targetAvailableInconsistentPairs.add(pair);
			}
		}
		
		// With nothing to remove, null is returned and destroyCopyset is not called.
		if(targetAvailableInconsistentPairs.isEmpty()) {
			exit(this, "removeTargetAvailableInconsistentPairs", "No pairs to remove.");
			return null;
		}
		
		// Add the CSID to the list of copy sets that need to be removed.
		Collection<String> copySetsToRemove = new ArrayList<String>();
		for(PairLocal pair : targetAvailableInconsistentPairs) {
			copySetsToRemove.add(pair.getCopysetID());
		}
		
		SessionMgr mgr = getSessionMgr();
		
		return mgr.destroyCopyset(sessionName, copySetsToRemove.toArray(new String[0]), true, false, null);
	}

	public boolean isExceptionFound() {
		return getSessionData().isErrorFound();
	}

	public boolean isRecoverable() {
		return getSessionData().isRecoverable();
	}

	public boolean isShadowing() {
		return getSessionData().isShadowing();
	}
	
	protected ChangeRecordingSessionData getSessionData() {
		return this.sessionData;
	}
	
	/**
	 * Get the current visible SequenceInfo objects
	 */
	public SequenceInfo[] getSequences(){
		ArrayList<SequenceInfo> visibleSeqs = new ArrayList<SequenceInfo>();
		for(SequenceWrapper seqWrapper : this.sequences.values()){
			SequenceInfo seq = seqWrapper.getSequenceInfo();
			// Only sequences with visibility 0 are returned. Every wrapped sequence name must
			// resolve in the copy rules.
			if (this.getCopyRules().getSequence(seq.getSequenceName()).getVisibility() == 0){
				visibleSeqs.add(seq);
			}
		}
		return visibleSeqs.toArray(new SequenceInfo[0]);
	}
	
	/**
	 * The state, production role, event name and sequence name at the time an event was processed
	 */
	private static class LastProcessedEvent{
		private String stateWhenProcessed = NONE;
		private String productionRoleWhenProcessed = NONE;
		private String eventNameWhenProcessed = NONE;
		private String sequenceNameWhenProcessed = NONE;

		public static final String NONE = "none";
		LastProcessedEvent(){
			RMLog.log.entry(this, "LastProcessedEvent()", "clear last processed event");
		}
		/**
		 * Constructor
		 */
		LastProcessedEvent(String stateWhenProcessed, String productionRoleWhenProcessed, String eventNameWhenProcessed, String sequenceNameWhenProcessed){
			setStateWhenProcessed(stateWhenProcessed);
			setProductionRoleWhenProcessed(productionRoleWhenProcessed);
			setEventNameWhenProcessed(eventNameWhenProcessed);
			setSequenceNameWhenProcessed(sequenceNameWhenProcessed);
		}
		private void setStateWhenProcessed(String stateWhenProcessed) {
			// Null is stored as NONE so that equals, hashCode and toString never see a null field.
			if(stateWhenProcessed != null){
				this.stateWhenProcessed = stateWhenProcessed;
			} else {
				this.stateWhenProcessed = NONE;
			}
		}
		private void setProductionRoleWhenProcessed(String productionRoleWhenProcessed) {
			if(productionRoleWhenProcessed != null){
				this.productionRoleWhenProcessed = productionRoleWhenProcessed;
			} else {
				this.productionRoleWhenProcessed = NONE;
			}
		}
		private void setEventNameWhenProcessed(String eventNameWhenProcessed) {
			if(eventNameWhenProcessed != null){
				this.eventNameWhenProcessed = eventNameWhenProcessed;
			} else {
				this.eventNameWhenProcessed = NONE;
			}
		}
		private void setSequenceNameWhenProcessed(String sequenceNameWhenProcessed) {
			if(sequenceNameWhenProcessed != null){
				this.sequenceNameWhenProcessed = sequenceNameWhenProcessed;
			} else {
				this.sequenceNameWhenProcessed = NONE;
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("stateWhenProcessed: ").append(stateWhenProcessed);
			sb.append(" productionRoleWhenProcessed: ").append(productionRoleWhenProcessed);
			sb.append(" eventNameWhenProcessed: ").append(eventNameWhenProcessed);
			sb.append(" sequenceNameWhenProcessed: ").append(sequenceNameWhenProcessed);
			return sb.toString();
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode(){
			final int prime = 31;
			// The setters replace null with NONE, so all four fields are non-null here and in
			// isSameAs. This hash uses the same four fields that equals compares.
			return (stateWhenProcessed.hashCode() * prime + productionRoleWhenProcessed.hashCode() * prime)
					* eventNameWhenProcessed.hashCode() * prime + sequenceNameWhenProcessed.hashCode();
		}
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj){
			if (this == obj) {
				return true;
			}
			if (obj instanceof LastProcessedEvent == false){
				return false;
			}
			// Two events are equal only when state, production role, event name and sequence name
			// all match.
			LastProcessedEvent lpe = (LastProcessedEvent)obj;
			return isSameAs(lpe);
		}
		
		/**
		 * Ascertain if the event is the same as the last processed event.
		 */
		private boolean isSameAs(LastProcessedEvent lpe) {
			String METHOD = "isSameAs";
			RMLog.log.trace(this, METHOD, "New event: " + lpe.toString());
			RMLog.log.trace(this, METHOD, "Last event: " + this.toString());
			try {
				if (!lpe.stateWhenProcessed.equals(this.stateWhenProcessed)){
					return false;
				}
				if (!lpe.productionRoleWhenProcessed.equals(this.productionRoleWhenProcessed)){
					return false;
				}
				if (!lpe.eventNameWhenProcessed.equals(this.eventNameWhenProcessed)){
					return false;
				}
				if (!lpe.sequenceNameWhenProcessed.equals(this.sequenceNameWhenProcessed)){
					return false;
				}
				return true;
			} catch (Exception e) {
				RMLog.log.exception(this, METHOD, e);
				return false;
			}
		}
	}

	/**
	 * Run the event after the time delay
	 *
	 */
	private class EventHandler implements Work {
		DriverLocal driver;
		PairLocal pair;
		StateChangeEvent driverEvent;
		SchedulerService scheduler = null;
		boolean unexpectedSuspendEvent = false;
		
		/**
		 * @param pair
		 * @param driver
		 * @param driverEvent
		 * @param haveSessionLock does this EventHandler hold the session lock?
		 */
		EventHandler(PairLocal pair, DriverLocal driver, StateChangeEvent driverEvent, boolean haveSessionLock){
			final String METHOD = "EventHandler(contructor";
			RMLog.log.entry("EventHandler", METHOD);
			
			this.driver = driver;
			this.pair = pair;
			this.driverEvent = driverEvent;
			RMLog.log.exit("EventHandler", "EventHandler(contructor)");
		}
		
		public void start (){
			int delay = this.driverEvent.getDelayTime();
			// A delay of zero runs the event at once on the shared pool. Any other value goes
			// through the scheduler.
			if ( delay == 0){
				// No delay so just run it
				eventThreadPool.addWork(this);
			} else {
				// the scheduler service is used for delayed processing
				if (this.scheduler==null){
					this.scheduler = SchedulerService.getScheduler("CSMSRV");
				}
				
				// Create execution date
				Date startTime = new Date(System.currentTimeMillis() + ((long)delay*1000));
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())){
					// Only one unexpected-suspend event may be pending per session at a time.
					// While the slot is taken, later unexpected-suspend events are dropped here
					// and never scheduled, not queued behind it.
					if (unexpectedSuspendWorkThrd == null){
						// only accept one unexpected suspend process at a time. 
						unexpectedSuspendWorkThrd = this;
						this.scheduler.schedule(unexpectedSuspendWorkThrd, startTime, true);
						unexpectedSuspendEvent = true;
					}
				}else{
					this.scheduler.schedule(this, startTime, true);
				}
			}
		}
		
		public void work(){
			final String METHOD = "run";
			RMLog.log.entry("EventHandler", METHOD);
			try{
				if (unexpectedSuspendEvent){
					// The slot is freed before processEvent runs, so a new unexpected suspend can
					// be scheduled while this one is still being processed, and the slot stays
					// free even if processing throws.
					unexpectedSuspendWorkThrd = null;
					unexpectedSuspendEvent = false;
				}
				processEvent(this.pair, this.driver, this.driverEvent, false);
			} catch (SessionLockExistsException e){
				RMLog.log.exception(this, "exception", e);
			}
			RMLog.log.exit("EventHandler", "run");
		}
	}
	
	//===========================================================================
	// Server startup statechecks...
	//===========================================================================
	
	/**
	 * this provides a delayed startup of statechecks when the server starts
	 * on return from the asynchronous startup statecheck thread.
	 */
	private class StartupHandler implements Work {
		String sessionName;
		
		StartupHandler(String sessionName){
			entry(this, "StartupHandler(contructor)");
			
			this.sessionName = sessionName;
			// Constructing a StartupHandler queues it right away. There is no separate start call.
			eventThreadPool.addWork(this);
			
			exit(this, "StartupHandler(contructor)");
		}
		
		private void delayStartupStatechecks(){
			try {	
				/**
				 * If there is a delay interval in seconds set for the statechecks on startup, then wait ...
				 */
				int secondsToDelay = CSMConfiguration.get("csm.server.startup.statechecks.DelayInSeconds", 0);
				RMLog.log.debug(this, "delayStartupStatechecks", "secondsToDelay = "+secondsToDelay);
				// The default is 0, and zero or negative means no wait. The value is widened to
				// long before multiplying by 1000.
				if(secondsToDelay <= 0) 
					return;
				
				RMLog.log.info(this, "delayStartupStatechecks", "Waiting "+secondsToDelay+" seconds to do statechecks...");
				Thread.sleep((long) secondsToDelay * 1000);
			
			}catch(Throwable t){
				RMLog.log.exception(this,"delayStartupStatechecks",t);
			}
		}
		
		public void work(){
			final String METHOD = "work";
			entry(this, METHOD);
			
			try{
				// get the current session state
				updateStateMgrInformation(true, true);
				
				delayStartupStatechecks();
				
				Collection<DriverLocal> driverCollection = Repository.driver.findDriverLocalsBySession(this.sessionName);
				// With no drivers, the state checks and startup thread actions are skipped. The
				// openswap statecheck, progress monitors and path warning update after the try
				// still run.
				if(driverCollection.size() > 0) {
					Iterator<DriverLocal> drivers = driverCollection.iterator();
					RunDriverStateCheck[] stateChecks = new RunDriverStateCheck[driverCollection.size()];
					int x = 0;
					while (drivers.hasNext()) {
						DriverLocal driver = drivers.next();
						// start the driver state check..
						stateChecks[x] = new RunDriverStateCheck(driver);
						x++;
					}
					/**
					 * When we get here, all driver state checks have started. Wait now for them all to complete...
					 */
					trace(this, METHOD, "==RunDriverStateCheck== waiting for the startup statechecks to complete for session "+getSessionName());
					for(RunDriverStateCheck stateCheckThread : stateChecks) {
						try {
							// A failure while waiting on one check is logged, and the remaining
							// checks are still waited on.
							stateCheckThread.waitForComplete();
						} catch(Exception ie) {
							Log.exception(this,METHOD, ie);
						}
					}
					trace(this, METHOD, "==RunDriverStateCheck== all startup state checks have completed for session "+getSessionName());
					
					// get the current session state
					updateStateMgrInformation(true, false);
					
					// after issuing all of the state checks, we must look for any thread actions that need to be kicked off. The ones that need to be kicked off gcmodeonly...etc
					State currState = getCopyRules().getState(getState(), getProductionRole()); // get the current state for this session...
					if ( currState != null ){
						// check for thread actions to run on "startup" of the server
						for (ThreadAction action : currState.getThreadActionsForServerStartup()){
							UserCommand.CmdConditional[] conditions = action.getConditions();
							boolean createThread = true;
							// Only the four GC-only-mode conditions can change createThread. A
							// listed sequence in GC-only mode suppresses the thread.
							for ( UserCommand.CmdConditional condition : conditions ){
								Log.debug(this, "work", "checking conditions: "+condition);
								switch(condition){
								case H1J3_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H1-J3");
									break;
								case H2J3_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H2-J3");
									break;
								case H3J1_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H3-J1");
									break;
								case H4J1_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H4-J1");
									break;
								default:
									// nothing
								} 
							}
							
							if (createThread){
								trace(this, "work", "Found a Thread Action that needs to be run based off the session state");
								ProcessorHelper.runThreadAction(this.sessionName, action);
							}
						}
					}
				}
			} catch (Throwable e) {
				Log.exception(this, "exception doing statechecks on startup", e);
			}
			// This runs outside the try, so it happens even when the startup statechecks threw.
			StateMgr stateMgr = getStateMgr(this.sessionName);
			if (stateMgr != null) {
				OpenswapHelper.getInstance().runStateCheck(stateMgr);
			}
			
			startupProgressMonitors();
			
			//set sequence status when rm server started
			updatePathWarningStatus();
			
			exit(this, METHOD);
		}
	}
	
	/**
	 * This is the server startup driver statecheck thread. We need to wait until all of the driver statechecks 
	 * have completed at startup before we can start the session state checks.   
	 */
	private class RunDriverStateCheck extends WorkerThread implements Work {
		DriverLocal driver = null;
		AtomicBoolean started = new AtomicBoolean(false);
		
		/**
		 * Constructor
		 */
		RunDriverStateCheck(DriverLocal driver){
			final String METHOD = "<init>";
			entry(this, METHOD, StateMgr.this.sessionName);
			this.driver = driver;
			// Driver state checks go to the CSMSRT pool, not the CSMSRV pool that runs
			// StartupHandler, which blocks below until they finish.
			ThreadService.getThreadService("CSMSRT", RMLog.log).addWork(this);
			exit(this, METHOD, StateMgr.this.sessionName);
		}
		
		/**
		 *  Perform the driver statecheck... 
		 */
		public void performWork(){
			final String METHOD = "performWork";
			// compareAndSet makes the driver state check run at most once, even if performWork is
			// invoked again.
			if(started.compareAndSet(false, true)) runStateCheck();
		}
		private void runStateCheck() {
			final String METHOD = "runStateCheck";
			try {
				// get the DriverControl Object
				DriverControl dc = driver.getCgInfo();
				// send the stateCheck to the driver
				dc.stateCheck();
			} catch(Exception e1) {
				Log.exception(this, METHOD, e1);
			}
		}
		
	}

	public void changeSessionStateAndProductionRole(String state, String prodRole, String operationOrEventName) {
		RMLog.log.entry(this, "changeSessionStateAndProductionRole()", state);
		// The production role is changed before the session state.
		changeProductionRole(prodRole, operationOrEventName);
		changeSessionState(state, false, operationOrEventName);
		RMLog.log.exit(this, "changeSessionStateAndProductionRole()");
	}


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
                boolean isHSSet = isZOSHyperSwapSet(event.getSequenceName()) || getSwapEngine(sequenceName) instanceof OpenSwapSequenceEngine;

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
                    boolean seqIsHF = sw.getIOSLoadState().isHardenFreezeType();
                    isHF |= seqIsHF;
                    if (seqIsHF) {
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

    /**
     * This method will set the specified sequence to 'not loaded' (or turned off) for this session
     */
    public void setIOSStateToNotLoaded(String sequenceName) {

        // The sequence must already be in the map, since get returns null for an unknown name.
        synchronized(this.sequences) {
            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState state = info.getIOSLoadState();
            // The state stays within its family. A hyperswap state becomes HS_Not_Loaded, a
            // hardened freeze state becomes HF_Not_Loaded, and anything else becomes TurnedOff.
            if (state.isHyperSwapType()) {
                info.setIOSState(SequenceInfo.IOSLoadState.HS_Not_Loaded);
            } else if (state.isHardenFreezeType()) {
                info.setIOSState(SequenceInfo.IOSLoadState.HF_Not_Loaded);
            } else {
                info.setIOSState(SequenceInfo.IOSLoadState.TurnedOff);
            }
        }
    }

    public boolean isIOSStateOffOrNotLoaded(String sequenceName) {
        synchronized(this.sequences) {
            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState state = info.getIOSLoadState();
            boolean offOrNotLoaded = state.isOffOrNotLoaded();

            return offOrNotLoaded;
        }
    }

    /**
     * This method attempts to collapse the hyperswap and hardened freeze states into one state.
     *
     * @return one of "off", "hs loaded", "hs and hf loaded", "hs loaded hf not loaded", "hs disabled",
     *         "hs disabled hf loaded", "hs disabled hf not loaded", "hs not loaded", "hs not loaded hf loaded",
     *         "hs not loaded hf not loaded", "hf loaded" or "hf not loaded"
     */
    public String getSessionIOSStatus() {
        final String METHOD = "getSessionIOSStatus";
        entry(this,METHOD,getSessionName());

        String status = "off";

        boolean allSequencesTurnedOff = true;
        boolean hyperSwapLoaded = false;
        boolean hyperSwapNotLoaded = false;
        boolean hardenedFreezeLoaded = false;
        boolean hardenedFreezeNotLoaded = false;
        boolean hyperSwapDisabled = false;

        if (isNewHyperSwapRules()) {
            synchronized(sequences) {
                for (SequenceWrapper seq : sequences.values()) {
                    trace(this,METHOD,"seq: " + seq.getSequenceName() + " loadState: " + seq.getIOSLoadState());
                    SequenceInfo.IOSLoadState loadState = seq.getIOSLoadState();
                    if (!loadState.isTurnedOff()) {
                        allSequencesTurnedOff = false;
                        // Each sequence sets exactly one flag. HS_Disabled is tested before
                        // isHyperSwapLoaded so a disabled sequence is never counted as loaded.
                        if (loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
                            hyperSwapDisabled = true;
                        } else if (loadState.isHyperSwapLoaded()) {
                            hyperSwapLoaded = true;
                        } else if (loadState.isHardenedFreezeLoaded()) {
                            hardenedFreezeLoaded = true;
                        } else if (loadState == SequenceInfo.IOSLoadState.HS_Not_Loaded ||
                                loadState == SequenceInfo.IOSLoadState.HS_Load_Issued) {
                            hyperSwapNotLoaded = true;
                        } else if (loadState == SequenceInfo.IOSLoadState.HF_Not_Loaded ||
                                loadState == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                            hardenedFreezeNotLoaded = true;
                        }
                    }
                }
            }
        } else if ((this.getSessionData() != null && getProductionRole().indexOf("[hscmdavail]") != -1)
		|| (getProductionRole().indexOf("[hscapable]") != -1)) {

            allSequencesTurnedOff = false;
            hyperSwapLoaded = true;
        } else if (this.getCopyRules() instanceof MMHyperswapRules) {
	
            allSequencesTurnedOff = false;
            String pRoleWithMode = getProductionRole();
            // Hyperswap counts as loaded only when the state is Preparing or Prepared and the role
            // is exactly "H1*B" or "H2*B". Otherwise it is reported disabled if the MMHYPER option
            // turns it off. If that option is absent, no flag is set and the status stays "off"
            // even though allSequencesTurnedOff is false.
            if (!("Preparing".equals(this.getState()) || "Prepared".equals(this.getState()))
                    || !("H1*B".equals(pRoleWithMode) || "H2*B".equals(pRoleWithMode))){
                Options option = this.getCopyRules().getOptions().get("MMHYPER");
                if (option != null) {
                    MMHyperswapOptions mmHSoption = (MMHyperswapOptions) option;
                    if (!mmHSoption.isHyperswapEnabled())
                        hyperSwapDisabled = true;
                }
            } else {
                hyperSwapLoaded = true;
            }
        } else {
            boolean hyperswapSet = false;
            for (Options option : this.getCopyRules().getOptions().values()) {
                if (option != null) {
                    if ( option instanceof MMHyperswapOptions) {
                        MMHyperswapOptions mmHSOptions = (MMHyperswapOptions) option;
                        if (!mmHSOptions.isHyperswapEnabled())
                            hyperSwapDisabled = true;
                    } else if (option instanceof HyperswapOptions) {
                        HyperswapOptions hsOption = (HyperswapOptions) option;
                        if (hsOption.isSet()) {
                            hyperswapSet = true;
                            allSequencesTurnedOff = false;
                            hyperSwapNotLoaded = true;
                        }
                    } else if (option instanceof ZOSHardenedFreezeOption) {
                        ZOSHardenedFreezeOption hfOption = (ZOSHardenedFreezeOption) option;

                        if (hfOption.isSet()) {
                            allSequencesTurnedOff = false;
                            // This reads the field, not the local of the same name declared above.
                            // The local only collects the result for the status string.
                            if (this.hardenedFreezeLoaded) {
                                hardenedFreezeLoaded = true;
                            } else {
                                hardenedFreezeNotLoaded = true;
                            }
                        }
                    }
                }
            }
            if (!hyperswapSet) {
                /* hyperswap is only reported as disabled when a hyperswap option is set */
                hyperSwapDisabled = false;
            }
        }

        // Priority when flags conflict: all off, then hyperswap loaded, then disabled, then not
        // loaded, then hardened freeze alone. Within each group, hf loaded wins over hf not
        // loaded.
        if (allSequencesTurnedOff) {
            status = "off";
        } else if (hyperSwapLoaded) {
            if (hardenedFreezeLoaded) {
                status = "hs and hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs loaded hf not loaded";
            } else {
                status = "hs loaded";
            }
        } else if (hyperSwapDisabled) {
            if (hardenedFreezeLoaded) {
                status = "hs disabled hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs disabled hf not loaded";
            } else {
                status = "hs disabled";
            }
        } else if (hyperSwapNotLoaded) {
            if (hardenedFreezeLoaded) {
                status = "hs not loaded hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs not loaded hf not loaded";
            } else {
                status = "hs not loaded";
            }
        } else {
            if (hardenedFreezeLoaded) {
                status = "hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hf not loaded";
            }
        }
        exit(this,METHOD,status);
        return status;
    }

    public void updateSequenceCopyType(String sequenceName,  String copyType) {
        synchronized(this.sequences) {
            SequenceWrapper wrapper = this.sequences.get(sequenceName);
            wrapper.updateBaseCopyType(copyType);
        }
    }
    /**
     * Update the replication type for a sequence from the given command flags
     * @param sequenceName
     * @param flags
     */
    public void updateSequenceCopyType(String sequenceName, CmdFlags flags) {
        synchronized(this.sequences) {
            SequenceWrapper wrapper = this.sequences.get(sequenceName);
            wrapper.updateBaseCopyType(flags,this.getProductionRole());
        }
    }

    /**
     * The check and the set happen under the sequences lock, so no other synchronized method can
     * change the state in between. With no expected values the result is always false.
     */
    public boolean compareAndSetIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState value,
                                                    SequenceInfo.IOSLoadState ... expected) {

        synchronized(this.sequences) {

            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState current = info.getIOSLoadState();

            for (SequenceInfo.IOSLoadState ils : expected) {
                if (ils == current) {
                    info.setIOSState(value);
                    return true;
                }
            }
        }

        return false;
    }
	
	protected ArrayList<StateMgr> getLockOnAllLoadedSessions(String sessionName, String sequenceName) throws SessionLockExistsException {

        final String METHOD = "getLockOnAllLoadedSessions";
        entry(this,METHOD,"sessionName: " + sessionName + " sequenceName: " + sequenceName);

        ArrayList<SequenceInfo> seqsToProcess = ZOSHyperswapManager.getInstance().findAllLoadedSequences(sessionName, sequenceName);

        ArrayList<StateMgr> smsLocked = new ArrayList<>();
        boolean gotAllLocks = false;
        try {
            for (SequenceInfo seqToProcess : seqsToProcess) {
                StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName());
                if (sm != null) {
                    // tryLock never waits. One busy session makes the whole set fail with
                    // SessionLockExistsException, and locks already taken are released in the
                    // finally block.
                    boolean gotLock = sm.getSessionLock().tryLock();
                    if (!gotLock) {
                        throw new SessionLockExistsException();
                    }
                    smsLocked.add(sm);
                }
            }
            gotAllLocks = true;
        } finally {
            if (!gotAllLocks) {
                for (StateMgr sm : smsLocked) {
                    try {
                        sm.getSessionLock().unlockSession();
                    } catch (Exception e) {
                        Log.exception(this,METHOD,e);
                    }
                }
            }
        }

        return smsLocked;
    }
	
    //SYNCH NOTE: part of event processing
	//event that is picked by Driver from Hardware
	protected ProcessEventResult processEvent(PairLocal pair, DriverLocal driverLocal, StateChangeEvent driverEvent, boolean failIfLockAlreadyExists)  throws SessionLockExistsException {
		final String METHOD="processEvent";
		
		entry(this,METHOD,"event: " + "****[" + driverEvent.getEventName() + "]**** sequence: " + driverEvent.getSequenceName() + " session: " + this.sessionName + " (" + driverEvent + ")");
		boolean notify = false;
		boolean runOperationCalled = false;
		boolean autorestartevent = false;
		
		//FRR complete events are not matched against the copy rules
		if (!(driverEvent instanceof FRRCompleteEvent)) {
				//this is a regular event
				String sequenceName = getSequenceNameFromEvent(driverEvent);
				
				trace(this,METHOD,"this was a regular event: " + driverEvent.getEventName() + " production Role is " + this.getProductionRole() + ", sequenceName = " + sequenceName);
				
				// The auto-restart volume check applies only to SVC MM drivers. If their online
				// status cannot be determined, restart goes ahead.
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
					if (driverLocal != null) {
						if (driverLocal.getCgInfo() instanceof SVCMMDriver) {
							autorestartevent = true;

							SVCMMDriver control = (SVCMMDriver)driverLocal.getCgInfo();
							trace(this,METHOD,"invoke allVolumesOnline on driver");
							try {
								Boolean volsOnline = control.allVolumesOnline();
								// Unboxing a null Boolean throws, and the catch below treats that
								// like any other failure, so auto restart continues.
								if (!volsOnline) {
									RMCmdResult cmdResult = new RMCmdResult("IWNR2759W",new String[] { sessionName });
									cmdResult.setSession(sessionName);
									Log.message(this, METHOD, cmdResult);

									this.throwSessionAutoRestartFailedEvent();
									
									trace(this,METHOD,"Auto restart on a suspend was requested for session " + sessionName + " but some volumes were found to be offline.");

									// Force a log package right now
									Log.keyEvent(this,METHOD,"*************************** AutoRestart Failed...forcing log package *********************",sessionName);

									CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();

									Log.keyEvent(this,METHOD,"*************************** AutoRestart Failed...forcing log package complete *********************",sessionName);
									RMLog.log.exit(this,METHOD);
	                                // Offline volumes end processing with null rather than a
	                                // ProcessEventResult, after raising the auto-restart-failed
	                                // event and forcing a log package.
	                                return null;
								}
							} catch (Exception e) {								
								Log.exception(this, METHOD, e);
								trace(this,METHOD,"Could not determine online status of volumes, continuing with auto restart.");
							}
						}
					}
				}
				
				
				if (driverEvent.isAllPreparedEvent()){
					trace (this,METHOD,"All Prepared for " + sequenceName);
					processPreparedEvent(driverEvent);
				}

				// && binds tighter than ||, so a sequence in HS_Capable qualifies even when
				// hasHyperswapConfigBeenLoaded is false, while HS_Cmd_Available needs the config
				// loaded. A null sequenceName skips the whole test.
				if (null != sequenceName
                        && (hasHyperswapConfigBeenLoaded(sequenceName) && getSequenceInfo(sequenceName).getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Cmd_Available ||
                            getSequenceInfo(sequenceName).getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Capable)) {

                        if (driverEvent.isAllSuspendedEvent()) {				
                            trace (this,METHOD,"isAllSuspendedEvent for " + sequenceName);
                            processAllSuspendedEvent(driverEvent);
                        }
                        
                        if (driverEvent.isAllTargetAvalaibleEvent()) {
                            trace (this,METHOD,"isAllTargetAvalaibleEvent for " + sequenceName);
                            processAllTargetAvailableEvent(driverEvent);
                        }
				}
				
				//remove a waiting status message once its event has arrived or the event clears it
                StatusMessage message1 = getStatusMessage(sequenceName);
                if (message1 != null && message1 instanceof WaitingForRolePairStateStatusMessage) {
                    WaitingForRolePairStateStatusMessage message = (WaitingForRolePairStateStatusMessage)message1;
                    boolean removedMessage = false;
                    if (driverEvent.getEventName().equals(message.getEventName())) {
                        
                        //the event the message is waiting for has arrived
                        trace(this,METHOD,"Removing status message because event has arrived: " + message);
                        removeStatusMessage(message1);
                        removedMessage = true;    
                    }
                    
                    //remove the message if this event clears the message
                    if (message.doesEventClearMessage(driverEvent.getEventName())) {
                        trace(this,METHOD,"Event clears message " + message +  " - removing");
                        removeStatusMessage(message1);
                        removedMessage = true;
                    }
                    
                    if (removedMessage) {
                        updateSequenceProgress(sequenceName);
                    }
                }
                
				
				
				String eventName = driverEvent.getEventName();
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
					if ( isMultiTargetMMRules()) {
						if (driverEvent.getSequenceName() != null) {
							// With multi-target rules, the sequence name is appended directly to
							// "UNEXPECTED Suspend" with no separator, so the copy rules must
							// define one such event per sequence.
							eventName = "UNEXPECTED Suspend" + driverEvent.getSequenceName();
						} else if (driverLocal != null) {
							eventName = "UNEXPECTED Suspend" + driverLocal.getSequenceName();
						} else {
							RMLog.log.warning(this,METHOD,"Driver & Sequence are null");
						}
						RMLog.log.info(this,METHOD,eventName);
					}
				}

				//find an event in the copy rules that matches the event that arrived
				State state = this.copyRules.getState(this.getState(),this.getProductionRole());
				trace(this,METHOD,"Session's state is " + state.getName());

				Event event = state.getEvent(eventName);
				
				
				
				if (event != null) {
					if (event.areConditionalCmdsUsed()) {
						RMLog.log.info(this,METHOD,"Checking for event:"  + eventName);
						
			            event = determineUserEvent(event);
						

					}	
				}
				
				
				boolean isThisAHyperSwapEvent = isHyperswapEvent(driverEvent);
				
                // Under the new hyperswap rules, hyperswap events go straight to processIOSEvent
                // and bypass the copy rules. A matching rules event is only logged as a notice.
                if (this.isNewHyperSwapRules() && isThisAHyperSwapEvent) {

					if (event != null) {
						Log.error(this, METHOD, "NOTICE: This HyperswapAction has an event in the rules!");
					}
	                
	                processIOSEvent(driverEvent);
	                return new ProcessEventResult();
	                
                } else { //procede with processing events normally
                	// An event name with no entry in the copy rules for the current state and role
                	// is passed to the undefined-event handler.
                	if (event == null) {
						return handleUndefinedCopyRulesEvent(driverEvent);
                    }
                
                    LastProcessedEvent lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getName(), LastProcessedEvent.NONE);
                    
                    // This suppresses a repeat. If the state, production role and event name all
                    // match the last processed event, and the event does not allow retry, it is
                    // skipped. For example, a second identical suspend in the same state and role
                    // returns without running anything.
                    if ( ( (!event.doesEventAllowRetry()) &&  (lastProcessedEvent.equals(lpe)) )) {
                        RMLog.log.exit(this,METHOD,"Just processed the event for state " + getState() + " productionRoles " + getProductionRole() + " and event Name " + event.getName() + " ... will not process it again");
                        return new ProcessEventResult(notify,runOperationCalled);
                    } else {      
	
						//log information to the console
						Log.keyEvent(this, METHOD,"processing event ***********[" + event.getName() + "]***********", sessionName);
						
                        SessionMgr cmdProcessor = this.getSessionMgr();
                        //figure out if this event is a state change event or a command event
                        if (event instanceof SessionStateChangeEvent) {	
                            // The event is recorded before the state changes, so a repeat arriving
                            // afterwards is suppressed even if no change was applied.
                            setLastProcessedEvent(lpe);
                            //state change event
                            boolean changeState = true;
                            SessionStateChangeEvent sce = (SessionStateChangeEvent)event;
                            //check if this state change is for a session that has heartbeat on
                            if ( (sce.ifHeartbeatOn) && (this.doesHardwareHaveHeartbeat()) && 
                                    (SessionDBCmdHandler.findHeartbeatSetting().equals("off"))) {
                                RMLog.log.trace(this,METHOD,"not changing state cause heartbeat is off");
                                changeState = false;
                            }
                            // For a sequence that is not participating, neither the production
                            // role nor the state changes. The heartbeat check only blocks the
                            // state change, so a role change still happens while heartbeat is off.
                            if (sequenceName != null && !isSequenceParticipating(sequenceName)) {
                                //cant go handle this right now...
                                changeState = false;
                            } else {
                                //process the state change
                                if (sce.changeProductionRole()) {
                                    changeProductionRole(sce.getNewProductionRole(), sce.getName());
                                }
                                if (changeState) {
                                    changeSessionState(sce.getNewSessionState(), false,sce.getName());
                                    notify = true;
                                }
                            }
                        } else {					
                            String sourceID = null;
                            String targetID = null;
                            
                                                
                            //command event
                            if (pair != null) {
                                sourceID = pair.getSourceID();
                                targetID = pair.getTargetID();
                            }
                            
                            RMCmdResult results = new RMCmdResult("IWNR1132I",new String[] { event.getName(), sourceID, targetID });
                            
                            boolean lockheld = false;
                            ArrayList<StateMgr> smsLocked = new ArrayList<>();
							try {
								// The lock is tried first without waiting. Only if it is busy and
								// the caller allows waiting does lockSession block.
								lockheld = getSessionLock().tryLock();
								if (!lockheld) {
									if (failIfLockAlreadyExists) {
										RMLog.log.trace(this,METHOD,"Lock already exists: " + getSessionLock().status());
										// Clearing the last processed event lets the caller retry
										// this same event later without it being dropped as a
										// duplicate.
										lastProcessedEvent = new LastProcessedEvent();
										throw new SessionLockExistsException();
									}
									getSessionLock().lockSession();
									lockheld = true;
								}
								// An unexpected suspend also locks every other session with a
								// loaded sequence, so the operation runs while those sessions are
								// held too.
								if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
									smsLocked = this.getLockOnAllLoadedSessions(sessionName, sequenceName);
								}

								// The state and event are read again under the lock, because
								// another lock holder may have changed the state or role while
								// this thread waited. The duplicate check below is repeated for
								// the same reason.
								state = this.copyRules.getState(this.getState(),this.getProductionRole());
								RMLog.log.trace(this,METHOD,"After lock, session's state is " + state.getName());

								event = state.getEvent(eventName);

								if (event != null) {
									if (event.areConditionalCmdsUsed()) {
										RMLog.log.info(this,METHOD,"Checking for event:"  + eventName);

										event = determineUserEvent(event);

									}	
								}
								if (event == null) {
									return handleUndefinedCopyRulesEvent(driverEvent);
								}
								
								lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getName(), LastProcessedEvent.NONE);
				                    
								if ( ( (!event.doesEventAllowRetry()) &&  (lastProcessedEvent.equals(lpe)) )) {
									RMLog.log.exit(this,METHOD,"After getting session lock: Just processed the event for state " + getState() + " productionRoles " + getProductionRole() + " and event Name " + event.getName() + " ... will not process it again");
									return new ProcessEventResult(notify,runOperationCalled);
								}

								setLastProcessedEvent(lpe);
								// A session in Defined state records the event but runs no
								// operation.
								if (!getState().equals("Defined")) {
									Date cmdDate = new Date();
									try {
										runOperationCalled = true;
										OperationResult opResults = cmdProcessor.runOperation(this,event,cmdDate);
										// The auto-restart-failed event is raised only for an
										// error result, not on the fatal exception path below.
										if ( opResults.isError() ) {
											results.setMsgKey("IWNR1134E");
											results.setInserts(new String[] { event.getName(), sourceID, targetID });
											if ( autorestartevent ) {
												this.throwSessionAutoRestartFailedEvent();
											}
										}
									} catch (RMOperationFatalException rmofe) {
										RMLog.log.exception(this,"fatal error performing operation",rmofe);
										Collection<CmdResult> allResults = rmofe.getCmdResults();
										// The fatal result is added to the exception's own result
										// collection alongside the results it already carries.
										allResults.add(new CmdResult(rmofe.getMessageID(), rmofe.getInserts(),cmdDate));
										results.setMsgKey("IWNR1134E");
										results.setInserts(new String[] { event.getName(), sourceID, targetID });
										
									}
								} else {
									RMLog.log.trace(this,METHOD,"session state is DEFINED..don't process the event after all");
								}
							} catch (Exception e) {
								// Every exception here is logged and swallowed, except a lock
								// conflict, which is rethrown as a new SessionLockExistsException.
								// The last processed event is cleared in both cases so the event
								// can be handled again.
								lastProcessedEvent = new LastProcessedEvent();
								RMLog.log.exception(this,METHOD,e);
								if ( (e instanceof SessionLockExistsException) ) {
									throw new SessionLockExistsException();
								}
							} finally {
								// The own lock is released only if it was actually acquired. The
								// other sessions' locks are released one by one so a failure on
								// one does not skip the rest.
								if (lockheld) {
									getSessionLock().unlockSession();
								}
								for (StateMgr sm : smsLocked) {
									try {
										sm.getSessionLock().unlockSession();
									} catch (Exception e) {
										Log.exception(this,METHOD,e);
									}
								}
							}
                        }
                    }
                }
		}
			
		RMLog.log.exit(this,METHOD);
		return new ProcessEventResult(notify,runOperationCalled);
	}
	
	

    /**
	 * Resolves an event that uses conditional commands to the first event that applies
	 * @param theEvent
	 * @return the matching event, or null if none applies
	 */
    private Event determineUserEvent(Event theEvent) {

        final String METHOD = "determineUserEvent";
        // Tracing of conditional event resolution is switched on by this configuration key and is
        // off by default.
        boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		Event retEvent = null;
		
		if (debug) {
            trace(this,METHOD,theEvent.getName());
        }
		if (theEvent.getConditionalEvents() == null) {
			if (debug) {
                trace(this,METHOD,"no conditional events switch on event itself");
            }
			// Without conditional events, the result of switchOnEvent on the event itself is
			// returned. This may be null.
			retEvent = this.switchOnEvent(theEvent);
		} else {
			// The first conditional event for which switchOnEvent returns non-null is returned
			// itself, not the switched result. An empty list yields null.
			for (Event event:theEvent.getConditionalEvents()) {
				Event checkEvent = null;
				if (debug) {
                    trace(this,METHOD,"conditional events found swith on conditional event " + event.toString());
                }

				checkEvent = this.switchOnEvent(event);
				
				if (checkEvent != null) {
					retEvent = event;
					break;
				}
			}
		}
    	
		return retEvent;
	}



	/**
	 * Checks the conditionals set on an event against the current state of the session, so that
	 * an event is only made available when all of its conditionals are met.
	 * 
	 * @param ev
	 *            The event whose conditionals are checked.
	 * @return The event if all of its conditionals are met, otherwise null.
	 */
	private Event switchOnEvent(Event ev) {
		final String METHOD = "switchOnEvent";
		// The debug flag is read from the configuration on every call, so it can change without a
		// restart.
		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		
		if (debug) trace(this, METHOD, ev.getName() + " " + ev.getConditionalStatement());
		
		// Starts true, so an event with no conditionals at all is always returned. All
		// conditionals must hold (logical AND).
		boolean includeEvent = true;
		UserCommand.CmdConditional[] condstmt = ev.getConditionalStatement();
		for (UserCommand.CmdConditional conditionalStatement : condstmt) {
			if (debug) trace(this, METHOD, "checking conditional: " + conditionalStatement);
			switch (conditionalStatement) {
			// GC Mode Only Enabled
			case H1J3_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H1-J3");
				break;
			case H2J3_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H2-J3");
				break;
			case H3J1_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H3-J1");
				break;
			case H4J1_GCONLYMODE_IS_ENABLED:
				includeEvent = isSequenceGCModeOnly("H4-J1");
				break;
			case H2J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H2-J1");
				break;
			case H1J3_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H1-J3");
				break;
			case H2J3_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H2-J3");
				break;
			case H3J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H3-J1");
				break;
			case H4J1_GCONLYMODE_IS_DISABLED:
				includeEvent = !isSequenceGCModeOnly("H4-J1");
				break;

			// Role pair GC / MM modes
			case H1H2GC:
				includeEvent = isRolePairInGCMode("H1-H2");
				break;
			case H1H2MM:
				includeEvent = isRolePairInMMMode("H1-H2");
				break;
			case H1H3GC:
				includeEvent = isRolePairInGCMode("H1-H3");
				break;
			case H1H3MM:
				includeEvent = isRolePairInMMMode("H1-H3");
				break;
			case H2H3MM:
				includeEvent = isRolePairInMMMode("H2-H3");
				break;
			case H2H3GC:
				includeEvent = isRolePairInGCMode("H2-H3");
				break;
			case H3H4GC:
				includeEvent = isRolePairInGCMode("H3-H4");
				break;
			case H3H4MM:
				includeEvent = isRolePairInMMMode("H3-H4");
				break;
			case H1H4GC:
				includeEvent = isRolePairInGCMode("H1-H4");
				break;
			case H1H4MM:
				includeEvent = isRolePairInMMMode("H1-H4");
				break;
			case H1H2GC_H1H3GC:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
			case H1H2MM_H1H3MM:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
			case H1H2GC_H2H3GC:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
			case H1H2MM_H2H3MM:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
			case H1H3GC_H2H3GC:
				includeEvent = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H1H3MM_H2H3MM:
				includeEvent = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H2GC_H1H3MM:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
			case H1H2MM_H1H3GC:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
			case H1H2GC_H2H3MM:
				includeEvent = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
			case H1H2MM_H2H3GC:
				includeEvent = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
			case H1H3GC_H2H3MM:
				includeEvent = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H3MM_H2H3GC:
				includeEvent = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H3H4MM_H1H3GC:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H3");
				break;
			case H3H4GC_H1H3MM:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInMMMode("H1-H3");
				break;
			case H3H4GC_H1H3GC:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H3");
				break;
			case H3H4MM_H1H3MM:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H3");
				break;
			case H3H4MM_H1H4GC:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H4");
				break;
			case H3H4GC_H1H4GC:
				includeEvent = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H4");
				break;
			case H3H4MM_H1H4MM:
				includeEvent = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H4");
				break;
			case H1H4GC_H3H4MM:
				includeEvent = isRolePairInGCMode("H1-H4") && isRolePairInMMMode("H3-H4");
				break;
			case H1H4MM_H3H4GC:
				includeEvent = isRolePairInMMMode("H1-H4") && isRolePairInGCMode("H3-H4");
				break;
			case H1H4GC_H3H4GC:
				includeEvent = isRolePairInGCMode("H1-H4") && isRolePairInGCMode("H3-H4");
				break;
			case H1H4MM_H3H4MM:
				includeEvent = isRolePairInMMMode("H1-H4") && isRolePairInMMMode("H3-H4");
				break;

			// Role pair shadowing
			case H1H2_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H2");
				break;
			case H1H3_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H3");
				break;
			case H1I3_SHADOWING:
				includeEvent = isRolePairShadowing("H1-I3");
				break;
			case H2H3_SHADOWING:
				includeEvent = isRolePairShadowing("H2-H3");
				break;
			case H2I3_SHADOWING:
				includeEvent = isRolePairShadowing("H2-I3");
				break;
			case H3J1_SHADOWING:
				includeEvent = isRolePairShadowing("H3-J1");
				break;
			case H4J1_SHADOWING:
				includeEvent = isRolePairShadowing("H4-J1");
				break;
			case H3H4_SHADOWING:
				includeEvent = isRolePairShadowing("H3-H4");
				break;
			case H1H4_SHADOWING:
				includeEvent = isRolePairShadowing("H1-H4");
				break;
			case H1H2_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
				break;
			case H1H3_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
				break;
			case H2H3_SHADOWING_GC:
				includeEvent = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
				break;
			case H1H2_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
				break;
			case H1H3_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
				break;
			case H2H3_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
				break;
			case H1H4_SHADOWING_MM:
				includeEvent = isRolePairShadowing("H1-H4") && isRolePairInMMMode("H1-H4");
				break;
			case H1H2_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H2");
				break;
			case H1H3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H3");
				break;
			case H1I3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-I3");
				break;
			case H2H3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H2-H3");
				break;
			case H2I3_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H2-I3");
				break;
			case H3J1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H3-J1");
				break;
			case H4J1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H4-J1");
				break;
			case H4H1_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H4");
				break;
			case H1H4_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H1-H4");
				break;
			case H3H4_NOT_SHADOWING:
				includeEvent = isRolePairNotShadowing("H3-H4");
				break;

			case SESS_START_ROLE_H1:
				includeEvent = "H1".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H2:
				includeEvent = "H2".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H3:
				includeEvent = "H3".equals(getCopyRules().getStartingProductionRole());
				break;
			case SESS_START_ROLE_H4:
				includeEvent = "H4".equals(getCopyRules().getStartingProductionRole());
				break;

			// GM Leg Suspend Status
			case H1J3_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H1-J3");
				break;
			case H2J3_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H2-J3");
				break;
			case H3J1_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H3-J1");
				break;
			case H4J1_GM_LEG_SUSPENDED:
				includeEvent = isSequenceGMLegSuspended("H4-J1");
				break;
			case H1J3_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H1-J3");
				break;
			case H2J3_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H2-J3");
				break;
			case H3J1_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H3-J1");
				break;
			case H4J1_GM_LEG_NOT_SUSPENDED:
				includeEvent = !isSequenceGMLegSuspended("H4-J1");
				break;

			case FIRSTPASSPOLLERNOTRUNNING:
				includeEvent = !isFirstPassPollerRunning();
				break;

				// Starting Role Last Known
			case LAST_SESS_START_ROLE_H1:
				includeEvent = "H1".equals(getCopyRules().getLastKnownStartRole());
				break;
			case LAST_SESS_START_ROLE_H2:
				includeEvent = "H2".equals(getCopyRules().getLastKnownStartRole());
				break;
			case LAST_SESS_START_ROLE_H3:
				includeEvent = "H3".equals(getCopyRules().getLastKnownStartRole());
				break;
				
			case AUTO_RESTART_AFTER_SWAP_ENABLED:
				includeEvent = shouldSessionAutoStartAfterSwap();
				break;
				
			case SUSPEND_TIME_H1H2_WITHIN_X_MINS:
					includeEvent = wasSuspendWithinXmins("H1-H2");
					break;
			case SUSPEND_TIME_H1H3_WITHIN_X_MINS:
				includeEvent = wasSuspendWithinXmins("H1-H3");
				break;
			case SUSPEND_TIME_H2H3_WITHIN_X_MINS:
				includeEvent = wasSuspendWithinXmins("H2-H3");
				break;
			case H3H4_DOES_NOT_EXIST:
				includeEvent = (getSequenceInfo("H3-H4")==null);
				break;
			case H3H4_EXISTS:
				includeEvent = (getSequenceInfo("H3-H4")!=null);
				break;
			// A conditional not listed above counts as unmet, so the event is withheld. A new
			// CmdConditional value needs its own case here.
			default:
				includeEvent = false;
				break;
			}
			// Stops at the first failing conditional, so the ones after it are never evaluated.
			if (!includeEvent) {
				break;
			}
		}

		if (includeEvent) {
			return ev;
		}
		else
			return null;
	}

	
	
	/**
	 * True only if the sequence has exceptions and one of its pairs has a last result keyed
	 * IWNR2052E whose base date is inside the configured window. Any exception thrown while
	 * checking is logged and counts as false.
	 */
	private boolean wasSuspendWithinXmins(String sequenceName) {
		final String METHOD = "wasSuspendWithinXmins";
		entry(this, METHOD, sequenceName);
		
		
		try 
		{
			SequenceInfo si = this.getSequenceInfo(sequenceName);
			if (si !=null)
					
			{
	
				
				if (si.getExceptionNum() > 0)
				{
		
					
					for (PairLocal p: Repository.pair.findPairsBySequence(sequenceName, sessionName))
					{
						if (p.getLastResult()!=null)
						{
								if (p.getLastResult().getMsgKey().equals("IWNR2052E")) {
									
									
				
									// The window is in seconds and defaults to 120. It is
									// multiplied by 1000 to compare with Date milliseconds. A
									// suspend 90 s ago gives 90000 < 120000, which is true.
									long timeToCheckSecs =CSMConfiguration.get(CSMConfiguration.AUTO_RESTART_AFTER_SWAP_TIME_CHECK, 120);
									
									// true only if the suspend happened less than timeToCheckSecs ago
									Date susTime = p.getLastResult().getBaseDate();
									Date currTime = new Date();
									
									trace(this, METHOD, "susTime: " + susTime.getTime() + " currTime: " + currTime.getTime()+ " difference: " + (currTime.getTime()-susTime.getTime())+ " timeToCheck: " +  (timeToCheckSecs*1000L));
									
									if (currTime.getTime() - susTime.getTime() < timeToCheckSecs*1000L)
										return true;
									
									
								}
						}
					}
					// Reached when no pair qualifies, including when the sequence has no pairs.
					return false;
					
				}
				else
					return false;
			}
			else
				return false;
		} catch (Exception e)
		{
			Log.exception(this, METHOD,e);
			return false;
		}
			
	}
	

	/**
	 * checks the CSM config file if auto start after a swap flag is enabled for restarting swaps
	 * 
	 * @return true if flag is enabled
	 */
	private boolean shouldSessionAutoStartAfterSwap() {
		return CSMConfiguration.get(CSMConfiguration.AUTO_RESTART_AFTER_SWAP, false);
	}

	/**
	 * False when no hardware types are known, or when any type is an SVC device type or XIV
	 * (case-insensitive). True only when every type is some other type.
	 */
	protected boolean doesHardwareHaveHeartbeat() {
		String[] hardwareTypes = getSessionData().getHardwareTypes();
		if (hardwareTypes == null || hardwareTypes.length == 0) {
			return false;
		}
		for (String htype : getSessionData().getHardwareTypes()) {
			if (SVCUtils.isSVCDeviceType(htype)) {
				return false;
			}
			else if ("XIV".equalsIgnoreCase(htype)) {
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Derives sequence name from the event name.
	 * 
	 * @param event
	 * @return Sequence name
	 */
	private String getSequenceNameFromEvent(StateChangeEvent event) {
		final String METHOD = "getSequenceNameFromEvent";
		String name = event.getEventName();
		try {
			if (null != name && name.contains("-")) {
				// Keeps the two characters before and the two after the first "-". For example,
				// "Start H1-H2" has its "-" at index 8, and substring(6, 11) gives "H1-H2". If
				// fewer than two characters sit on either side, the index exception is caught. A
				// null name, or one with no "-", falls back to event.getSequenceName().
				name = name.substring(name.indexOf("-") - 2, name.indexOf("-") + 3);
			} else {
				name = null;
			}
		} catch (NumberFormatException nfe) {
			name = null;
		} catch (StringIndexOutOfBoundsException sioobe) {
			name = null;
		}
		if (null == name) {
			return event.getSequenceName();
		}
		return name;
	}

	/**
	 * @return The production role, which may carry the HyperSwap mode information after a "*"
	 */
	public String getProductionRole() {
		return getSessionData().getProductionRole();
	}

	/**
	 * @return Tells you which host name is currently active i.e. H1
	 */
	public String getActiveHostLocation() {
		String prodRole = getProductionRole();
		return splitOffHostFromMode(prodRole);
	}
	/**
	 * @param prodRole
	 * @return The part of the production role before the first "*"
	 */
	private String splitOffHostFromMode(String prodRole) {
		String value = prodRole;
		String[] prodRoleSplit = prodRole.split("\\*");
		// For "H1*[hscapable]" this gives "H1". A role of just "*" splits into an empty array,
		// because trailing empty strings are dropped. The length check then leaves the value as
		// "*" instead of indexing past the end. A null role throws.
		if (prodRoleSplit.length != 0) {
			value = prodRoleSplit[0];
		}
		return value;
	}
	
	
	/**
	 * Strips only the three bracketed HyperSwap markers and then one trailing "*". For example,
	 * "H1*[hscapable]" becomes "H1*" and then "H1". Any other text after the "*" is kept.
	 */
	protected String removeHyperswapMode(String prodRole) {
		String newProdRole = prodRole.replaceAll("(\\[hscmdavail\\])|(\\[hscapable\\])|(\\[disconnected\\])",""); 
		if (newProdRole.endsWith("*")) {
			newProdRole = newProdRole.substring(0,newProdRole.length()-1);
		}
		return newProdRole;
	}
	
	
	/**
	 * Drops the first "*" and everything after it. For example, "H2*[disconnected]" becomes "H2".
	 */
	protected String removeMode(String prodRole) {
		String newProdRole = prodRole.replaceAll("[*].*",""); 
		if (newProdRole.endsWith("*")) {
			newProdRole = newProdRole.substring(0,newProdRole.length()-1);
		}
		return newProdRole;
	}
	
	/**
	 * @return the sessionName
	 */
	public String getSessionName() {
		return sessionName;
	}

	

	/**
	 * 
	 * @return the status of the session
	 */
	@Override
	public int getStatus() 
	{
		return getSessionData().getStatus();
	}

	public String getHyperSwapStatus() {
		return getSessionData().getHyperswapStatus();
	}
	
	public void addDisconnectedBox(String box) {
		RMLog.log.entry(this, "addDisconnectedBox", box);
		disconnectedBoxes.add(box);
		
		// Find associated changed role pairs
		Collection<String> boxCollection = new ArrayList<String>();
		boxCollection.add(box);
		Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(boxCollection, sessionName);
		for (String rp : rolePairs) {
			RMLog.log.trace(this, "addDisconnectedBox" ,rp);
		}
		// Add role pairs and update status
		disconnectedRolePairs.addAll(rolePairs);
		// Both sets are updated before the status is recomputed and the events are thrown.
		setStatus();
		throwSessionInfoEvent();
		throwSessionOverviewEvent();
		RMLog.log.exit(this, "addDisconnectedBox", box);
	}

	public void removeDisconnectedBox(String box) {
		RMLog.log.entry(this, "removeDisconnectedBox", box);
		disconnectedBoxes.remove(box);
	
		// Find associated changed role pairs
		disconnectedRolePairs.clear();
		Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(disconnectedBoxes, sessionName);
		for (String rp : rolePairs) {
			// Traces under the "addDisconnectedBox" method name even though this is the remove
			// path.
			RMLog.log.trace(this, "addDisconnectedBox" ,rp);
		}
		// Re-add role pairs of the boxes still disconnected and update status
		disconnectedRolePairs.addAll(rolePairs);
		setStatus();
		throwSessionInfoEvent();
		throwSessionOverviewEvent();
		RMLog.log.exit(this, "removeDisconnectedBox", box);
	}

	

	/**
	 * Builds the session sites and their location information from the copy rules.
	 */
	public void buildSessionSites() {
		// Builds one SessionSite per site-to-role map in the copy rules, in the same order.
		// sessionSites is replaced as a whole at the end.
		RMLog.log.entry(this, "buildSessionSites");
		ArrayList<SessionSite> sites = new ArrayList<SessionSite>();

		// Extract the site to role map from copyrules
		SessionSiteRoleMap[] sitesAndRoles = copyRules.getSessionSites();
		for (int i=0;i<sitesAndRoles.length;i++) {
			SessionSite sessionSite = 
				new SessionSite(sitesAndRoles[i].getSiteName(),sitesAndRoles[i].getRoleNames());
			
			Hashtable<Integer, String> locHash = new Hashtable<Integer, String>();
			
			
			// Add locations to the site object
			try {

				Collection<SiteLocation> locationCollection = SessionDBCmdHandler.findLocationsForSessionSite(sessionName, sessionSite.getName());
				Iterator<SiteLocation> locations = locationCollection.iterator();
				while (locations.hasNext()) {
					SiteLocation location = locations.next();
					// Hashtable rejects null values, so a location with a null site name is logged
					// and skipped instead of failing the whole load.
					if (location.getSiteName() == null) {
						RMLog.log.error(this,"buildSessionSites", "Some how the site name was set to null");
						continue;
					}
					locHash.put(location.getSitelocationID(),location.getSiteName());
				}
				
			}
			catch (Exception e) {
				// A failed lookup is only logged. The site is still added, with whatever locations
				// were put before the failure, possibly none.
				RMLog.log.exception(this, "buildSessionSites: site " + sitesAndRoles[i].getSiteName() + " names failed to load", e);
			}
			sessionSite.setLocations(locHash);

			sites.add(sessionSite);
		}
		sessionSites = sites.toArray(new SessionSite[sites.size()]);
		RMLog.log.exit(this, "buildSessionSites");
	}
	

	public void modifySiteLocationName(String siteName, int locationID, String locationName) {
		RMLog.log.entry(this, "modifySiteLocationName","siteName:" + siteName + " locationID: "+locationID +"locationName:" + locationName);
		// Only the first site with a matching name is changed. An unknown site name changes
		// nothing. This throws if buildSessionSites has not yet run.
		for (int i=0;i<sessionSites.length;i++) {
			
			if (sessionSites[i].getName().equals(siteName)) {
				SessionSite ss = sessionSites[i];
				ss.setLocationName(locationID, locationName);
				break;
			}
			
	    }
	  
		RMLog.log.exit(this, "modifySiteLocationName");
	}

	public SessionSite[] getSessionSites() {
		return this.sessionSites;
	}
	
	
	
	/**
	 * Returns the location IDs of the first site whose roles include roleName, or null if no site
	 * lists that role.
	 */
	public Enumeration<Integer> getLocationsByRole(String roleName) {
		String[] roles;
		for (int i=0;i<sessionSites.length;i++) {
			SessionSite ss = sessionSites[i];
			roles = ss.getRoles();
			for (int j = 0; j < roles.length; j++) {
			    if (roles[j].equals(roleName)) {
			    	@SuppressWarnings("unchecked")Hashtable<Integer,String> lhash = (Hashtable<Integer, String>)ss.getLocationsMap();
			    	return lhash.keys();
			    }
			} 
		}
		return null;
	}

	/**
	 * @return The number of copy sets in the session
	 */
	public int getNumCopysets() {
		return getSessionData().getCopySetCount();
	}

	/**
	 * Returns the live synchronized set, not a copy. Callers that iterate it must synchronize on
	 * it, and changes they make affect this session.
	 */
	public Set<String> getDisconnectedBoxes() {
		return disconnectedBoxes;
	}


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


  /**
   * Determine the available commands.
   *
   * @param usrCmd
   *          user command to determine available commands for
   *
   * @return the available command
   */
  public UserCommand determineUserCommand(final UserCommand usrCmd)
  {
    final String METHOD = "determineUserCommand";
    // Stays null unless a conditional command matches, so a caller can get null back even for a
    // non-null usrCmd whose conditional commands exist but none match the current state.
    UserCommand runnableCmd = null;
    // Read on every call with a default of false, so tracing is off unless this key is set. All
    // entry and trace calls below are gated on it and change no state.
    boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

    if (debug)
    {
      entry(this, METHOD, "usrCmd: " + usrCmd);
    }

    // A null usrCmd skips this branch and falls to the else, so null in gives null out. Only
    // commands that report conditional commands in use go through the matching below.
    if ((usrCmd != null) && usrCmd.areConditionalCmdsUsed())
    {
      if (debug)
      {
        trace(this, METHOD, "conditionalCmdsAreUsed");
      }

      if (debug)
      {
        trace(this, METHOD, "lastSessionStartRole: " + getCopyRules().getLastKnownStartRole());
      }

      // An empty list with conditional commands flagged returns usrCmd unchanged rather than null.
      // This is the opposite of the no-match case further down.
      if (0 == usrCmd.getConditionalCmds().size())
      {
        // There are conditional statements but no conditional commands exists!!!!
        return usrCmd;
      }

      // One-based position of the command being checked, used only in trace output.
      int conditionalSetNum = 1;

      // Candidates are tried in list order and the first whose conditions all hold wins. Order in
      // the list is therefore a priority. For example, with [A, B] where both match, A is returned
      // and B is never evaluated.
      for (final UserCommand command : usrCmd.getConditionalCmds())
      {
        if (debug)
        {
          trace(this, METHOD, "checking conditional set " + conditionalSetNum + " for command" + command.getName());
        }

        final UserCommand.CmdConditional[] conditions = command.getConditionalStatements();
        // Starts false, so a command whose condition array is empty never matches. At least one
        // condition must be present and true for a command to be selected.
        boolean useCommand = false;

        // Conditions within one command are combined with AND. Each case overwrites useCommand,
        // and the loop stops at the first false one, so later conditions are never evaluated once
        // one fails.
        for (final UserCommand.CmdConditional condition : conditions)
        {
          if (debug)
          {
            trace(this, METHOD, "condition: " + condition.toString());
          }

          // Each constant maps to a query on a role pair or sequence named "Hx-Hy" style. In the
          // combined cases, && short-circuits, so the second pair is not queried when the first is
          // already false.
          switch (condition)
          {
            case H1J3_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H1-J3");
              break;

            case H2J3_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H2-J3");
              break;

            case H3J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H3-J1");
              break;

            case H4J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H4-J1");
              break;

            // GC and MM cases test the mode of a single role pair. Constants joined by an
            // underscore, such as H1H2GC_H1H3GC, require both pairs to be in the named modes at
            // the same time.
            case H1H2GC:
              useCommand = isRolePairInGCMode("H1-H2");
              break;

            case H1H2MM:
              useCommand = isRolePairInMMMode("H1-H2");
              break;

            case H1H3GC:
              useCommand = isRolePairInGCMode("H1-H3");
              break;

            case H1H3MM:
              useCommand = isRolePairInMMMode("H1-H3");
              break;

            case H2H3MM:
              useCommand = isRolePairInMMMode("H2-H3");
              break;

            case H2H3GC:
              useCommand = isRolePairInGCMode("H2-H3");
              break;

            case H3H4GC:
              useCommand = isRolePairInGCMode("H3-H4");
              break;

            case H3H4MM:
              useCommand = isRolePairInMMMode("H3-H4");
              break;

            case H1H4GC:
              useCommand = isRolePairInGCMode("H1-H4");
              break;

            case H1H4MM:
              useCommand = isRolePairInMMMode("H1-H4");
              break;

            case H1H2GC_H1H3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
              break;

            case H1H2MM_H1H3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
              break;

            case H1H2GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
              break;

            case H1H2MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H1H3MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H2GC_H1H3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
              break;

            case H1H2MM_H1H3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
              break;

            case H1H2GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
              break;

            case H1H2MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
              break;

            case H1H3GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H3H4MM_H1H3GC:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H3");
              break;

            case H3H4GC_H1H3MM:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInMMMode("H1-H3");
              break;

            case H3H4GC_H1H3GC:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H3");
              break;

            case H3H4MM_H1H3MM:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H3");
              break;

            case H3H4MM_H1H4GC:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H3H4GC_H1H4GC:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H3H4MM_H1H4MM:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H4");
              break;

            case H1H4GC_H3H4MM:
              useCommand = isRolePairInGCMode("H1-H4") && isRolePairInMMMode("H3-H4");
              break;

            case H1H4MM_H3H4GC:
              useCommand = isRolePairInMMMode("H1-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4GC_H3H4GC:
              useCommand = isRolePairInGCMode("H1-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4MM_H3H4MM:
              useCommand = isRolePairInMMMode("H1-H4") && isRolePairInMMMode("H3-H4");
              break;

            // SHADOWING and NOT_SHADOWING use separate queries rather than one negated query. That
            // is why both are listed per pair.
            case H1H2_SHADOWING:
              useCommand = isRolePairShadowing("H1-H2");
              break;

            case H1H3_SHADOWING:
              useCommand = isRolePairShadowing("H1-H3");
              break;

            case H1I3_SHADOWING:
              useCommand = isRolePairShadowing("H1-I3");
              break;

            case H2H3_SHADOWING:
              useCommand = isRolePairShadowing("H2-H3");
              break;

            case H2I3_SHADOWING:
              useCommand = isRolePairShadowing("H2-I3");
              break;

            case H3J1_SHADOWING:
              useCommand = isRolePairShadowing("H3-J1");
              break;

            case H4J1_SHADOWING:
              useCommand = isRolePairShadowing("H4-J1");
              break;

            case H3H4_SHADOWING:
              useCommand = isRolePairShadowing("H3-H4");
              break;

            case H1H4_SHADOWING:
              useCommand = isRolePairShadowing("H1-H4");
              break;

            // The _SHADOWING_GC and _SHADOWING_MM variants require the pair to be shadowing and in
            // that mode together.
            case H1H2_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
              break;

            case H1H3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
              break;

            case H2H3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H1H2_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
              break;

            case H1H3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
              break;

            case H2H3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H4_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H4") && isRolePairInMMMode("H1-H4");
              break;

            case H1H2_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H2");
              break;

            case H1H3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H3");
              break;

            case H1I3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-I3");
              break;

            case H2H3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-H3");
              break;

            case H2I3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-I3");
              break;

            case H3J1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H3-J1");
              break;

            case H4J1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H4-J1");
              break;

            // Queries the same "H1-H4" pair as H1H4_NOT_SHADOWING, so the two constants give
            // identical results.
            case H4H1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H4");
              break;

            case H1H4_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H4");
              break;

            case H3H4_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H3-H4");
              break;

            case H2J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H2-J1");
              break;

            case H1J3_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H1-J3");
              break;

            case H2J3_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H2-J3");
              break;

            case H3J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H3-J1");
              break;

            case H4J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H4-J1");
              break;

            // String.equals on the literal handles a null role: if no starting production role is
            // set, every SESS_START_ROLE_* case is false.
            case SESS_START_ROLE_H1:
              useCommand = "H1".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H2:
              useCommand = "H2".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H3:
              useCommand = "H3".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H4:
              useCommand = "H4".equals(getCopyRules().getStartingProductionRole());
              break;

            case H1J3_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H1-J3");
              break;

            case H2J3_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H2-J3");
              break;

            case H3J1_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H3-J1");
              break;

            case H4J1_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H4-J1");
              break;

            case H1J3_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H1-J3");
              break;

            case H2J3_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H2-J3");
              break;

            case H3J1_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H3-J1");
              break;

            case H4J1_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H4-J1");
              break;

            // These test the last known start role, not the current starting production role. A
            // null last role makes every LAST_SESS_START_ROLE_* case false.
            case LAST_SESS_START_ROLE_H1:
              useCommand = "H1".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_SESS_START_ROLE_H2:
              useCommand = "H2".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_SESS_START_ROLE_H3:
              useCommand = "H3".equals(getCopyRules().getLastKnownStartRole());
              break;

            // Existence is decided by getSequenceInfo returning null, so the presence of a
            // sequence can gate a command directly.
            case H3H4_DOES_NOT_EXIST:
              useCommand = (getSequenceInfo("H3-H4") == null);
              break;

            case H3H4_EXISTS:
              useCommand = (getSequenceInfo("H3-H4") != null);
              break;

            case H1I3GC:
              useCommand = isRolePairInGCMode("H1-I3");
              break;

            case H1I3MM:
              useCommand = isRolePairInMMMode("H1-I3");
              break;

            case H2I3MM:
              useCommand = isRolePairInMMMode("H2-I3");
              break;

            case H2I3GC:
              useCommand = isRolePairInGCMode("H2-I3");
              break;

            case H1H2GC_H1I3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-I3");
              break;

            case H1H2MM_H1I3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-I3");
              break;

            case H1H2GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-I3");
              break;

            case H1H2MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-I3");
              break;

            case H1H3GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-I3");
              break;

            case H1I3GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-H3");
              break;

            case H1I3GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H1H3MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-H3");
              break;

            case H1I3MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H1H2GC_H1I3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-I3");
              break;

            case H1H2MM_H1I3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-I3");
              break;

            case H1H2GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-I3");
              break;

            case H1H2MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-I3");
              break;

            case H1I3GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-H3");
              break;

            case H1I3MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H1H3MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-I3");
              break;

            case H1J3_SHADOWING:
              useCommand = isRolePairShadowing("H1-J3");
              break;

            case H2J3_SHADOWING:
              useCommand = isRolePairShadowing("H2-J3");
              break;

            case H1I3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-I3") && isRolePairInGCMode("H1-I3");
              break;

            case H2I3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H2-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H3H4_SHADOWING_GC:
              useCommand = isRolePairShadowing("H3-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H1I3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-I3") && isRolePairInMMMode("H1-I3");
              break;

            case H2I3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H2-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H3H4_SHADOWING_MM:
              useCommand = isRolePairShadowing("H3-H4") && isRolePairInMMMode("H3-H4");
              break;

            case H1J3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-J3");
              break;

            case H2J3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-J3");
              break;

            case H1H2_ACTIVATED:
              useCommand = isSequenceActivated("H1-H2");
              break;

            case H1H3_ACTIVATED:
              useCommand = isSequenceActivated("H1-H3");
              break;

            case H1I3_ACTIVATED:
              useCommand = isSequenceActivated("H1-I3");
              break;

            case H2H3_ACTIVATED:
              useCommand = isSequenceActivated("H2-H3");
              break;

            case H2I3_ACTIVATED:
              useCommand = isSequenceActivated("H2-I3");
              break;

            case H3H4_ACTIVATED:
              useCommand = isSequenceActivated("H3-H4");
              break;

            // Like H4H1_NOT_SHADOWING, this queries "H1-H4", so it behaves the same as
            // H1H4_ACTIVATED.
            case H4H1_ACTIVATED:
              useCommand = isSequenceActivated("H1-H4");
              break;

            case H1H4_ACTIVATED:
              useCommand = isSequenceActivated("H1-H4");
              break;

            case H3I3_EXISTS:
              useCommand = (getSequenceInfo("H3-I3") != null);
              break;

            case H3I3_DOES_NOT_EXIST:
              useCommand = (getSequenceInfo("H3-I3") == null);
              break;

            case H1J1_EXISTS:
              useCommand = (getSequenceInfo("H1-J1") != null);
              break;

            case H2J2_EXISTS:
              useCommand = (getSequenceInfo("H2-J2") != null);
              break;

            case LAST_SESS_START_ROLE_H4:
              useCommand = "H4".equals(getCopyRules().getLastKnownStartRole());
              break;

            // The negated forms are true when the last known start role is null. For example, with
            // no last role recorded, LAST_START_ROLE_NOT_H4 and LAST_START_ROLE_NOT_H2 both hold
            // while every LAST_SESS_START_ROLE_* is false.
            case LAST_START_ROLE_NOT_H4:
              useCommand = !"H4".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_START_ROLE_NOT_H2:
              useCommand = !"H2".equals(getCopyRules().getLastKnownStartRole());
              break;

            // Unlike the underscore-joined cases, these are an OR over two pairs: one active leg
            // in MM mode is enough.
            case H1H2_OR_H1H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-H3");
              break;

            case H1H2_OR_H1I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-I3");
              break;

            case H1H2_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-H3");
              break;

            case H1H2_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-I3");
              break;

            case H1H3_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-H3");
              break;

            case H1H3_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-I3");
              break;

            case H1I3_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-H3");
              break;

            case H1I3_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-I3");
              break;

            case H3H4_OR_H1H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H3-H4", "H1-H3");
              break;

            case H3H4_OR_H1H4_MM:
              useCommand = isAtLeastOneActiveLegMM("H3-H4", "H1-H4");
              break;

            case H1H4_OR_H3H4_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H4", "H3-H4");
              break;

            case H2J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H2-J1");
              break;

            // These cases call a method directly on the returned sequence info, unlike the EXISTS
            // cases, which compare it against null.
            case H1J3_PREPARED:
              useCommand = getSequenceInfo("H1-J3").isPrepared();
              break;

            case H2J3_PREPARED:
              useCommand = getSequenceInfo("H2-J3").isPrepared();
              break;

            case H1H2_NOT_PREPARING:
              useCommand = !getSequenceInfo("H1-H2").isPreparing();
              break;

            case H1H3_NOT_PREPARING:
              useCommand = !getSequenceInfo("H1-H3").isPreparing();
              break;

            case H2H3_NOT_PREPARING:
              useCommand = !getSequenceInfo("H2-H3").isPreparing();
              break;

            case H1H2_NOT_TA:
              useCommand = !getSequenceInfo("H1-H2").isAllTargetAvailable();
              break;

            case H1H3_NOT_TA:
              useCommand = !getSequenceInfo("H1-H3").isAllTargetAvailable();
              break;

            case H2H3_NOT_TA:
              useCommand = !getSequenceInfo("H2-H3").isAllTargetAvailable();
              break;

            case H1T1_FRR:
              useCommand = !isFCSeqFastRestored("H1-T1");
              break;

            case H1T1_FC_PERSISTENT:
              useCommand = isSequencePersistent("H1-T1");
              break;

            // The ON and OFF forms are exact negations of the same query on the same sequence, so
            // exactly one of each pair holds.
            case H2I2_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H2-I2");
              break;

            case H2I2_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H2-I2");
              break;

            case H1I1_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H1-I1");
              break;

            case H1I1_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H1-I1");
              break;

            case H3I3_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H3-I3");
              break;

            case H3I3_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H3-I3");
              break;

            // A condition constant with no case here evaluates to false and rejects the whole
            // command. A new constant therefore needs its own case before any command using it can
            // ever be selected.
            default:
              useCommand = false;
              break;
          } // End of switch

          // Stops at the first failing condition, leaving useCommand false so the check after the
          // loop rejects this candidate.
          if (!useCommand)
          {
            break; // break out of conditions loop
          }

        } // ends for (conditions)

        // True here only if every condition in the array was evaluated and held, since the loop
        // exits early on the first false.
        if (useCommand)
        {
          runnableCmd = command;
          // Stops at the first match, so later candidates are not examined even if they would also
          // match.
          break;
        }

        // Counts only candidates that were rejected. It is used for tracing only and has no effect
        // on the result.
        conditionalSetNum++;
      } // Ends for(conditionalCmds)
    }
    else
    {
      // No conditional commands so runnable command is the user command
      runnableCmd = usrCmd;
    }

    // The result is one of three things: usrCmd itself, when there are no conditional commands, a
    // null input, or an empty conditional list; the first matching conditional command; or null,
    // when none matched.
    return runnableCmd;
  }


  private static class QueryFailedException extends Exception
  {
    private static final long serialVersionUID = 1L;
    private static final String defaultMessage = "Query Failed.  Check the previous query result for details.";

    private QueryFailedException()
    {
      super(defaultMessage);
    }

    private QueryFailedException(String message)
    {
      super(message);
    }
  }

  /* Maps a pair's source volume ID to the relationship queried for it.
   */
  private static class PairRelationshipBindingMap
  {
    /**
     * Keyed by source volume ID, so a second relationship for the same source ID replaces the
     * first.
     */
    private final Map<String, ESSContinuousRelationship> mapA;

    private PairRelationshipBindingMap()
    {
      this.mapA = new HashMap<String, ESSContinuousRelationship>();
    }

    public void put(PairLocal pair, ESSContinuousRelationship relationship)
    {
      this.mapA.put(pair.getSourceID(), relationship);
    }

    public boolean isFailedOver(String sourceId) throws QueryFailedException
    {
      ESSContinuousRelationship rel = this.mapA.get(sourceId);
      if (rel == null)
      {
        // A pair with no relationship from the query is not treated as failed over or not; the
        // caller marks that pair Unknown instead.
        throw new QueryFailedException();
      }
      // A pair counts as failed over only when its relationship's source state equals 2; any other
      // state value counts as not failed over.
      return rel.getSourceState() == 2;
    }
  }

  public boolean isRolePairShadowing(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return si.isShadowing();
    else
      return false;
  }

  public boolean isRolePairNotShadowing(String rolePair)
  {
    return !isRolePairShadowing(rolePair);
  }

  public boolean isRolePairInGCMode(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return (si.getBaseCopyType().equals(SequenceInfo.CopyType.GC.toString()));
    else
      return false;
  }

  /**
   * HSIB counts as MM here, so HyperSwap legs are included.
   */
  public boolean isRolePairInMMMode(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    // Include Hyperswap checking as well
    if (si != null)
      return (si.getBaseCopyType().equals(SequenceInfo.CopyType.MM.toString())
          || (si.getBaseCopyType().equals(SequenceInfo.CopyType.HSIB.toString())));
    else
      return false;
  }

  public boolean isAtLeastOneActiveLegMM(String rolePair1, String rolePair2)
  {
    return (isRolePairInMMMode(rolePair1) || isRolePairInMMMode(rolePair2));
  }

  public boolean isSequenceActivated(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return si.hasBeenActivated();
    else
      return false;
  }

  public boolean isSequenceShadowing(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);

    if (si != null)
      return si.isShadowing();
    else
      return false;
  }

  public boolean isRolePairAllPrepared(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
    {
      return si.isPrepared();
    }
    else
      return false;
  }

  public boolean isModeOneLegOnly()
  {
    String mode = getSessionOverview().getProductionRoleWithMode();
    if (mode != null)
    {
      // A production role whose mode ends in _ONLY means only one leg is in use.
      if (mode.endsWith("_ONLY"))
        return true;
    }
    return false;
  }

  public boolean isSequencePersistent(String seq)
  {

    // Non-FC sessions are reported as persistent so callers go on.
    if (!isEssSessionType())
      return true; // not FC, return true to continue

    // A session-wide ESSFC option takes precedence; the key ESSFC plus the sequence name is read
    // only when it is absent.
    ESSFCOptions fcOptions = (ESSFCOptions) copyRules.options.get("ESSFC");
    if (fcOptions == null)
    {
      String key = "ESSFC" + seq;
      fcOptions = (ESSFCOptions) copyRules.getOptions().get(key);
    }

    CmdFlags flags = fcOptions.getFlags();
    // Either the persistent or the incremental flag is enough.
    if (flags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) || flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL))
    {
      return true;
    }
    return false;

  }

  private boolean isFCSeqFastRestored(String sequenceName)
  {
    // If not an FC session, return false
    if (!isEssSessionType())
    {
      return false;
    }

    Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);

    // A sequence with no drivers is not fast restored.
    if (drivers.size() == 0)
    {
      return false;
    }

    ESSFCDriver essFC;

    for (DriverLocal driver : drivers)
    {
      // Every driver of the sequence is cast to ESSFCDriver, and the first one whose last flash
      // was FRR decides.
      essFC = (ESSFCDriver) driver.getCgInfo();
      if (essFC.wasLastFlashFRR())
      {
        return true;
      }
    }

    // No relevant drivers had the FRR flag set, so return false.
    return false;
  }

  /* ***********************************************************************
   * FailedOver State.
   * **********************************************************************/

  public void queryAction(QueryAction queryAction)
  {
    final String METHOD = "queryAction";
    // Only FailOverQueryAction is acted on; any other action is logged and dropped.
    if ((Object) queryAction instanceof FailOverQueryAction)
    {
      failedOverCheck((FailOverQueryAction) (Object) queryAction);
    }
    else
      Log.error(this, METHOD, "Got an unhandled QueryAction: " + ((Object) queryAction).getClass().getName());
  }

  /**
   * Checks the pairs of the proposed inactive sequence for a failed-over state.
   */
  public void failedOverCheck()
  {
    final String METHOD = "failedOverCheck";
    entry(this, METHOD, sessionName);
    failedOverCheck(false);
    exit(this, METHOD);
  }

  public void failedOverCheck(boolean force)
  {
    String inactiveSeq = getProposedInactiveSequence();

    if (inactiveSeq != null)
    {
      // The proposed inactive sequence must have an entry in sequences.
      boolean inactiveDirection = sequences.get(inactiveSeq).getSequenceInfo().getSeqDirection();
      failedOverCheck(inactiveSeq, inactiveDirection, force, false /* skipCheck */);
    }
  }

  private void failedOverCheck(String inactiveSeq, boolean inactiveDirection, boolean force, boolean skipCheck)
  {
    final String METHOD = "failedOverCheck(String, String, boolean)";
    entry(this, METHOD, "inactiveSeq: " + inactiveSeq + " inactiveDirection: " + inactiveDirection + " force: " + force + " skipCheck: " + skipCheck);
    if (skipCheck || shouldPerformFailoverCheck(inactiveSeq, force))
    {
      Collection<PairLocal> pairs = getPairsToCheck(inactiveSeq, force);
      trace(this, METHOD, "found " + pairs.size() + " pairs for " + sessionName + " seq = " + inactiveSeq);
      // Relationships are gathered for both directions so each pair can be judged at Hx and at Hy.
      PairRelationshipBindingMap directionA = checkByDirection(pairs, inactiveSeq, inactiveDirection);
      PairRelationshipBindingMap directionB = checkByDirection(pairs, inactiveSeq, !inactiveDirection);
      handleFailedOverCheckResults(pairs, inactiveSeq, inactiveDirection, directionA, directionB, force, skipCheck);
      // Runs only after the results have been written to the pairs.
      updateStateMgrInformation(false, false);
    }
    exit(this, METHOD);
  }

  /* ***********************************************************************
   * FailedOver Checks
   * **********************************************************************/

  /**
   * 
   * @param propsedInactiveSeq the proposed inactive sequence
   * @param force check the proposed inactive sequence even when all its targets are available
   * @return true if the session is in one of the fully active states, at least two other
   *         participating, activated MM or GC sequences that are not cascaded 4 site legs exist,
   *         and the proposed inactive sequence is to be checked
   */
  private boolean shouldPerformFailoverCheck(String propsedInactiveSeq, boolean force)
  {
    final String METHOD = "shouldPerformFailoverCheck";
    entry(this, METHOD, propsedInactiveSeq);

    boolean shouldPerformFailoverCheck = false;

    if (sessionStateIsFullyActive())
    {
      Set<String> active = new HashSet<String>();
      Set<String> inactive = new HashSet<String>();

      Collection<SequenceWrapper> seqWrappers = sequences.values();

      for (SequenceWrapper seq : seqWrappers)
      {
        if (seq.getSequenceName().equals(propsedInactiveSeq))
        {
          // Without force, a proposed sequence whose targets are all available is left unchecked.
          if (force || !seq.getSequenceInfo().isAllTargetAvailable())
          {
            inactive.add(propsedInactiveSeq);
          }
        }
        else
        {
          if (isSequenceMMorGC(seq))
          {
            // Only participating, activated legs that are not the cascaded 4 site leg count toward
            // the two needed.
            if (isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && !isCascaded4SiteLeg(seq))
            {
              active.add(seq.getSequenceName());
            }
          }
        }
      }

      trace(this, METHOD, "active = " + active.size() + " inactive = " + inactive.size());

      // Only the proposed sequence can be added to inactive, so its size is 0 or 1. Example: three
      // other legs qualify and the proposed sequence has an unavailable target, giving active 3
      // and inactive 1, so the check runs.
      if ((active.size() >= 2) && (inactive.size() == 1))
      {
        shouldPerformFailoverCheck = true;
      }
    }
    exit(this, METHOD, shouldPerformFailoverCheck);
    return shouldPerformFailoverCheck;
  }

  /*
   * In a 4 site session, the leg between the two sites away from the production role
   * is a cascaded leg and is left out of the failed-over check.
   */
  private boolean isCascaded4SiteLeg(SequenceWrapper seq)
  {
    final String METHOD = "isCascaded4SiteLeg";
    entry(this, METHOD, seq.getSequenceName() + " prodRole" + getProductionRole());
    boolean isCascadedLeg = false;
    if (is4SiteSession(getCopyRules()))
    {
      String prodRole = getProductionRole();

      // With production at H1 or H2 the H3-H4 leg is cascaded; with production at H3 or H4 the
      // H1-H2 leg is. No other leg is ever treated as cascaded.
      if ((prodRole.startsWith("H1") || prodRole.startsWith("H2")) && ("H3-H4".equals(seq.getSequenceName())))
      {
        isCascadedLeg = true;
      }
      else if ((prodRole.startsWith("H3") || prodRole.startsWith("H4")) && ("H1-H2".equals(seq.getSequenceName())))
      {
        isCascadedLeg = true;
      }

    }
    exit(this, METHOD, isCascadedLeg);
    return isCascadedLeg;
  }

  /**
   * 
   * @return true if the session state is one of the fully active states
   */
  public boolean sessionStateIsFullyActive()
  {
    final String METHOD = "sessionStateIsActive";
    entry(this, METHOD);
    boolean sessionIsActive = false;
    if (CopyRules.FULLY_ACTIVE_STATES.contains(getState()))
    {
      sessionIsActive = true;
    }
    exit(this, METHOD, sessionIsActive);
    return sessionIsActive;
  }

  private boolean isSequenceMMorGC(SequenceWrapper seq)
  {
    String baseCopyType = seq.getBaseCopyType();
    // HSIB is accepted along with MM and GC.
    if (!"MM".equals(baseCopyType) && !"GC".equals(baseCopyType)
        && !"HSIB".equals(baseCopyType))
    {
      return false;
    }
    return true;
  }

  private void failedOverCheck(FailOverQueryAction query)
  {
    final String METHOD = "failedOverCheck";
    entry(this, METHOD, query);

    if (query.isSequenceToQueryUnknown())
    {
      failedOverCheck();
    }
    else
    {
      Set<String> active = new HashSet<String>();
      Collection<SequenceWrapper> seqWrappers = sequences.values();

      for (SequenceWrapper seq : seqWrappers)
      {
        // First check to see if the sequence is not participating.  If it is not participating
        // we don't need to care about it and should just skip checking it.
        if (isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && isSequenceMMorGC(seq) && !isCascaded4SiteLeg(seq))
        {
          trace(this, METHOD, "sequence: " + seq.getSequenceName() + " has been activated");
          active.add(seq.getSequenceName());
        }
      }

      boolean doCheck = false;

      // Remove the sequence to query from the set.  Since the sequence is going to
      // be checked and it may have been in the active set.
      active.remove(query.getSequenceToQuery());

      trace(this, METHOD, "twoSeqsStarting: " + query.areTwoSequencesStarting() + " active.size: " + active.size());

      if (query.areTwoSequencesStarting())
      {
        doCheck = true;
      }
      else if (active.size() >= 2)
      {
        doCheck = true;
      }
      else if (active.size() == 1)
      {
        // Check only if the active sequence is NOT the first starting seq
        if (!active.contains(query.getFirstStartingSeq()))
        {
          doCheck = true;
        }
      }

      if (doCheck)
      {
        // skipCheck is true, so the full-activity and leg-count test is not repeated for this
        // query.
        failedOverCheck(query.getSequenceToQuery(), true, false, true);
      }
    }

    exit(this, METHOD);
  }

  public boolean setGroup(String group)
  {
    final String METHOD = "setGroup";
    RMLog.log.entry(this, METHOD, "groupName: " + group);
    boolean modified = getSessionData().setGroup(group);
    if (modified)
    {
      throwSessionInfoEvent();
      throwSessionOverviewEvent();
    }
    RMLog.log.exit(this, METHOD, "was modified: " + modified);
    return modified;
  }

  /* ***********************************************************************
   * For Failed Over purposes
   * **********************************************************************/

  public String getProposedInactiveSequence()
  {
    final String METHOD = "getProposedInactiveSequence";
    entry(this, METHOD);
    String currentProductionSite = getActiveHostLocation();
    String proposedInactiveSequence = getCopyRules().getProposedInactiveSequence(currentProductionSite);
    exit(this, METHOD, proposedInactiveSequence);

    return proposedInactiveSequence;
  }

  public UserDefinedCGNameValidator getCGNameValidator(String seqName)
  {
    final String METHOD = "getCGNameValidator";
    entry(this, METHOD, getSessionName() + " | " + seqName);

    Sequence seq = copyRules.getSequence(seqName);

    // GM master jobs always get the hex validator, whatever the session type or HyperSwap and
    // Hardened Freeze settings.
    if ("GM_MASTER_RELATIONSHIP".equals(seq.getSequenceJob()) || "GM_MASTER_IR_RELATIONSHIP".equals(seq.getSequenceJob()))
    {
      exit(this, METHOD, "UserDefinedHexCGName");
      // Sequence job is GM Master, set to Hex and not user defined
      return new UserDefinedHexCGName();
    }
    else if ("MM".equals(seq.getInternalSeqType()) && isCGNameSupportedForSessionTypeAndSeq(seqName) && !isHSorHFSet(seqName))
    {
      String[] hwTypes = getHwTypes();
      boolean ess = false;
      for (int i = 0; i < hwTypes.length; i++)
      {
        if (hwTypes[i].equalsIgnoreCase("ESS") || hwTypes[i].equalsIgnoreCase("DS6000") || hwTypes[i].equalsIgnoreCase("DS8000"))
        {
          ess = true;
          break;
        }
      }
      if (ess == true)
      {
        exit(this, METHOD, "UserDefinedAlphaNumCgName");
        return new UserDefinedAlphaNumCGName();
      }
    }

    exit(this, METHOD, "NoUserDefinedCGName");

    // Either sequence job is not GM Master, not MM, the sessiontype does not support it, or sequence had HS/HF set
    // so don't set
    return new NoUserDefinedCGName();
  }

  private boolean isCGNameSupportedForSessionTypeAndSeq(String seqName)
  {
    final String METHOD = "isCGNameSupportedForSessionTypeAndSeq";

    boolean isSupported = true;
    String sessType = getCopyRules().getShortName();
    // These session types never allow a user-defined CG name.
    if (sessType.equals("MT_MM_MM") || sessType.equals("MMHyperswap") || sessType.equals("MMBasic") || sessType.equals("MMPracticeOneSite") || sessType.equals("MT_MM_MM_4Site"))
    {
      isSupported = false;
    }

    exit(this, METHOD, isSupported);
    return isSupported;
  }

  private boolean isHSorHFSet(String seqName)
  {
    Hashtable<String, Options> options = getCopyRules().getOptions();
    Options hyperOptions = options.get("HYPERSWAP");

    // A session-wide HYPERSWAP option takes precedence; the per-sequence option is read only when
    // there is no session-wide one, even if the session-wide one is not set.
    if (null != hyperOptions)
    {
      HyperswapOptions hsoptions = (HyperswapOptions) hyperOptions;

      if (hsoptions.isSet())
      {
        return true;
      }
    }
    else
    {
      hyperOptions = options.get("HYPERSWAP" + seqName);

      if (null != hyperOptions)
      {
        // The per sequence HyperSwap option is ignored for role pairs running at site 4.
        if (!isRolePairRunningAtSite4(seqName))
        {
          HyperswapOptions hsoptions = (HyperswapOptions) hyperOptions;

          if (hsoptions.isSet())
          {
            return true;
          }
        }
      }
    }
    // Hardened Freeze is checked whenever HyperSwap did not already return true.
    Options hfOptions = options.get("Hardened Freeze");

    if (null != hfOptions)
    {
      ZOSHardenedFreezeOption hf = (ZOSHardenedFreezeOption) (Object) hfOptions;

      if (hf.isSet())
      {
        return true;
      }
    }

    // Neither HS nor HF is set
    return false;
  }

  public Collection<String> getRolePairsWithSettableCGName()
  {
    Collection<String> settable = new ArrayList<String>();
    for (Sequence seq : copyRules.getSequences().values())
    {
      // Any validator other than NoUserDefinedCGName marks the role pair as settable.
      if (!(getCGNameValidator(seq.name) instanceof NoUserDefinedCGName))
      {
        settable.add(seq.getName());
      }
    }
    return settable;
  }

  private boolean defaultSequenceDirection(String sequence, String productionRole)
  {
    // The copy rules answer first; the fixed three-site table below is used only when they return
    // null.
    Boolean defaultDirection = getCopyRules().defaultSequenceDirection(sequence, productionRole);
    if (defaultDirection != null)
    {
      return defaultDirection;
    }

    // true selects the first role in the sequence name, as getRole reads it. Example: production
    // H2 gives false for H1-H2, so H2 is the role taken.
    if ("H1".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return true;
      if ("H1-H3".equals(sequence))
        return true;
      if ("H2-H3".equals(sequence))
        return true;
    }
    if ("H2".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return false;
      if ("H1-H3".equals(sequence))
        return true;
      if ("H2-H3".equals(sequence))
        return true;
    }
    if ("H3".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return false;
      if ("H1-H3".equals(sequence))
        return false;
      if ("H2-H3".equals(sequence))
        return false;
    }
    // Any other role or sequence, such as production H4 or sequence H3-H4, is rejected here.
    throw new IllegalArgumentException("Don't know " + productionRole + " " + sequence);
  }

  private void handleFailedOverCheckResults(Collection<PairLocal> pairs, String inactiveSeq, boolean inactiveDirection, PairRelationshipBindingMap mapAtHx, PairRelationshipBindingMap mapAtHy,
      boolean force, boolean skipCheck)
  {
    final String METHOD = "handleResults";

    String associatedSeqHx = getAssociatedSequence(inactiveSeq, inactiveDirection, getProductionRole());
    String roleHx = getRole(inactiveSeq, inactiveDirection);

    String associatedSeqHy = getAssociatedSequence(inactiveSeq, !inactiveDirection, getProductionRole());
    String roleHy = getRole(inactiveSeq, !inactiveDirection);
    boolean areHxHyFailedOverErrors = false;

    boolean hasLoggedQueryFailedException = false;

    trace(this, METHOD, "associatedSeqHx = " + associatedSeqHx + " roleHx = " + roleHx + " associatedSeqHy = " + associatedSeqHy + " roleHy = " + roleHy);

    // The eligibility test runs again here, so results are applied only if the session still
    // qualifies; skipCheck bypasses it both here and in the caller.
    if (skipCheck || shouldPerformFailoverCheck(inactiveSeq, force))
    {
      for (PairLocal p : pairs)
      {
        String sourceId = p.getSourceID();

        try
        {
          boolean isHxFailedOver = mapAtHx.isFailedOver(sourceId);
          boolean isHyFailedOver = mapAtHy.isFailedOver(sourceId);

          // Every checked pair first gets IWNR2071I persisted, and the branches below then clear
          // or overwrite its messages and state.
          p.getLastResult().setMsgKey("IWNR2071I");
          Repository.pair.updatePairLastResult(p);

          if (isHxFailedOver && isHyFailedOver)
          {

            // Both Hx and Hy are failed over: clear out the messages and the multi target check,
            // and set the state and consistency as target available

            clearPairMsg(p);

            // Clear out message from the associated pairs
            PairLocal associatedPairHx = findAssociatedPair(p, associatedSeqHx);
            clearPairMsg(associatedPairHx);
            PairLocal associatedPairHy = findAssociatedPair(p, associatedSeqHy);
            clearPairMsg(associatedPairHy);
            Repository.pair.updatePairCheckForMultiTargetFailover(p, false);
            Repository.pair.updatePairStateAndConsistency(p, "Target Available", false, "");

          }
          else if (isHxFailedOver && !isHyFailedOver)
          {
            // Hx is failed over but Hy is not: set the associated pair on Hy as failed
            // and the inactive pair as part failed.
            areHxHyFailedOverErrors = true;
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
            // Hy is the side that is not failed over, so the failed volume is on that side; with
            // inactiveDirection true this passes false and yields the target ID.
            String failedVol = getFailedVolumeId(p /* pair */, !inactiveDirection /* isAtSource */);
            setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
            // Last clear out the message of the associated pair on Hx.
            PairLocal associatedPair = findAssociatedPair(p, associatedSeqHx);
            clearPairMsg(associatedPair);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");

          }
          else if (!isHxFailedOver && isHyFailedOver)
          {
            areHxHyFailedOverErrors = true;
            // Hy is failed over but Hx is not: set the associated pair on Hx as failed
            // and the inactive pair as part failed.
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
            // Hx is the side that is not failed over; with inactiveDirection true this yields the
            // source ID.
            String failedVol = getFailedVolumeId(p /* pair */, inactiveDirection /* isAtSource */);
            setInactivePairAsPartFailed(p, inactiveSeq, failedVol);

            // Last clear out the message of the associated pair on Hy.
            PairLocal associatedPair = findAssociatedPair(p, associatedSeqHy);
            clearPairMsg(associatedPair);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");

          }
          else
          {
            areHxHyFailedOverErrors = true;

            // Neither Hx nor Hy is failed over: set both associated pairs
            // and the inactive pair as failed
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);

            setInactivePairAsFailed(p, inactiveSeq);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");
          }
        }
        catch (QueryFailedException qfe)
        {
          // First time error happens, log exception
          if (!hasLoggedQueryFailedException)
          {
            Log.exception(this, METHOD, qfe);
            hasLoggedQueryFailedException = true;
          }

          p.setState("Unknown");
          p.setLastResult(new CmdResult("IWNR2110E", new String[] { getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() }));
          Repository.pair.updatePairState(p, "Unknown");
          Repository.pair.updatePairLastResult(p);
        }
      }

      // Set if any pair had Hx or Hy not failed over; pairs whose query failed do not set it. With
      // no such pair the status message is removed.
      if (areHxHyFailedOverErrors)
      {
        addStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
      }
      else
      {
        removeStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
      }
    }
  }

  private String getFailedVolumeId(PairLocal pair, boolean isAtSource)
  {
    if (isAtSource)
    {
      return pair.getSourceID();
    }
    else
    {
      return pair.getTargetID();
    }
  }

  /*
   * Sequence is named Hx-Hy - this returns Hx when direction is true, Hy otherwise.
   */
  private String getRole(String inactiveSequence, boolean direction)
  {
    // The name must contain a dash; asking for Hy from a name without one has no second part.
    String[] parts = inactiveSequence.split("-");
    if (direction)
    {
      return parts[0];
    }
    return parts[1];
  }

	
	// Replaces a failover message on the pair with the cleared message.
	private void clearPairMsg(PairLocal p)
	{
		// Only the three keys that this class itself writes (2090E, 2091E, 2092W) count as
		// failover messages. Any other last result, including other errors, is left in place.
		if (p != null && isFailedOverMessage(p.getLastResult()))
		{
			CmdResult msg = new CmdResult("IWNR2071I", new String[]{p.getSessionName(), p.getCopysetID(),
						p.getSourceID(), p.getTargetID()});
			p.setLastResult(msg);
			Repository.pair.updatePairLastResult(p);
		}
	}
	private boolean isFailedOverMessage(CmdResult lastResult)
	{
		if (lastResult == null)
		{
			return false;
		}
		String msgKey = lastResult.getMsgKey();
		if ("IWNR2090E".equals(msgKey))
		{
			return true;
		}
		if ("IWNR2091E".equals(msgKey))
		{
			return true;
		}
		if ("IWNR2092W".equals(msgKey))
		{
			return true;
		}
		return false;
	}
	private void setInactivePairAsFailed(PairLocal p, String sequence)
	{
		// The pair's own failure uses the session name held by this manager rather than the pair's
		// session name, which clearPairMsg uses.
		CmdResult msgForPair = new CmdResult("IWNR2090E", new String[]{sessionName, p.getCopysetID(),
					p.getSourceID(), p.getTargetID(), sequence});
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setInactivePairAsPartFailed(PairLocal p, String sequence, String failedVolume)
	{
		CmdResult msgForPair = new CmdResult("IWNR2091E", new String[]{sessionName, p.getCopysetID(),
					p.getSourceID(), p.getTargetID(), sequence, failedVolume});
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setAssociatedPairAsFailed(PairLocal p, String inactiveSequence,
				String associatedSeq, String role)
	{
		PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
		// With no associated pair in the given sequence, nothing is written.
		if (associatedPair == null)
		{
			return;
		}
		CmdResult currentLastResult = associatedPair.getLastResult(); 
		// An existing error message on the associated pair is kept.
		if (currentLastResult == null || !currentLastResult.isError()) 
		{
			// The associated pair gets only a warning, and only if it holds no error yet, so an
			// earlier failure stays visible.
			CmdResult msg = new CmdResult("IWNR2092W", new String[]{sessionName, associatedPair.getCopysetID(),
						associatedPair.getSourceID(), associatedPair.getTargetID(), associatedSeq, inactiveSequence, role});
			associatedPair.setLastResult(msg);
			Repository.pair.updatePairLastResult(associatedPair);
		}
	}
	//========================================================================================================================
	//========================================================================================================================
	//========================================================================================================================
	private PairRelationshipBindingMap checkByDirection(Collection<PairLocal> pairs , String sequence, boolean direction)
	{
		// On an empty collection, a null relationship array, or failed sub-results, the returned
		// map lacks those sources, and isFailedOver then throws QueryFailedException for them.
		final String METHOD = "checkByDirection";
		PairRelationshipBindingMap bindingMap = new PairRelationshipBindingMap();
		if (pairs.isEmpty())
		{
			return bindingMap;
		}
		Map<String,PairLocal> map = new HashMap<String,PairLocal>();
		for (PairLocal p : pairs)
		{
			p.setDirection(direction);
			// Pairs are keyed by the ID on the side named by direction: the source ID when true,
			// the target ID when false.
			String id = direction ? p.getSourceID() : p.getTargetID();
			map.put(id, p);
		}
		// Check one or more volumes
		RelationshipResult result = RemoteCopyProgressMonitor.queryESSRelationships(pairs, direction, false);
		RelationshipResult[] results = result.getTheResults();
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if (relationships == null) // Nothing found
		{
			return bindingMap;
		}
		// Individual results are only checked when the overall result
		// failed and sub-results are present.
		boolean checkSubResult;
		if (results == null || results.length == 0)
		{
			checkSubResult = false;
		}
		else if (result.isSuccessful())
		{
			checkSubResult = false;
		}
		else
		{
			checkSubResult = true;
		}
		trace(this, METHOD, "relationships length = " + relationships.length);
		int index = 0;
		for (Relationship<?,?> r : relationships)
		{
			ESSContinuousRelationship rel = (ESSContinuousRelationship)r;
			// A null entry still advances the index so that later relationships stay aligned with
			// their sub-results by position.
			if (rel == null) 
			{
				++index;
				continue;
			}
			// Once index reaches results.length, the remaining relationships are bound without a
			// sub-result check.
			if (checkSubResult && index < results.length)
			{
				// Skip relationships whose sub-result failed.
				RelationshipResult subResult = results[index++];
				if (!subResult.isSuccessful())
				{
					continue;
				}
			}
			String sourceId	= rel.getSource().getElementID();
			PairLocal p = map.get(sourceId);
			bindingMap.put(p, rel);
		}
		return bindingMap;
	}
	/*
	 * @returns the sequence associated with the inactive sequence for the given direction and production role.
	 */
	private String getAssociatedSequence(String inactiveSeq, boolean direction, 
				String prodRole)
	{
		final String METHOD = "getAssociatedSequence";
		entry(this, METHOD);
		String associatedSequence = getCopyRules().getAssociatedSequence(inactiveSeq, direction, prodRole);
		exit(this, METHOD, associatedSequence);
		return associatedSequence;
	}

	public String getParallelSequence(String sequence)
	{
		return getParallelSequence(sequence, this.getActiveHostLocation()); 
	}
	/*
	* @param sequence the inactive sequence.
	* @param productionRole the current production role.
	* @returns the parallel sequence for the given production role.
	*/
	private static String getParallelSequence(String sequence, String productionRole)
	{
		// The sequence that replaces the inactive one depends on the production role. For example,
		// with production at H1, an inactive H1-H2 yields H1-H3, and H2-H3, which does not touch
		// H1, yields itself. A null or unknown role or sequence reaches the exception.
		if ("H1".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return "H1-H3"; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return "H1-H2"; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return sequence; // We are notified of H2-H3 inactive state.
		}
		if ("H2".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return "H2-H3"; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return sequence; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return "H1-H2"; // We are notified of H2-H3 inactive state.
		}
		if ("H3".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return sequence; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return "H2-H3"; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return "H1-H3"; // We are notified of H2-H3 inactive state.
		}
		throw new IllegalArgumentException("Unable to handle the case.");		
	}
	/*
	 * @param pair the inactive pair
	 * @param assocatedSequence the sequence in which the associated pair is looked up.
	 */
	private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence)
	{
		return  Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
	}
	/*
	 * Returns copies of the pairs of the sequence; unless forced, only those flagged for multi-target failover checks.
	 */
	private Collection<PairLocal> getPairsToCheck(String sequenceName, boolean force)
	{
		Collection<PairLocal> pairsToCheck = new ArrayList<PairLocal>();
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
		for (PairLocal p : pairs)
		{
			// With force set, every pair of the sequence is returned, whatever its multi-target
			// failover flag.
			if (!force && !p.getCheckForMultiTargetFailover())
			{
				continue;
			}
			pairsToCheck.add(new PairLocal(p));
		}
		return pairsToCheck;
	}	

	private void trace(Object obj, String method, String text)
	{
		Log.trace(obj, method, "== "  + getSessionName() + " == " + text);
	}
	private void entry(Object obj, String method)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == ");
	}
	private void entry(Object obj, String method, String text)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == " + text);
	}
	private void entry(Object obj, String method, Object insert)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == " + insert);
	}
	private void exit(Object obj, String method)
	{
		Log.exit(obj, method, "== "  + getSessionName() + " == ");
	}	
	private void exit(Object obj, String method, Object text)
	{
		Log.exit(obj, method, "== "  + getSessionName() + " == " + text);
	}
	
	public boolean isPurgingConfig()
	{
		return purgingConfig.get();
	}
	/**
	 * This returns false without changing anything when the current value differs from expected.
	 * Only one caller can therefore switch purging from false to true until it is set back.
	 */
	public boolean setPurgingConfig(boolean expected, boolean update)
	{
		return purgingConfig.compareAndSet(expected, update); 
	}
	/**
	 * This returns the live table, not a copy, so callers share and modify the same map.
	 */
	public Hashtable<String, StatusMessage> getStatusMessages() {
		return statusMessages;
	}

	public boolean getEnableNormalGCSession(){
		return this.enableNormalGCSession;
	}
	
	public void setEnableNormalGCSession(boolean enableNormalGCSession){
		this.enableNormalGCSession=enableNormalGCSession;
	}

}
