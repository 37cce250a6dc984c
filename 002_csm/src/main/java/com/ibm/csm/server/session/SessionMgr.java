package com.ibm.csm.server.session;

import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.permission.CreateSessionPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.security.CSMSecurityWrapper;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.gm.GMSharedMasterLock;
import com.ibm.csm.server.session.events.ConsistencyGroupChangeListener;
import com.ibm.csm.server.session.events.DeviceChangeEventListener;
import com.ibm.csm.server.session.events.ElementChangeEventListener;
import com.ibm.csm.server.session.events.EventLostListener;
import com.ibm.csm.server.session.events.GMProgressChangeListener;
import com.ibm.csm.server.session.events.PairStateChangeListener;
import com.ibm.csm.server.session.events.SiteLocationEventListener;
import com.ibm.csm.server.session.events.VolumeRepositoryEventListener;
import com.ibm.csm.server.session.policy.CopyRulesHelper;
import com.ibm.csm.server.session.policy.actions.ThreadAction;
import com.ibm.csm.server.session.polling.ESSSGCBackupStateMonitor;
import com.ibm.csm.server.session.polling.PollingManager;
import com.ibm.csm.server.session.polling.XIVGMRPOMonitor;
import com.ibm.csm.server.session.polling.XIVRemoteCopyMonitor;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.util.Validation;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.cache.IPairRepository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.util.PropertyReader;
import java.util.Vector;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.checkcmd.SnapshotCmdChecker;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.driver.query.SessionNameDriverFilter;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import com.ibm.csm.common.events.RunCmdDCEvent;
import com.ibm.csm.common.events.SnapGroupCmdDCEvent;
import com.ibm.csm.common.policy.IOperation;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.server.emperor.Emperor;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CheckBinarySessionOptionAction;
import com.ibm.csm.common.policy.CheckIfHeartbeatOnAction;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.ForceStateMgrUpdateAction;
import com.ibm.csm.common.policy.IOSFlashAction;
import com.ibm.csm.common.policy.NoOpAction;
import com.ibm.csm.common.policy.OperationAction;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.OperationBreakOnSuccessAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.StepBreakOnErrorAction;
import com.ibm.csm.common.policy.StepBreakOnInfoAction;
import com.ibm.csm.common.policy.StepBreakOnSuccessAction;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.OptionParameter;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.ClearStatusMessageAction;
import com.ibm.csm.common.policy.status.SetStatusMessageAction;
import com.ibm.csm.server.diagnostics.DiagnosticsRunner;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.SVCFCDriver;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.Callable;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.events.SetCGNameDCEvent;
import com.ibm.csm.common.events.SetOptionsDCEvent;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.lib.SessionEvents;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.util.StringUtil;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.replication.ResourceNotFoundException;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.Volume;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.communication.SessionRPOAlertListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.ec.svc.SVCElementHelper;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.DiagnosticPermission;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.SessionVolumeMap;
import com.ibm.csm.common.results.query.SessionVolumeSequenceInfo;
import com.ibm.csm.server.diagnostics.DiagnosticsPackager;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.session.policy.actions.CheckFailedFCPolling;
import java.util.concurrent.TimeUnit;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.log.db.AbstractReportingDB;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.util.PropertyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import com.ibm.csm.common.events.ModifyTaskDCEvent;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.session.schedule.ScheduleManager;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;

public class SessionMgr implements SessionMgrInterface, CSMComponent{

	private static final String CLAZZ = SessionMgr.class.getName();

	/** The Maximum Length for an input String Parameter.*/
  	public static final int MAX_INPUT_STR_LENGTH = 250;

	/** A empty string. */
	public static final String EMPTY_STR = "";

	public static final String ADD_COPY_SETS = "AddCopySets";

	private static final int LOCK_WAIT_TIME_MS = 2000;

	public static final int MAX_STATE_MGR_RETRY_COUNT = 60;

	private static final String EXPORT_RPO_DATE_FORMAT = "yyyy-MM-dd";

	private static final String NO_CMD = "";

	private static final long SEC_IN_MS = 1000L;

	private static PairStateChangeListener pscl = null;
	private static ConsistencyGroupChangeListener cgcl = null;
	private static DeviceChangeEventListener dcel = null;
	private static EventLostListener ell = null;
	private static ElementChangeEventListener emel = null;
	private static SiteLocationEventListener slel = null;
	private static VolumeRepositoryEventListener vrel = null;
	private static GMProgressChangeListener gmpcl = null;

	/*
	 * threadpool for runSplitters is configurable
	 */

	private static final int MINIMUM_MAX_RUNSPLITTER_THREADPOOL_SIZE = 16;
	private static final int DEFAULT_MAX_RUNSPLITTER_THREADPOOL_SIZE = 64;
	/**
	 * The configured value is raised to at least 16, so a setting of 8 yields 16, while 100 stays
	 * 100. No upper bound is applied.
	 */
	private static final int MAX_RUNSPLITTER_THREADPOOL_SIZE = 
		Math.max(MINIMUM_MAX_RUNSPLITTER_THREADPOOL_SIZE,
			CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr." +
				"max_runsplitter_threadpool_size",
				DEFAULT_MAX_RUNSPLITTER_THREADPOOL_SIZE));
	private static final int MINIMUM_CORE_RUNSPLITTER_THREADPOOL_SIZE = 1;
	private static final int DEFAULT_CORE_RUNSPLITTER_THREADPOOL_SIZE = 1;
	/**
	 * A configured core size below 1 (e.g. 0 or a negative value) is raised to 1, so the pool
	 * always keeps at least one core thread.
	 */
	private static final int CORE_RUNSPLITTER_THREADPOOL_SIZE =
		Math.max(MINIMUM_CORE_RUNSPLITTER_THREADPOOL_SIZE,
			CSMConfiguration.get(
				"com.ibm.csm.server.session.SessionMgr." +
					"core_runsplitter_threadpool_size",
					DEFAULT_CORE_RUNSPLITTER_THREADPOOL_SIZE));

	private static final long DEFAULT_RUNSPLITTER_THREADPOOL_TIMEOUT = 5000;
	private static final long MINIMUM_RUNSPLITTER_THREADPOOL_TIMEOUT = 5000;
	/**
	 * Timeouts under 5000 ms are raised to 5000, so the setting can lengthen but never shorten the
	 * pool timeout.
	 */
	private static final long RUNSPLITTER_THREADPOOL_TIMEOUT =
			Math.max(
				MINIMUM_RUNSPLITTER_THREADPOOL_TIMEOUT,
				CSMConfiguration.get(
					"com.ibm.csm.server.session.SessionMgr." +
						"runsplitter_threadpool_timeout",
						DEFAULT_RUNSPLITTER_THREADPOOL_TIMEOUT));
	private static ThreadPoolExecutor runSplitterExecutorService = null;

	/*
	 * threadpool for sesssion suspend is configurable
	 */

	private static final int MINIMUM_MAX_SUSPEND_THREADPOOL_SIZE = 4;
	private static final int DEFAULT_MAX_SUSPEND_THREADPOOL_SIZE = 16;
	/**
	 * Same clamp as the run splitter pool: a configured value below 4 becomes 4, and the default
	 * is 16.
	 */
	private static final int MAX_SUSPEND_THREADPOOL_SIZE = 
		Math.max(MINIMUM_MAX_SUSPEND_THREADPOOL_SIZE,
			CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr." +
				"max_suspend_threadpool_size",DEFAULT_MAX_SUSPEND_THREADPOOL_SIZE));
	private static final int MINIMUM_CORE_SUSPEND_THREADPOOL_SIZE = 1;
	private static final int DEFAULT_CORE_SUSPEND_THREADPOOL_SIZE = 1;
	private static final int CORE_SUSPEND_THREADPOOL_SIZE =
		Math.max(MINIMUM_CORE_SUSPEND_THREADPOOL_SIZE,
			CSMConfiguration.get(
				"com.ibm.csm.server.session.SessionMgr." +
				"core_suspend_threadpool_size",
					DEFAULT_CORE_SUSPEND_THREADPOOL_SIZE));
	private static final long DEFAULT_SUSPEND_THREADPOOL_TIMEOUT = 5000;
	private static final long MINIMUM_SUSPEND_THREADPOOL_TIMEOUT = 5000;
	private static final long SUSPEND_THREADPOOL_TIMEOUT =
			Math.max(MINIMUM_SUSPEND_THREADPOOL_TIMEOUT,
				CSMConfiguration.get(
					"com.ibm.csm.server.session.SessionMgr.suspend_threadpool_timeout",
						DEFAULT_SUSPEND_THREADPOOL_TIMEOUT));
	private static ThreadPoolExecutor suspendExecutorService = null;

	/**
	 * Unlike the pool settings, this is not clamped. The default is 3 * 60 * 1000 = 180000 ms
	 * (three minutes).
	 */
	private static final long MAX_SHUTDOWN_WAIT_TIME =
		CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.max_shutdown_wait_time", 3*60*1000L);

	private boolean isSessionMgrRunning = false;

	/**
	 * A map of the state mgrs for each session, keyed by session name
	 */
	protected static final Map<String, StateMgr> sessionMap = new ConcurrentHashMap<String, StateMgr>();

	private static final int NUM_BEFORE_NEXT_SESSION_UPDATE = 30;

	private PollingManager pollingMgr = null;

	/**
	 *  Table of sessions that need to be checked for state discovery
	 */
	private static Hashtable<String, Date> sessionStateCheckList = new Hashtable<String, Date>();

	/**
	 * Min interval at which a session state is checked, in minutes.
	 */
	private static int sessionStateCheckMinIntervalMin = 15;

	/**
	 * Min interval at which a session state is checked, in milliseconds.
	 */
	private static long sessionStateCheckMinIntervalMillis = sessionStateCheckMinIntervalMin * 60L * 1000L;

	/**
	 * Worked value: 15 minutes * 60 * 1000 = 900000 ms. Only the minutes field feeds this at class
	 * load, so changing the minutes later does not update it.
	 */
	private HashMap<String, Long> lastCommandTime = new HashMap<String, Long>(1);

	public HashMap<String, ThreadAction> runningThreadActionList = new HashMap<String, ThreadAction>();

	private boolean isSessionRestarting = true;

	public static final int MAX_LOG_COUNT = 1024;

	private static HashMap<String, HashMap<String, Set<Integer>>> GMSessionIdsInUse = null;

	private volatile XIVGMRPOMonitor xivGMRpoMonitor = null;

	private volatile XIVRemoteCopyMonitor xivRemoteCopyMonitor = null;

	private volatile ESSSGCBackupStateMonitor essSGCBackupStateMonitor = null;

	private static final Pattern ILLEGAL_DESCRIPTION_CHARS = Pattern.compile("[<>&]");

	private final Object DELETE_LOCK = new Object();

	private static HashMap<String, GMSharedMasterLock> gmMasterLocks = new HashMap<String, GMSharedMasterLock>();


	/**
	 * Listener setup failures are logged and swallowed, so construction always completes even if
	 * some listeners stay null.
	 */
	public SessionMgr() {
		try {
			createListeners(this);
		} catch (Exception e1) {
			Log.exception(this, "exception", e1);
		}
	}

	/**
	 * The listener fields are static, so each new SessionMgr replaces the listeners of any earlier
	 * one. It also resets GMSessionIdsInUse to an empty map.
	 */
	private static void createListeners(SessionMgr theSessionMgr) {
		pscl = new PairStateChangeListener();
		cgcl = new ConsistencyGroupChangeListener(theSessionMgr);
		dcel = new DeviceChangeEventListener();
		ell = new EventLostListener();
		emel = new ElementChangeEventListener();
		slel = new SiteLocationEventListener();
		vrel = new VolumeRepositoryEventListener();
		gmpcl = new GMProgressChangeListener();
		GMSessionIdsInUse = new HashMap<String, HashMap<String,Set<Integer>>>();
	}

	/**
	 * restartSessionMgr() - Re-initializes the pair repository, the group manager,
	 * the state mgrs of all sessions in the database and the topology repository.
	 */
	public void restartSessionMgr() {
		// Stays true until the finally block below, so it is reset even when startup throws.
		isSessionRestarting = true;
		int numSessionsOnServer = 0;

		try {
			Log.trace(this,"restartSessionMgr", "Initializing pair repository..." );
			Repository.pair.initialize();
			GroupMgr.getInstance().startup();
			Collection<SessionLocal> sessions = SessionDBCmdHandler.findAllSessions();
			Iterator<SessionLocal> sessIterator = sessions.iterator();
			numSessionsOnServer = 0;
			Log.trace(this,"restartSessionMgr", "loop on sessions and create state mgrs");
			// Cleared before reloading, so sessions deleted from the database do not survive a
			// restart in the map.
			sessionMap.clear();

			while( sessIterator.hasNext() ){

				SessionLocal session = sessIterator.next();

                try {
                	Log.trace(this,"restartSessionMgr", "creating statemgr for session "+ session .getSessionName());
                	// A RuntimeException for one session is logged and that session is left out of
                	// the map; the remaining sessions still load and are counted.
                	sessionMap.put( session.getSessionName(), createStateMgrForStartup(session) );
                	numSessionsOnServer++;

                } catch (RuntimeException e1) {
                    Log.exception(this, "restartSessionMgr", e1);
                }
			}

			Log.trace(this,"restartSessionMgr", "done creating state mgrs");

			// Startup handlers run only after every state mgr is in the map, so a handler that
			// looks up another session can find it.
			for (StateMgr sm: sessionMap.values()) {
				Log.trace(this,"restartSessionMgr", "do startup of state mgr for session "+ sm.getSessionName());
				sm.startStartupHandler();
			}
		} catch (Exception e) {
            Log.exception(this, "exception starting up sessionmgr", e);
		}
		finally {
			isSessionRestarting = false;
		}
		Log.trace(this,"SessionMgr", "number of sessions on the server at startup is "+ numSessionsOnServer);

		Log.trace(this,"restartSessionMgr", "Initializing topology repository..." );
		// Outside the try, so the topology repository is initialized even when the session startup
		// above failed and was logged.
		Repository.topologyRepo.initialize();
	}


	/**
	 * Checks the permission. Used for controlling if the user can do anything to the Session Mgr.
	 * @param permissionType  The permission.
	 */
	protected void checkPermission( final RMPermission permissionType ) {
        CSMAccessController.checkPermission( permissionType );
	}


    /**
     * Checks the permission of the given principal.
     * @param principal
     * @param permissionType
     */
    protected void checkPermission( final CSMPrincipal principal,
            final RMPermission permissionType ) {
        CSMAccessController.checkPermission( principal, permissionType );
    }


	public CheckCompatibilityResult checkCompatibility( int clientAPI_version_num ) {
		ComponentVersion version = CSMVersionFinder.getComponentVersion( "csmserver" );

		// Clients at API version 4 or later get IWNR1042I. Older clients get IWNR1043E with the
		// server version as insert. Both report 4 as the server API level.
		if( clientAPI_version_num >= 4 ){
			return new CheckCompatibilityResult("IWNR1042I", new String[0], version.getVersion(),
					4,version.getBuildLevel());
		} else {
			return new CheckCompatibilityResult("IWNR1043E", new String[]{ version.getVersion() },
					version.getVersion(), 4,version.getBuildLevel());
		}
	}

	protected SessionDBCmdHandler getSessionDBCmdHandler() {
		return new SessionDBCmdHandler();
	}

	protected StateMgr buildNewStateMgr(String sessionName, CopyRules rules, String description, String prodRole) {
		// Pick the state mgr type based on the copy rules.
		if (rules instanceof SnapshotRules) {
		  return new SnapSessionStateMgr(sessionName, rules, description, prodRole);
		}
		else {
	        return new StateMgr(sessionName, rules, description, prodRole);
		}
	}

	protected StateMgr createStateMgrForStartup(SessionLocal sessionLocal) {
		// Pick the state mgr type based on the copy rules loaded from the db.
		CopyRules rules = sessionLocal.getCopyRules();
		if (rules instanceof SnapshotRules) {
			  return new SnapSessionStateMgr(sessionLocal);
		}
		else {
	        return new StateMgr(sessionLocal);
		}
	}

	protected void addPermission( final String sessionName ) throws Exception {
		CSMPrincipal currUser = CSMAccessController.getCurrentUser();

		// Add the session permission for the newly created Session.
		if( !CSMAccessController.isAdministrator( currUser ) ) {

			final String nameOfSession = sessionName;

			new CSMSecurityWrapper( ) {
				@Override
				public Object doWork( ) {
					// create a new SessionPermission object
					boolean newDefaultOperatorActions = CSMConfiguration.get("com.ibm.csm.new.operator.actions",true);
					String[] operatorActions = SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS;
					// With com.ibm.csm.new.operator.actions set to false, the permission is built
					// with null actions instead of the new operator defaults.
					if(!newDefaultOperatorActions){
						operatorActions = null;
					}

					CSMAccessController.grantPermission( currUser,
							new SessionPermission( nameOfSession, operatorActions ) );
					return null;
				}
			}.run();
		}
	}

	protected void logMessage( Object type, String method, CmdResult result ) {
		Log.message(type, method, result);
	}

	protected void logExit( String method, String message ) {
		Log.exit(method, message);
    }

	protected void logExit( Object type, String method, String message ) {
		Log.exit( type, method, message );
    }

	/**
	 * Null stays null so the caller's null check can report its own message ID. Otherwise only
	 * surrounding whitespace is removed.
	 */
	private String trimArg(String value) {
		if(value != null){
			return value.trim();
		}
		return value;
	}

	private String trimArgOrDefaultIfNull(String value, String defaultValue) {
		if(value != null){
			return value.trim();
		}
		return defaultValue;
	}

	private void checkArgIs(boolean expression, String msgID,
			String[] inserts) {
			this.checkArgIs(expression, new RMCmdResult(msgID, inserts));
	}

	/**
	 * Failures surface as BadArgumentException carrying the result. The public
	 * createSession/destroySession wrappers turn it back into the returned result.
	 */
	private void checkArgIs(boolean expression, CmdResult result) {
	if (expression)
			return;

		throw new BadArgumentException(result);
	}

	static class BadArgumentException extends RuntimeException {
			private static final long serialVersionUID = 1L;
		private final CmdResult result;

			public BadArgumentException(CmdResult result) {
				this.result = result;
			}

			public CmdResult getCmdResult() {
				return result;
		}
	}

	public RMCmdResult createSession(String sessionName, String rulesName, String description) {

		RMCmdResult result;
		try {
			result = _createSession(sessionName, rulesName, description);
		} catch (BadArgumentException bae) {
			result = (RMCmdResult)bae.getCmdResult();
		}
		// Both paths, normal and bad argument, get the session name and are logged here.
		result.setSession( sessionName );
		logMessage(this, "createSession", result);
		return result;
	}

	private RMCmdResult _createSession(String sessionName, String rulesName, String description) {
		final String METHOD =  "_createSession";
		Log.keyEntry(this, METHOD, sessionName, sessionName);
		Log.entry(this, METHOD, "createSession copyRules: " + rulesName);
		// Permission is checked before any argument validation, so an unauthorized caller fails
		// regardless of input.
		checkPermission( CreateSessionPermission.permission );

		sessionName = trimArg(sessionName);
		rulesName = trimArg(rulesName);
		// Description defaults to "" so the length and character checks below never see null.
		description = trimArgOrDefaultIfNull(description, EMPTY_STR);

		// The null check must come before the empty check and any length call on sessionName.
		checkArgIs(sessionName != null, "IWNR1153E", new String[] {});
		checkArgIs(!EMPTY_STR.equals(sessionName), "IWNR1153E", new String[] {});
		checkArgIs(rulesName != null, "IWNR1151E", new String[]{});
		checkArgIs(description.length() <= MAX_INPUT_STR_LENGTH, "IWNR1195E", new String[]{ sessionName, Integer.toString(MAX_INPUT_STR_LENGTH) });

		// Descriptions with <, > or & are rejected with the same message ID as an overlong
		// description. This path returns the result rather than throwing.
		if( ILLEGAL_DESCRIPTION_CHARS.matcher(description).find() ){
			RMCmdResult results = new RMCmdResult();
			results.setMsgKey("IWNR1195E");
			results.setInserts(new String[]{sessionName, Integer.toString(MAX_INPUT_STR_LENGTH)});
			Log.message(this, METHOD, results);
			return results;
		}
		CopyRules rules = CopyRulesHelper.getCopyRules(rulesName);
		if (rules == null) {
			RMCmdResult results = new RMCmdResult();
			results.setMsgKey("IWNR1178E");
			results.setInserts(new String[]{sessionName, CopyRulesManager.shortNameToFullName(rulesName)});
			throw new BadArgumentException(results);
		}
		// The name length limit depends on the copy rules, so it can only be checked after the
		// rules are resolved.
		checkArgIs(sessionName.length() <= rules.getMaximumSessionNameLength(), "IWNR1194E", new String[] { Integer.toString(rules.getMaximumSessionNameLength()) });		
		checkArgIs( Validation.isValidSessionNameChars( sessionName ), "IWNR1023E", new String[]{} );

		RMCmdResult results = new RMCmdResult( "IWNR1021I", new String[]{ sessionName }, new Date() );

		SessionDBCmdHandler sdb = getSessionDBCmdHandler();
		try {
			// Auto-commit is off so the session row and all its sequence rows commit together or
			// not at all.
			sdb.setAutoCommit( false );

        	//  Check whether a session with this name already exists.
        	ResultSet res = sdb.query( "SELECT * FROM REPMGR.SESSION1 WHERE SESSIONNAME = ?", new Object[]{ sessionName } );

        	// Any existing row with this name means the name is taken. That case is reported as
        	// IWNR1019E via the catch below.
        	if ( res.next() ) {
        		DuplicateKeyException dke = new DuplicateKeyException( "Session Already Exists:" + sessionName, new Exception() );
        		throw dke;
        	}

			res.close();
			String prodRole = rules.getStartingProductionRole();
			sdb.insertSession( sessionName, rules, NO_CMD, "Defined", description, "", prodRole);
			Hashtable<String, Sequence> sequenceMap = rules.getSequences();
			for( Sequence seq : sequenceMap.values() ) {
				sdb.insertSequence( sessionName, seq.getName(), seq.getSequenceDirection() );
			}

			sdb.commit();

			// The state mgr is built and registered only after the commit, so the map never holds
			// a session missing from the database.
			StateMgr stateMgr = buildNewStateMgr( sessionName, rules, description, prodRole);
			sessionMap.put( sessionName, stateMgr );
			// Registered in the map before the permission grant and the startup handler. A failure
			// in either leaves the committed session in place and reports IWNR1020E.
			addPermission( sessionName );

			stateMgr.startStartupHandler();

		 } catch (DuplicateKeyException rmdke) {
         	Log.exception( this, "createSession, duplicate key exception", rmdke );
       		results.setMsgKey("IWNR1019E");
        	try {
        		sdb.rollback();
        	}catch(Exception eee){
        		Log.exception( this, "exception rolling back after session creation error", eee );
        	}
		 } catch (CSMDBException rmdbe) {
			Log.exception( this, "createSession", rmdbe );
			results.setMsgKey("IWNR1020E");
			try {
        		sdb.rollback();
        	}catch(Exception eee){
        		Log.exception( this, "exception rolling back after session creation error", eee );
        	}
		} catch (Exception e) {
			Log.exception(this, "createSession unexpected error", e);
			results.setMsgKey("IWNR1020E");
		} finally {
			if ( sdb != null ) { try { sdb.close(); }catch(Exception eee){ Log.exception( this, "createSession: error closing connection", eee ); } }
		}

		Log.exit( this, METHOD );
		return( results );
	}

	public RMCmdResult destroySession(String sessionName) {
		RMCmdResult result;
		try {
			result = _destroySession(sessionName);
		} catch (BadArgumentException bae) {
			result = (RMCmdResult)bae.getCmdResult();
		}

		result.setSession(sessionName);
		logMessage( this, "destroySession", result );
		return result;
    }

	private RMCmdResult _destroySession(String sessionName) {
		final String METHOD =  "_destroySession";
		Log.keyEntry( this, METHOD, sessionName, sessionName );

		checkPermission( new SessionPermission(sessionName, "destroySession"));

		sessionName = trimArg(sessionName);

		checkArgIs(sessionName != null, "IWNR1156E", new String[] {});
		checkArgIs(!EMPTY_STR.equals(sessionName), "IWNR1156E", new String[] {});
		// A name longer than 250 characters cannot exist, so it is reported with the same
		// not-found message as a missing session.
		checkArgIs(sessionName.length() <= MAX_INPUT_STR_LENGTH, "IWNR1024E", new String[]{ sessionName } );

		SessionLocal sess = findSession( sessionName );
		checkArgIs(sess != null, "IWNR1024E", new String[]{ sessionName } );

		final StateMgr stateMgr = tryToGetStateMgr( sessionName );
		if (stateMgr == null) {
            return new RMCmdResult( "IWNR1094E", new String[]{ sessionName } );
        }

		// Read once before locking, so the state check and the log package decision below agree.
		final boolean skipSessionStateCheck = isSkipSessionStateCheckSet();
		final RMCmdResult result;

		// DELETE_LOCK serializes destroys made through this instance. The session lock then blocks
		// other work on the same session.
		synchronized (DELETE_LOCK) {
            boolean lockheld = false;
            try {
            	stateMgr.getSessionLock().lockSession();
                // Set only after lockSession returns, so the finally block never unlocks a lock
                // that was not acquired. This includes the early IWNR1070E return.
                lockheld = true;

    			String sessionState = stateMgr.getState();

    			// To destroy a session it has to be in "Defined", unless the state check is skipped
    			if (!"Defined".equals(sessionState) && !skipSessionStateCheck) {
    				return new RMCmdResult( "IWNR1070E", new String[]{ sessionName, sessionState } );
    			}

    			// get the driver locals and remove them...
    			Collection<CmdResult> driverResults = new ArrayList<CmdResult>();
    			// Hardware drivers are destroyed only in the Defined state. A forced removal of a
    			// session in any other state leaves the hardware untouched.
    			if("Defined".equals(sessionState)){
    				Collection<DriverLocal> driverCollection = Repository.driver.findDriverLocalsBySession(sessionName);

    				for(DriverLocal dl : driverCollection){
    					DriverControl dc = dl.getCgInfo();
    					driverResults.addAll(dc.destroy());

    				}
    			}
    			result = destroySessionRelatedArtifacts( stateMgr );

    			if (!driverResults.isEmpty()) {
    				// Driver failures turn an otherwise successful result into IWNR1330E. An
    				// already failing result keeps its own key. Either way the driver results are
    				// appended.
    				if (result.isSuccessful()) {
    					result.setMsgKey("IWNR1330E");
    					result.setInserts(new String[]{ sessionName  });
    				}
    				result.appendMsg(driverResults.toArray(new CmdResult[driverResults.size()]));
    			}
    			clearRPOReportingDB(sessionName);
            } finally {
                if (lockheld) {
                    stateMgr.getSessionLock().unlockSession();
                }
            }
		}

		if(skipSessionStateCheck){

			Log.keyEvent(this, METHOD, "*************************** Remove Session but do not touch hardware...forcing log package *********************", sessionName);
			// Runs after both locks are released, so collecting the log package does not block
			// other destroys.
			makeLogPackageNoPermissionCheck();
			Log.keyEvent(this, METHOD, "*************************** Remove Session but do not touch hardware...forcing log package complete *********************", sessionName);
		}

		Log.exit( this, METHOD );
        return result;
	}

	/**
	 * Removes both the LSS out-of-sync history and the RPO data for the session from the reporting
	 * database.
	 */
	protected void clearRPOReportingDB(String sessionName){
		ReportingDB.getReportingDB(DB.getDB().getDatasource()).deleteLssOOsHistory(sessionName);
		ReportingDB.getReportingDB(DB.getDB().getDatasource()).deleteSessionRPO(sessionName);
	}

	
   private RMCmdResult destroySessionRelatedArtifacts(StateMgr stateMgr) {
      final String METHOD = "destroySessionRelatedArtifacts";
      String sessionName = stateMgr.getSessionName();
      SessionDBCmdHandler sessDBCmdHandler =  null;
      try {
         sessDBCmdHandler = buildSessionDBCmdHandler();
         // All deletes below belong to one transaction on this handler, so a failure in any step
         // rolls back the handler's deletes together.
         sessDBCmdHandler.setAutoCommit(false);
         Log.trace(this, METHOD, "Before remove of all copysets");
         sessDBCmdHandler.deleteAllCopysets(sessionName);

         Log.trace(this, METHOD, "Before remove of all pairs");
         getPairRepository().deleteAllPairs(sessionName);

         Log.trace(this, METHOD, "Before remove of all points");
         sessDBCmdHandler.deleteAllPoints(sessionName);

         Log.trace(this, METHOD, "Before remove of all drivers");
         Repository.driver.deleteAllDrivers(sessionName, sessDBCmdHandler);

         Log.trace(this, METHOD, "Before remove of all locations");
         for (SessionSite site : stateMgr.getSessionSites()) {
            sessDBCmdHandler.deleteAllLocationsForSite(sessionName, site.getName());
         }

         Log.trace(this, METHOD, "Before remove all sequences");
         for (Sequence seq : stateMgr.getCopyRules().getSequences().values()) {
            sessDBCmdHandler.deleteSequence(sessionName, seq.getName());
         }

         Log.trace(this, METHOD, "Before remove of the session");
         sessDBCmdHandler.deleteSession(sessionName);

         // Last step of the transaction
         sessDBCmdHandler.commit();
         // The in-memory state manager is dropped and destroyed only after the commit succeeds, so
         // a failed delete leaves the session still registered and usable.
         sessionMap.remove(sessionName);
         stateMgr.destroySession();
         Log.trace(this, METHOD, "Now revoking all access to the session.");
         // Access is revoked last, once the session no longer exists in the database or in the
         // session map.
         revokeAllAccessToSession(sessionName);
         String[] resultsInserts = {sessionName};
         RMCmdResult results = new RMCmdResult("IWNR1022I", resultsInserts, new Date());
         return results;
      }
      catch (CSMDBException rmdbe) {
         // Every failure maps to IWNR1025E. The rollback's own failure is only logged, so the
         // original error still decides the result.
         Log.exception(this, METHOD, rmdbe);
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.rollback();
            }
            catch (CSMDBException e) {
               Log.exception(this, METHOD, e);
            }
         }
         return new RMCmdResult("IWNR1025E", new String[] {sessionName});
      }
      catch (Exception rmdbe) {
         Log.exception(this, METHOD, rmdbe);
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.rollback();
            }
            catch (CSMDBException e) {
               Log.exception(this, METHOD, e);
            }
         }
         return new RMCmdResult("IWNR1025E", new String[] {sessionName});
      }
      finally {
         // The handler is closed on every path, including early success and failed rollback.
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.close();
            }
            catch (Exception e) {
               Log.exception(this, "destroySession: error closing connection", e);
            }
         }
      }
   }

   protected void revokeAllAccessToSession(final String sessionName) throws Exception {
      new CSMSecurityWrapper() {
         public Object doWork() {
            CSMAccessController.revokeAllAccessToSession(new SessionPermission(sessionName));
            return null;
         }
      }.run();
   }

   protected IPairRepository getPairRepository() {
      return Repository.pair;
   }

   protected SessionDBCmdHandler buildSessionDBCmdHandler() {
      return new SessionDBCmdHandler();
   }

   /**
    * Any failure reading the configuration is logged and treated as false. Boolean.valueOf yields
    * true only for "true" in any case, so typos or other values also mean false.
    */
   protected boolean isSkipSessionStateCheckSet() {
      final String METHOD = "isSkipSessionStateCheckSet";
      boolean skipSessionStateCheck = false;

      try {
         PropertyReader csmProps = CSMConfiguration.getUpdatedCSMProperties();
         // Get the property from the CSM configuration which lets us know what
         // CSM will do if we are trying to delete a session which is currently in an
         // active state...
         skipSessionStateCheck = Boolean.valueOf(
               csmProps.getPropertyValue("csm.server.support.allow_active_session_deletion", "false"));
         Log.trace(this, METHOD, "skipSessionStateCheck = " + skipSessionStateCheck);
      }
      catch (Exception e) {
         Log.exception(this, METHOD, e);
      }

      return skipSessionStateCheck;
   }

   protected StateMgr tryToGetStateMgr(String sessionName) {
      final String METHOD = "tryToGetStateMgr";
      StateMgr stateMgr = null;

      try {
         // Up to 59 attempts with a 2-second sleep after each miss, so a session that never yields
         // its state manager blocks the caller for about 118 seconds before null is returned.
         // Callers must handle that null.
         for (int z = 1; z < MAX_STATE_MGR_RETRY_COUNT; z++) {
            Log.trace(this, METHOD, "Obtaining lock attempt number " + z);
            stateMgr = StateMgr.getStateMgrWithChecking(sessionName);
            if (stateMgr != null)
               return stateMgr;
            try {
               Thread.sleep(LOCK_WAIT_TIME_MS);
            }
            catch (InterruptedException ie) {
               // An interrupt does not end the wait; the loop simply goes on to the next attempt.
               Log.trace(this, METHOD, "Sleep interrupted... will just try again");
            }
         }
         return stateMgr;
      }
      catch (SessionNoLongerExistsException e) {
         // A session deleted while we wait becomes a BadArgumentException carrying IWNR1024E,
         // which the command entry points turn into their returned result.
         throw new BadArgumentException(new RMCmdResult("IWNR1024E", new String[] {sessionName}));
      }
   }

   public RMCmdResult createCopyset(String sessionName, CopySet[] copysets) {
      return createCopyset(sessionName, copysets, null);
   }

   /**
    * The permission check comes first, so a caller without addCopySet rights cannot even queue a
    * dual-control request.
    */
   public RMCmdResult createCopyset(String sessionName, CopySet[] copysets, CommandStatusListener commandStatusListener) {
      checkPermission(new SessionPermission(sessionName, "addCopySet"));
      DualControlManager dcMgr = DualControlManager.getDualControlManager();
	  // With dual control on, an outside request is only recorded for approval and no copysets are
	  // created now. Internal callers bypass this.
	  if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
		 return createCopySetsWithDualControl(dcMgr, sessionName, copysets, commandStatusListener);
	  }
	  else {
         RMCmdResult result;
         try {
            result = createCopySetInternal(sessionName, copysets, commandStatusListener);
         } catch (BadArgumentException bae) {
            result = (RMCmdResult) bae.getCmdResult();
         }
         result.setSession(sessionName);
         logMessage(this, "createCopyset", result);
         return result;
 	  }
   }

   /**
    * Runs an approved dual-control request. Permission is checked against the user who made the
    * request, not the approver, and the pending-request status message is cleared before the
    * copysets are added.
    */
   public RMCmdResult createCopyset(CopysetActionDCEvent event) {
	  checkPermission(new CSMPrincipal(event.getRequestingUser()),
	                  new SessionPermission(event.getSession(), "addCopySet"));
	  StateMgr sm = getSessionStateMgr(event.getSession());
	  sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
      RMCmdResult result;
	  try {
         result = createCopySetInternal(event.getSession(),
                                        event.getCopysets(),
                                        event.getCommandStatusListener());
      } catch (BadArgumentException bae) {
         result = (RMCmdResult) bae.getCmdResult();
      }
      result.setSession(event.getSession());
      logMessage(this, "createCopyset", result);
      return result;
	}

  private RMCmdResult createCopySetsWithDualControl(DualControlManager dcMgr, String session, CopySet[] copysets,
                                                    CommandStatusListener commandStatusListener) {
	  final String METHOD = "createCopySetsWithDualControl";
	  Log.entry(this, METHOD);
    CopysetActionDCEvent dcEvent = new CopysetActionDCEvent(session,
                                                            dcMgr.getCurrentUser(),
                                                            CopysetActionDCEvent.CopysetActionType.ADD,
                                                            copysets,
                                                            commandStatusListener);
    DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
	  if (!addResult.isError()) {
	     // The manager returns the stored event, which carries the assigned id, so the local event
	     // is replaced before it is logged and shown in the status message.
	     dcEvent = (CopysetActionDCEvent) addResult.getEvents()[0];
        Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + " added for user " + dcEvent.getRequestingUser());

		  StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, session);
        if (statusMessage != null) {
           Log.info(this, "setOptions", "Adding status message '" + statusMessage + "' to status messages for session " + session + " ...");
           statusMessage.setSessionName(session);
		     StateMgr sm = getSessionStateMgr(session);
		     sm.addStatusMessage(statusMessage);
		  }
	  }
     // The result is returned for both success and error; on error no status message is added.
     addResult.setSession(session);
     Log.message(this, METHOD, addResult);
	  Log.exit(this, METHOD);
	  return addResult;
	}

   private RMCmdResult createCopySetInternal(String sessionName, CopySet[] copysets,
           CommandStatusListener commandStatusListener) {
       RMCmdResult result;
       try {
           result = _createCopySet(sessionName, copysets, commandStatusListener);
       } catch (BadArgumentException bae) {
           result = (RMCmdResult) bae.getCmdResult();
       }
       result.setSession(sessionName);
       return result;
   }

	protected SessionLocal findSession(String session) {
      return SessionDBCmdHandler.findSession(session);
   }

	protected CmdChecker getCmdChecker(String sessionName) {
      return CmdChecker.retrieveCmdChecker(sessionName);
   }

	protected boolean isHSIB(StateMgr sm) {
      return sm.getCopyRules().getType().equals("HSIB");
   }
	
	protected Collection<AddResults> addCopySets(SessionLocal sessLocal, CopySet[] copySets, Date cmdDate,
	                                             CommandStatusListener commandStatusListener) {
      CopysetCreation copysetCreator = new CopysetCreation(sessLocal, cmdDate, commandStatusListener);
      return copysetCreator.addCopysets(copySets);
   }

   /**
    * This is a live view of the shared map's values, not a copy. It reflects sessions added or
    * removed while the caller iterates.
    */
   public Collection<StateMgr> getSessionStateMgrs() {
	   return sessionMap.values();
	}

   /**
    * @param sys1
    *           the z/OS association option of a session
    * @param zOSAssociationName
    *           the z/OS sysplex or system name to compare with
    * @return true if both name the same sysplex or system, or neither is set
    */
   private boolean isAssociationTheSame(ZOSSysplexOrSystemName sys1, String zOSAssociationName) {
      // An option that is neither sysplex nor system yields a null name, which matches only when
      // zOSAssociationName is also null.
      boolean associationIsTheSame = false;
      String currSMzOSAssocName = null;
      // take the sysplex name or the system name, whichever the option holds
      if (sys1.isSysplex()) {
         currSMzOSAssocName = sys1.getSysplexName();
      }
      else if (sys1.isSystem()) {
         currSMzOSAssocName = sys1.getSystemName();
      }

      if (zOSAssociationName == null && currSMzOSAssocName == null) {// neither association is set
         associationIsTheSame = true;
      }
      else if (zOSAssociationName != null && zOSAssociationName.equals(currSMzOSAssocName)) {//associations are set and same
         associationIsTheSame = true;
      }
      return associationIsTheSame;
   }

   /**
    * Collects GC or MM sequences in any session that share the user-defined CG name of the given
    * sequence, excluding that sequence itself. Any exception, including an unknown input session
    * or sequence, is logged and whatever was collected so far is returned.
    */
   public ArrayList<SequenceInfo> findAllSequenceWithSameUserDefinedCGName(String sessionName, String sequenceName,
                                                                           boolean checkZOSHSHFEnablement) {
      final String METHOD = "findAllSequenceWithSameUserDefinedCGName";
      Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName +
                              " checkZOSHSHFEnablement: " + checkZOSHSHFEnablement);
      ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
      try {
         StateMgr inputStateMgr = getSessionStateMgr(sessionName);
         String userDefinedCGNameToCheck = inputStateMgr.getSequenceInfo(sequenceName).getUserDefinedCGName();
         String zOSAssociationName = null;
         // When the check is off, zOSAssociationName stays null and no association filtering is
         // done below.
         if (checkZOSHSHFEnablement) { // Determine the z/OS association of the incoming session
            // Get the ZOSSysplexOrSystemName from the session level first
            Hashtable<String, Options> options = inputStateMgr.getCopyRules().getOptions();
            Options zOSAssoc = options.get("ZOSSysplexOrSystemName");
            // A session-level option takes precedence. The per-sequence option is stored under the
            // option name followed by the sequence name.
            if (zOSAssoc == null) {//not set at session level, get from specific sequence
               zOSAssoc = inputStateMgr.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + sequenceName);
            }
            if (zOSAssoc != null && zOSAssoc instanceof ZOSSysplexOrSystemName) {
               ZOSSysplexOrSystemName zOSAssocOption = (ZOSSysplexOrSystemName) zOSAssoc;
               if (zOSAssocOption.isSysplex()) {
                  zOSAssociationName = zOSAssocOption.getSysplexName();
               }
               else if (zOSAssocOption.isSystem()) {
                  zOSAssociationName = zOSAssocOption.getSystemName();
               }
            }

            Log.trace(this, METHOD, "zOSAssociationName to check is " + zOSAssociationName);
         }
         for (StateMgr sm : sessionMap.values()) {
            Hashtable<String, Options> options = sm.getCopyRules().getOptions();
            for (SequenceInfo si : sm.getSequences()) {
               // Sequences whose role pair is running at site 4 are never candidates.
               if (sm.isRolePairRunningAtSite4(si.getSequenceName())) {
                  continue;
               }
               if (!sessionName.equals(si.getSessionName()) || !sequenceName.equals(si.getSequenceName())) {
                  if (checkZOSHSHFEnablement) {
                     // Compare the z/OS association of the current session or sequence
                     // with the association of the incoming session
                     boolean associationIsTheSame = false;
                     boolean associationAtSessLevel = true;
                     Options currSMzOSAssoc = options.get("ZOSSysplexOrSystemName");
                     if (currSMzOSAssoc == null) {//not set at session level, get from specific sequence
                        associationAtSessLevel = false;
                        currSMzOSAssoc = options.get("ZOSSysplexOrSystemName" + si.getSequenceName());
                     }

                     if (currSMzOSAssoc != null && currSMzOSAssoc instanceof ZOSSysplexOrSystemName) {//we have some level of association
                        ZOSSysplexOrSystemName currSMzOSAssocOption = (ZOSSysplexOrSystemName) currSMzOSAssoc;
                        if (isAssociationTheSame(currSMzOSAssocOption, zOSAssociationName)) {
                           associationIsTheSame = true;
                        }
                     }
                     if (!associationIsTheSame) {
                        // A session-level association covers every sequence of this session, so
                        // one mismatch skips the rest of the session. A per-sequence association
                        // only skips this sequence.
                        if (associationAtSessLevel)
                           break;
                        else
                           continue;
                     }
                  }
                  String currSeqUserDefinedCGName = si.getUserDefinedCGName();
                  if (userDefinedCGNameToCheck != null && userDefinedCGNameToCheck.equals(currSeqUserDefinedCGName) && isGCorMMSequence(si)) {
                     CopyRules currSMRules = sm.getCopyRules();
                     Options option = currSMRules.getOptions().get("HYPERSWAP");
                     if (option == null)
                        option = currSMRules.getOptions().get("HYPERSWAP" + si.getSequenceName());
                     if (sm.isZOSHyperSwap(option) || sm.isZOSHardenedFreezeSet(si.getSequenceName())) {
                        if (sm.isPurgingConfig()) { // Don't do anything if session is in the process of purging it's config now
                           Log.trace(this,METHOD, "session "+sm.getSessionName()+" is in the process of purging it's config.  Do not include in the sequences to load");
                        }
                        else if (si.getPairStateCount().length == 1 && "Defined".equals(si.getPairStateCount()[0].getStateName())) { // Don't do anything if sequence is currently defined
                           Log.trace(this, METHOD, "session " + si.getSessionName() + " and sequence " + si.getSequenceName() + " has the same user defined cg name but is currently defined.  Do not include in the sequences to load");
                        }
                        else {
                           Log.trace(this, METHOD, "session "+sm.getSessionName()+" and sequence "+si.getSequenceName()+" has the same user defined cg name and is enabled for HS or HF...adding to the list");
                           seqs.add(si);
                        }
                     }
                  }
               }
            }
         }
      }
      catch (Exception e) {
         Log.exception(this, METHOD, e);
      }
      return seqs;
   }

   private RMCmdResult _createCopySet(String session, CopySet[] copysets,
                                      CommandStatusListener commandStatusListener) {

      Log.keyEntry(this, "createCopyset", "sessionName = " + session, session);
      session = trimArgOrDefaultIfNull(session, null);
      // Null is tested before the empty-string check so equals is never called on null. An empty
      // copyset array gets its own message, IWNR1242E.
      checkArgIs(session != null, "IWNR1154E", new String[] {});
      checkArgIs(!session.equals(""), "IWNR1154E", new String[] {});
      checkArgIs(copysets != null, "IWNR1155E", new String[] {session});
      checkArgIs(copysets.length != 0, "IWNR1242E", new String[] {session});

      SessionLocal sessLocal = null;
      Date cmdDate = new Date();
      String[] resultsInserts = {session};
      RMCmdResult results = new RMCmdResult("IWNR1000I", resultsInserts, cmdDate);
      results.setSession(session);

      Vector<CmdResult> allResults = new Vector<CmdResult>();
      boolean isError = false;
      sessLocal = findSession(session);
      // The session must exist both in the database and as a state manager; either missing gives
      // IWNR1003E.
      if (sessLocal == null) {
         results.setMsgKey("IWNR1003E");
         return results;
      }

      StateMgr sm = getSessionStateMgr(session);
      if (sm == null) {
         results.setMsgKey("IWNR1003E");
         return results;
      }
      Log.trace(this, "createCopyset", "Production Role: " + sm.getProductionRole());

      boolean lockheld = false;

      try {
         // lockheld is set only after lockSession returns, so the finally block never unlocks a
         // lock that was not taken.
         sm.getSessionLock().lockSession();
         lockheld = true;
         sm.addRunningCommand(StateMgr.Command.CREATE_COPYSET);

         CopyRules cr = sm.getCopyRules();
         // The checks run in this order under the session lock: the state allows adds (IWNR1009E),
         // the command checker raises no prompt, and the session is not transitioning (IWNR1008E).
         boolean isAddAllowed = cr.isAddCopysetAllowed(sm.getState());
         if (!isAddAllowed) {
            Log.trace(this, "addCopysets", "Add is not allowed for this session when in the state " + sm.getState());
            results.setMsgKey("IWNR1009E");
            results.setInserts(new String[] {session, sm.getState()});
            return results;
         }

         CmdChecker checker = getCmdChecker(session);
         if (checker != null) {
            CheckCmdResult checkCommandResult = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);
            checker.checkCmd(session, ADD_COPY_SETS, checkCommandResult);

            CmdPrompt[] prompts = checkCommandResult.getCmdPrompts();
            // Only the first prompt is reported. Its key and inserts replace the check result's
            // own, and that result is returned in place of the normal one.
            if (prompts.length != 0) {
               checkCommandResult.setMsgKey(prompts[0].getMsgKey());
               checkCommandResult.setInserts(prompts[0].getInserts());
               return (RMCmdResult) (CmdResult) checkCommandResult;
            }
         }

         if (sm.isTransitioning()) {
            Log.trace(this, "addCopysets", "Add is not allowed for this session when in the state " + sm.getState() +
                                           " session is transitioning");
            results.setMsgKey("IWNR1008E");
            results.setInserts(new String[] {session});
            return results;
         }

         int numCopysetsProcessed = 0;
         int copysetIndex = 0;
         Collection<AddResults> addResultsCollection = addCopySets(sessLocal, copysets, cmdDate, commandStatusListener);

         for (AddResults addResults : addResultsCollection) {
            CopySet currCopySet = copysets[copysetIndex];
            if ((currCopySet != null) && (currCopySet.getCopySetID() != null) && (!currCopySet.getCopySetID().equals(""))) {
               numCopysetsProcessed++;
               if (addResults != null) {
                  Log.trace(this, "createCopyset", "addResults not null from addCopysets");
                  allResults.addAll(addResults.getAllResults());
                  if (addResults.isError()) {
                     isError = true;
                  }
               }
            }
         }

         // When no copyset was counted as processed, the command reports IWNR1242E, the same
         // message as an empty array.
         if (numCopysetsProcessed == 0) {
            results.setMsgKey("IWNR1242E");
            results.setInserts(new String[] {session});
            return results;
         }

         if (isError) {
            // Failures downgrade the outcome to the warning IWNR1314W, and any single error result
            // escalates it to IWNR1001E.
            results.setMsgKey("IWNR1314W");

            // result type 2 marks an error result
            for (CmdResult result : allResults) {
               if (result.getResultType() == CmdResult.ERROR) {
                  results.setMsgKey("IWNR1001E");
                  break;
               }
            }
         }

         results.setResults(allResults.toArray(new CmdResult[] {}));

         sm.numCopysetsUpdated();

         // after adding the copysets, check for a failed over session
         if (sm.isMultiTargetRules() && sm.isShadowing() && !sm.isXIVRemoteSessionType()) {
            sm.failedOverCheck();
         }
      } catch (Exception e) {
         Log.exception(this, "createCopyset: unknown error creating copysets", e);
         results.setMsgKey("IWNR1032E");
         results.setInserts(new String[] {session});
         return results;
      } finally {
         if (lockheld)
            sm.getSessionLock().unlockSession();
         sm.removeRunningCommand(StateMgr.Command.CREATE_COPYSET);
      }

      Log.exit("CmdProcessorBean", "createCopyset");
      return results;
   }

   public RMCmdResult destroyCopyset(String sessionName, String[] copysets, boolean force) {
      return destroyCopyset(sessionName, copysets, force, null);
   }


    /**
     * Removes the given copysets from the given session. The pairs are first
     * deleted on the drivers, then the copysets are removed from the
     * database.
     * 
     * If dual control is enabled a request to destroy the copyset is added to
     * the Dual Control events. This destroy copyset method will be actually
     * executed from the processing that approves the Dual Control request.
     * 
     * @param sessionName
     *            The session name to remove the copysets from
     * @param copysets
     *            List of copyset IDs to remove
     * @param force
     *            wether delpairs should be issued with force
     * 
     * @param commandStatusListener
     *            listener interface to report command status
     * 
     * @return RMCmdResult describes the success or failure of the command and
     *         includes any additional information needed.
     */
    @Override
    public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force, final CommandStatusListener commandStatusListener)
    {
        // Removal through this overload is never a soft delete.
        return  this.destroyCopyset(sessionName, copysets, force, false, commandStatusListener);
    }
    
    @Override
    public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force, boolean softDelete, final CommandStatusListener commandStatusListener)
    {
        checkPermission(new SessionPermission(sessionName, "removeCopySet"));

        DualControlManager dcMgr = DualControlManager.getDualControlManager();

        // first determine if Dual Control is enabled
        if (dcMgr.isDualControlEnabled() && !isInternalCaller())
        {
            // Dual Control is enabled so a request to remove the copysets
            // needs to be added to the Dual Control events
            return destroyCopySetsWithDualControl(dcMgr, sessionName, copysets,
                commandStatusListener, force, softDelete);
        }
            
        return destroyCopysetInternal(sessionName, copysets, force, softDelete, commandStatusListener);
    }

    /**
     * Adds a Dual Control request to destroy the given copy sets for the
     * given session.
     * 
     * A DualControlEvent is created and added to the DualControlManager. If
     * no error occurred, the event is added as a status message to the
     * session. Once the request is approved, destroyCopyset is called with
     * the event, which carries the copy set IDs and the session.
     * 
     * @return the result of adding the request
     */
    private RMCmdResult destroyCopySetsWithDualControl(
        DualControlManager dcMgr, String sessionName, String[] copysets, CommandStatusListener statusListener, boolean force, boolean softDelete)
    {
        final String METHOD = "destroyCopySetsWithDualControl";
        
        Log.entry(this, METHOD);

        // create the DualControlEvent event to add to DualControlManager's
        // queue
        CopysetActionDCEvent dcEvent = new CopysetActionDCEvent(sessionName, dcMgr.getCurrentUser(), 
            CopysetActionDCEvent.CopysetActionType.REMOVE, copysets, statusListener, force, softDelete);
        
        // The event stored by the manager replaces the local one, so its ID and requesting user
        // are the ones logged and shown.
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);        

        if (!addResult.isError())
        {
            dcEvent = (CopysetActionDCEvent)addResult.getEvents()[0];
            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            
            // now we can add the DualControlEvent as a status message
            // to the session
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);

            // A null status message still leaves the request queued; only the session display is
            // skipped.
            if (statusMessage != null)
            {
                Log.trace(this, "setOptions", "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                
                statusMessage.setSessionName(sessionName);
        
                StateMgr sm = getSessionStateMgr(sessionName);
                
                sm.addStatusMessage(statusMessage);
            }
        }
        
        addResult.setSession(sessionName);
        
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);

        return addResult;
    }
    
    @Override
    public RMCmdResult destroyCopyset(CopysetActionDCEvent event)
    {
        // Permission is checked for the user who made the request, not for whoever approves it.
        checkPermission(new CSMPrincipal(event.getRequestingUser()), new SessionPermission(event.getSession(), "removeCopySet"));

        StateMgr sm = getSessionStateMgr(event.getSession());
        
        // The pending dual control message is cleared from the session before the removal runs,
        // even if the removal later fails.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return destroyCopysetInternal(event.getSession(), event.getCopysetStrings(), event.getForce(), 
            event.getSoftdelete(), event.getCommandStatusListener());
    }


    private RMCmdResult destroyCopysetInternal(String sessionName, final String[] copysets, final boolean force, 
        boolean softDelete, final CommandStatusListener commandStatusListener)
    {
        final String METHOD = "destroyCopyset";
        
        Log.keyEntry("CmdProcessorBean", "destroyCopyset", "sessionName=" + sessionName + " force="
            + force + " softDel = " + softDelete, sessionName);

        boolean isError = false;
        Date cmdDate = new Date();
        String[] resultsInserts = null;
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>();
        StateMgr sm = null;
        RMCmdResult destroyResult;

        String s = null;
        // Names are trimmed, so a name made only of whitespace counts as empty and is rejected
        // with IWNR1157E.
        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        resultsInserts = new String[1];
        resultsInserts[0] = sessionName;
        destroyResult = new RMCmdResult("IWNR1058I", resultsInserts, cmdDate);
        destroyResult.setSession(sessionName);

        if (sessionName != null && !sessionName.equals(""))
        {
            // A null array is rejected with IWNR1158E. An empty array continues and removes
            // nothing.
            if (copysets == null)
            {
                destroyResult.setMsgKey("IWNR1158E");
                destroyResult.setInserts(new String[] { sessionName });
                Log.message(this, "destroyCopyset", destroyResult);

                return destroyResult;
            }

            Log.info(this, "destroyCopyset", "Deleting " + copysets.length + " copysets from session " + sessionName);

            try
            {
                sm = getSessionStateMgr(sessionName);
                
                if (sm == null)
                {
                    Log.exit(this, "destroyCopyset", "StateMgr for session " + sessionName + " not found");
                    destroyResult.setMsgKey("IWNR1143E");
                    destroyResult.setInserts(new String[] { sessionName });
                    Log.message(this, "destroyCopyset", destroyResult);
                    return destroyResult;
                }

                CopyRules rules = sm.getCopyRules();

                // HyperSwap copysets may only be removed while HyperSwap is
                // enabled for every sequence or the session is still defined
                if (rules.getType().equals("HSIB"))
                {
                    // Every name returned by findHSSequences must have HyperSwap enabled, or the
                    // session must still be in the Defined state. If no z/OS HyperSwap manager is
                    // available, this fails with IWNR1824E. That check returns before any lock is
                    // taken or any pair is touched.
                    for (String session : ZOSHyperswapManager.findHSSequences(sessionName))
                    {
                        if (CSM.getZoshm() != null && (ZOSHyperswapManager.getInstance().isHsibEnabled(sessionName, session) || sm.getState().equalsIgnoreCase("Defined")))
                            continue;
                        else
                        {
                            destroyResult = new RMCmdResult("IWNR1824E", new String[] { sessionName });
                            destroyResult.setSession(sessionName);
                            Log.message(this, "destroyCopyset", destroyResult);
                            Log.exit("SessionMgr", METHOD, destroyResult);
                            return destroyResult;
                        }
                    }
                }

                Log.info(this, METHOD, "Production Role: " + sm.getProductionRole());

                // synchronize removal of copysets on session to prevent
                // potential chunk discrepancies
                
                synchronized (DELETE_LOCK)
                {
                    // lockheld makes sure the session is unlocked only if lockSession actually
                    // returned.
                    boolean lockheld = false;
                    try
                    {
                        sm.getSessionLock().lockSession();
                        lockheld = true;
                        sm.addRunningCommand(StateMgr.Command.DESTROY_COPYSET);

                        Collection<RemoveCopySetActions> removeCopySetActions = new ArrayList<RemoveCopySetActions>();
                        
                        for (SwapEngine swapEngine : sm.getAllSwapEngines())
                            removeCopySetActions.add(swapEngine.getRemoveCopySetActions());
                                                
                        Log.info(this, "destroyCopyset", "Executing " + removeCopySetActions.size() + 
                            " pre-removal actions");
                        
                        // run the pre hsib actions for actions stored in remove copy set object created above
                        for (RemoveCopySetActions removeActions : removeCopySetActions)
                        {
                            // Results of pre-removal actions are only logged. Unlike post-removal
                            // results, they never reach the command result.
                            Collection<HyperswapAction> preRemovalActions = removeActions.getPreHardwareRemovalActions();

                            for (HyperswapAction hyperswapAction : preRemovalActions)
                            {
                                CmdResult actionResult = sm.runHyperswapAction(hyperswapAction, cmdDate);

                                Log.trace(this, "destroyCopyset", "Pre-removal hyperswap action result = " + 
                                    actionResult);
                            }
                        }

                        ArrayList<CopysetLocal> copysetsToDelete = null;
                        ArrayList<CopysetLocal> listOfCopysets = new ArrayList<CopysetLocal>(copysets.length);
                        
                        Hashtable<String, Sequence> seqs = sm.getCopyRules().getSequences();
                        // The progress scale counts one unit per sequence per copyset, plus one
                        // per copyset, plus one per swap engine's actions. unitWorth scales each
                        // unit so a full run adds up to roughly the number of copysets. With 2
                        // sequences, 10 copysets and 1 action set: numberToRemove = 20 + 10 + 1 =
                        // 31, so unitWorth = 10 / 31 ≈ 0.32.
                        int numberToRemove = seqs.size() * copysets.length;
                        numberToRemove += copysets.length;
                        numberToRemove += removeCopySetActions.size();
                        // This is float division, so an empty copysets array with no actions gives
                        // 0/0 = NaN rather than an exception. Casting NaN to int when reporting
                        // progress yields 0.
                        float unitWorth = ( ((float)copysets.length) / ((float) numberToRemove));
                        float unitsRemoved = 0;
                        Log.trace(this, METHOD, "destroyCopyset unitWorth: " + unitWorth);

                        CopysetLocal currCopyset = null;

                        for (int i = 0; i < copysets.length; i++)
                        {
                            // Null or empty entries are skipped silently. They add no error result
                            // and do not set isError.
                            if (copysets[i] == null || copysets[i].equals(""))
                                continue;
                            // The entry is first matched as a copyset ID, allowing wildcards. If
                            // that fails, it is resolved as an element ID or nickname and matched
                            // again by the element ID.
                            currCopyset = SessionDBCmdHandler.findCopysetUsingWildcard(copysets[i], sessionName);
                            
                            if (currCopyset == null)
                            {
                                Element e = ECDBCmdHandler.findElementByElementIDorNickName(copysets[i]);
                                if (e != null)
                                    currCopyset = SessionDBCmdHandler.findCopysetUsingWildcard(e.getElementID(), sessionName);
                                
                                if (currCopyset == null)
                                {
                                    Log.trace(this, METHOD, "could not find copyset");
                                    // An entry that cannot be found only adds IWNR1092E to the
                                    // specific results and flags the overall error. The remaining
                                    // copysets are still removed.
                                    RMCmdResult result = new RMCmdResult("IWNR1092E", new String[] {
                                            ProcessorHelper.translateVolID(copysets[i]), sessionName }, cmdDate);
                                    result.setSession(sessionName);
                                    specificResults.add(result);
                                    isError = true;
                                }
                                else
                                    listOfCopysets.add(currCopyset);
                            }
                            else
                                listOfCopysets.add(currCopyset);
                        }

                        // Pairs are deleted on the drivers before anything is removed from the
                        // database. Only the copysets this returns go on to database removal.
                        CopysetCleanup.ResultForDeletePairsOnDriver deleteOnDriverResult = CopysetCleanup.deletePairsOnDrivers(
                                sessionName, listOfCopysets, specificResults, force, softDelete, cmdDate, unitWorth,
                                commandStatusListener);

                        // Progress already reported by the driver deletion is carried forward, so
                        // later events continue from it rather than restarting at zero.
                        copysetsToDelete = deleteOnDriverResult.copysets;
                        unitsRemoved += deleteOnDriverResult.unitsRemoved;
                        Log.trace(this, METHOD, "unitsRemovedAfterDeletingPairsOnDriver: " + unitsRemoved);
                        
                        ArrayList<RemoveCopysets> removeCopysetsList = 
                            new ArrayList<RemoveCopysets>(copysetsToDelete.size());
                        for (CopysetLocal currCopyset2 : copysetsToDelete)
                        {
                            removeCopysetsList.add(new RemoveCopysets(sessionName, currCopyset2, cmdDate, force, softDelete));
                        }

                        ArrayList<RemoveCopysets> removeCopysetsThreads = new ArrayList<RemoveCopysets>();
                        
                        // Remove inline the copysets that no worker thread has started yet
                        for (RemoveCopysets rmCopyset : removeCopysetsList)
                        {
                            try
                            {
                                // Each RemoveCopysets queues itself on the thread service when it
                                // is built, so a worker may already be removing it. Whichever side
                                // wins this compareAndSet does the removal, and the other side
                                // never does. The loser here waits below, so each copyset is
                                // removed from the database exactly once.
                                if (rmCopyset.started.compareAndSet(false, true))
                                {
                                    rmCopyset.removeCopysetFromDB();
                                    rmCopyset.workComplete();
                                    unitsRemoved += unitWorth;
                                    Log.trace(this, METHOD, "numberCopyset units Removed " + unitsRemoved);
            
                                    // A failing listener is logged and ignored, so status
                                    // reporting can never stop a removal.
                                    if (commandStatusListener != null)
                                    {
                                        try
                                        {
                                            // needs to be the original
                                            // number of copy sets + the
                                            // inline removal of pairs on
                                            // driver
                                            commandStatusListener.commandStatusEvent(
                                                new CommandStatusEvent(listOfCopysets.size(),
                                                    (int)unitsRemoved));
                                        }
                                        catch (Exception e)
                                        {
                                            Log.exception(this,
                                                          "destroyCopyset - exception throwing status of copysets processed",
                                                          e);
                                        }
                                    }
                                    
                                    ArrayList<CmdResult> delResults = rmCopyset.getSpecificResults();
                                    CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                                    ProcessorHelper.mergeResults(resultArray, specificResults);
                                }
                                else
                                    removeCopysetsThreads.add(rmCopyset);
                            }
                            catch (Exception ie)
                            {
                                Log.exception("CopysetCleanup", METHOD, ie);
                            }
                        }
                        
                        // Wait for the copysets already being removed on worker threads
                        for (RemoveCopysets removeCopysetThread : removeCopysetsThreads)
                        {
                            try
                            {
                                Log.trace("CopysetCleanup", METHOD, "waiting for thread copyset " + removeCopysetThread.currCopyset.getCopysetID() + 
                                          " to complete");
                                // Results from a worker-run removal are read only after this
                                // returns, because the worker fills specificResults on its own
                                // thread.
                                removeCopysetThread.waitForComplete();
                                unitsRemoved += unitWorth;
                                Log.debug(this, METHOD, "numberCopyset units Removed " + unitsRemoved);
                                
                                if (commandStatusListener != null)
                                {
                                    try
                                    {
                                        // needs to be the original
                                        // number of copy sets + the
                                        // inline removal of pairs on
                                        // driver
                                        commandStatusListener.commandStatusEvent(
                                            new CommandStatusEvent(listOfCopysets.size(),
                                                (int)unitsRemoved));
                                    }
                                    catch (Exception e)
                                    {
                                        Log.exception(this,
                                                      "destroyCopyset - exception throwing status of copysets processed",
                                                      e);
                                    }
                                }
                                
                                ArrayList<CmdResult> delResults = removeCopysetThread.getSpecificResults();
                                CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                                ProcessorHelper.mergeResults(resultArray, specificResults);
                            }
                            catch (Exception ie)
                            {
                                Log.exception(METHOD, "CopysetCleanup", ie);
                            }
                        }
                        Log.info(this, METHOD, "Executing " + removeCopySetActions.size() + " post-removal actions");
                        
                        // after copysets have been removed 
                        for (RemoveCopySetActions removeAction : removeCopySetActions)
                        {
                            Collection<HyperswapAction> postRemovalActions = removeAction.getPostHardwareRemovalActions();

                            // run the post action commands
                            for (HyperswapAction action : postRemovalActions)
                            {
                                CmdResult actionResult = sm.runHyperswapAction(action, cmdDate);

                                // Post-removal actions may return null; only non-null results are
                                // reported.
                                if (actionResult != null)
                                {
                                    Log.debug(this, "destroyCopyset", "Post-removal hyperswap action result = " + 
                                        actionResult);
                                    specificResults.add(actionResult);
                                }
                            }

                            // add results to specific results
                            specificResults.addAll(removeAction.getReportedResults());
                        }

                        // check for disconnected boxes that are not held 
                        // references to any driver, due to the removal of
                        // copysets, then remove from sm's disconnected
                        // boxes set.
                        try
                        {
                            // The loop walks a copy of the set, so removeDisconnectedBox changing
                            // the session's set does not disturb the iteration.
                            Set<String> disconnectedBoxes = new HashSet<String>();
                            disconnectedBoxes.addAll(sm.getDisconnectedBoxes());
                            SessionNameDriverFilter driverFilter = new SessionNameDriverFilter(sessionName);

                            for (String disconnectedBox : disconnectedBoxes)
                            {
                                DriverFinder finder = new DriverFinder(new Element(disconnectedBox));
                                Set<DriverLocal> drivers = finder.findDrivers(driverFilter);

                                // A box is dropped from the disconnected set only when no driver
                                // of this session refers to it any more.
                                if (drivers.isEmpty())
                                    sm.removeDisconnectedBox(disconnectedBox);
                            }
                        }
                        catch (Exception discE)
                        {
                            Log.exception(this, METHOD, discE);
                        }

                        // The remove copyset will update the number of
                        // copy sets in the session. Need to update the
                        // values in the statemgr
                        sm.numCopysetsUpdated();
                    }
                    finally
                    {
                        if ( lockheld )
                            sm.getSessionLock().unlockSession();
                        sm.removeRunningCommand(StateMgr.Command.DESTROY_COPYSET);
                    }
                }

                // This is reached only for entries that were not found; other failures arrive
                // through the specific results below.
                if (isError)
                {
                    destroyResult.setMsgKey("IWNR1093E");
                }
            }
            catch (Exception e)
            {
                Log.exception(this, "destroyCopyset", e);
                isError = true;
                // Any exception after the argument checks reports IWNR1094E. Specific results
                // gathered before the exception are still attached.
                destroyResult.setMsgKey("IWNR1094E");
                destroyResult.setInserts(new String[] { sessionName });

            }

            for (CmdResult result : specificResults)
            {
                if (result != null)
                {
                    // The key is only ever raised, never lowered. A result changes it only when
                    // its type exceeds the current overall type: type 1 gives the warning key and
                    // type 2 gives the error key.
                    if (result.getResultType() > destroyResult.getResultType())
                    {
                        if (result.getResultType() == CmdResult.WARNING)
                            destroyResult.setMsgKey("IWNR1093W");
                        else if (result.getResultType() == CmdResult.ERROR)
                            destroyResult.setMsgKey("IWNR1093E");
                    }
                }
            }

            destroyResult.setResults(specificResults.toArray(new CmdResult[0]));

            Log.message(this, METHOD, destroyResult);
            Log.exit(this, METHOD);
            return destroyResult;
        }
        else
        {
            destroyResult.setMsgKey("IWNR1157E");
            destroyResult.setInserts(new String[0]);

            Log.message(this, "destroyCopyset", destroyResult);
            return destroyResult;
        }
    }
    
    /**
     * Removes one copyset from the database, either on a "CSMSEC" worker thread or inline from
     * destroyCopysetInternal, whichever starts it first. Per-copyset results collect in
     * specificResults; a successful removal adds IWNR1095I.
     */
    private class RemoveCopysets extends WorkerThread implements Work
    {
        String sessionName = null;
        CopysetLocal currCopyset = null;
        Date date = null;
        boolean force = false;
        boolean softDelete = false;
        /**
         * This is set once, by either the worker or the inline loop, and is never reset. It is the
         * only guard against a double removal.
         */
        AtomicBoolean started = new AtomicBoolean(false);
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>(1);
        boolean removeError = false;
        
        RemoveCopysets(String sessionName, CopysetLocal currCopyset, Date date, boolean force, boolean softDelete)
        {
            this.sessionName = sessionName;
            this.currCopyset = currCopyset;
            this.date = date;
            this.force = force;
            this.softDelete = softDelete;
            // Handing the object to the thread service inside the constructor means a worker can
            // start performWork before the inline loop reaches this copyset. The started flag
            // decides which of the two does the work.
            ThreadService.getThreadService("CSMSEC",
                RMLog.log).addWork(this);
        }
        
        @Override
        public void performWork()
        {
            // This only runs the removal if the inline loop in destroyCopysetInternal has not
            // claimed this copyset first. Otherwise the worker does nothing, and the caller waits
            // on the inline result.
            if (started.compareAndSet(false, true)) removeCopysetFromDB();
        }
        
        public void removeCopysetFromDB()
        {
            final String METHOD = "removeCopysetFromDB";
            
            Log.entry(this, METHOD, "Issue remove Copyset for copyset "
                                        + currCopyset.getCopysetID());
            removeError = CopysetCleanup.removeCopyset(
                sessionName, currCopyset, specificResults, false, force,
                softDelete, RMUtil.getFormattedDate(date));
            
            if (!removeError)
            {
                RMCmdResult result = new RMCmdResult(
                    "IWNR1095I",
                    new String[]
                    {
                      currCopyset.getCopysetID(),
                      sessionName
                    },
                    date);
                result.setSession(sessionName);
                specificResults.add(result);
            }
            
            Log.exit(this, METHOD);
        }
        
        public ArrayList<CmdResult> getSpecificResults()
        {
            return specificResults;
        }
        
        public boolean isRemoveError()
        {
            return removeError;
        }
    }
    
    @Override
    public CheckCmdResult checkCommand(String sessionName, String cmd)
    {
        Log.entry(this, "checkCommand", sessionName + " : " + cmd);

        // Permission is checked on the untrimmed session name and command.
        CSMAccessController.checkPermission(new SessionPermission(sessionName, cmd));

        String s = null;
        Date cmdDate = new Date();

        // Inputs are trimmed, so whitespace-only values count as empty. An empty session gives
        // IWNR1105E and an empty command gives IWNR1106E.
        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        if (cmd != null)
        {
            s = cmd.trim();
            cmd = s;
        }

        String[] resultsInserts = { cmd, sessionName };
        CheckCmdResult results = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);

        if (sessionName != null && !sessionName.equals(""))
        {
            if (cmd == null || cmd.equals(""))
            {
                results.setMsgKey("IWNR1106E");
                results.setInserts(new String[] { sessionName });
                Log.message(this, "checkCommand", results);
                return results;
            }

            StateMgr sm = getSessionStateMgr(sessionName);

            // An unknown session returns IWNR1107E without consulting any checker.
            if (sm == null) {
                results.setMsgKey("IWNR1107E");
                Log.message(this, "checkCommand", results);
                return results;
            }

            Log.trace(this, "checkCommand", "Production Role: " + sm.getProductionRole());

            CmdChecker checker = CmdChecker.retrieveCmdChecker(sessionName);
            if (checker != null)
            {
                checker.checkCmd(sessionName, cmd, results);
                Log.message(this, "checkCommand", results);
                Log.exit(this, "checkCommand", "Command checking complete");
                return results;
            }
            else
            {
                // With no checker for the session, the command is reported as allowed, with the
                // initial IWNR1104I result unchanged.
                Log.trace(this, "checkCommand", "Could not retrieve command checker...returning success");
                Log.message(this, "checkCommand", results);
                Log.exit(this, "checkCommand", "No command checker processing done.");
                return results;
            }
        }
        else
        {
            results.setMsgKey("IWNR1105E");
            results.setInserts(new String[] {});
            Log.message(this, "checkCommand", results);
            return results;
        }
    }

    /**
     * Checks whether a snapgroup command is eligible for running against the
     * session.
     * 
     * @param context
     *            the snapgroup command context
     * @return the result of the check
     */
    @Override
    public CheckCmdResult checkSnapGroupCommand(SnapGroupCommandContext context)
    {
        // context must not be null; its session and command are read before any check.
        Log.entry(this, "checkSnapGroupCommand", context.getSessionName() + " : " + context.getCommand());

        String sessionName = context.getSessionName();
        String cmd = context.getCommand();

        checkPermission(new SessionPermission(sessionName, cmd));

        String s = null;
        Date cmdDate = new Date();

        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        if (cmd != null)
        {
            s = cmd.trim();
            cmd = s;
        }

        String[] resultsInserts = { cmd, sessionName };
        CheckCmdResult results = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);

        if (sessionName != null && !sessionName.equals(""))
        {
            if (cmd == null || cmd.equals(""))
            {
                results.setMsgKey("IWNR1106E");
                results.setInserts(new String[] { sessionName });
                Log.message(this, "checkSnapGroupCommand", results);
                return results;
            }

            StateMgr sm = getSessionStateMgr(sessionName);

            if (sm == null) {
                results.setMsgKey("IWNR1107E");
                Log.message(this, "checkSnapGroupCommand", results);
                return results;
            }

            // A new SnapshotCmdChecker is always used, whatever the session's registered checker.
            SnapshotCmdChecker checker = new SnapshotCmdChecker();
            checker.checkSnapGroupCmd(context, results);
            Log.message(this, "checkSnapGroupCommand", results);
            Log.exit(this, "checkSnapGroupCommand", "Command checking complete");
            return results;
        }
        else
        {
            results.setMsgKey("IWNR1105E");
            results.setInserts(new String[] {});
            Log.message(this, "checkSnapGroupCommand", results);
            return results;
        }
    }

    /**
     * Runs the given command against the session.
     */
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd)
    {
        // No options are passed, and the result message is logged.
        return runCommand(sessionName, cmd, null, true);
    }
    
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd, boolean logMessage)
    {
        // No options are passed.
        return runCommand(sessionName, cmd, null, logMessage);
    }
    
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd, Options options)
    {
        return runCommand(sessionName, cmd, options, true);
    }


    /**
     * Runs the specified user command against the specified session.
     * 
     * @param sessionName Name of the session.
     * @param cmd User command to run against the session.
     * @param logMessage Set true to get the message logged in the server log, or false to leave
     * logging up to the caller.
     * @return RMCmdResult which contains information about the status of the command that was
     * executed.
     */
    private RMCmdResult runCommand(String sessionName, String cmd, Options options, boolean logMessage) {
        CSMAccessController.checkPermission(new SessionPermission(sessionName, cmd));
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        // With dual control on, a request from outside the server is only queued as an event and
        // runs later, once it is approved. Internal callers always run straight away. The
        // permission check above comes first, so a user without permission can't queue a request.
        if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
            return runCommandWithDualControl(dcMgr, sessionName, cmd, options, logMessage);
        } else {
            return runCommandInternal(sessionName, cmd, options, logMessage);
        }
    }

    /**
     * Completes the processing of the specified RunCmdDCEvent.
     */
    public RMCmdResult runCommand(RunCmdDCEvent event) {

        // check the requesting user's permission for the command on the session
        checkPermission(new CSMPrincipal(event.getRequestingUser()),
                new SessionPermission(event.getSession(), event.getCommand()));

        // Clean up dual control status message
        StateMgr sm = getSessionStateMgr(event.getSession());
        // The pending-approval status message is removed before running, so the session no longer
        // shows the request as waiting. Permission is checked against the user who made the
        // request, not the user who approved it.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        return runCommandInternal(event.getSession(), event.getCommand(), event.getOptions(), event.isLogMessage());
    }

    /*
     * Adds a dual control event for the specified user command.
     */
    private RMCmdResult runCommandWithDualControl(DualControlManager dcMgr, String sessionName, String cmd,
            Options options, boolean logMessage) {
        String METHOD = "runCommandWithDualControl";
        Log.entry(this, METHOD);

        RunCmdDCEvent dcEvent = new RunCmdDCEvent(sessionName, dcMgr.getCurrentUser(), cmd, options, logMessage);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        if (!addResult.isError()) {
            // The event returned by addRequest replaces the one built locally, so the logged id is
            // the one the manager assigned.
            dcEvent = (RunCmdDCEvent)addResult.getEvents()[0];

            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user "
                    + dcEvent.getRequestingUser());
            // If the factory returns null, the event is still queued but the session gets no
            // status message.
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null) {
                // Add the dual control status message to the status messages list of the session
                Log.trace(this, "runCommand", "Adding status message '" + statusMessage + "' to "
                        + "status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        } else {
            Log.error(this, METHOD, "error adding run command dc event " + dcEvent.toString());
        }

        // The session name is set on the result in both the success and the error case.
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        return addResult;

    }

    private RMCmdResult runCommandInternal(String sessionName, String cmd, Options options,
            boolean logMessage) {
        String METHOD = "runCommandInternal";
        Log.keyEntry(this, METHOD, "########################### " + sessionName + " " + cmd
                + " #######################", sessionName);

        StateMgr sm = null;

        Date cmdDate;
        // Only the key "lastCmdTime" is ever stored, so containsValue just compares with the
        // previous command's second. Holding the lock while sleeping makes concurrent callers
        // queue, so no two commands get the same second. For example, a command at 5,200 ms takes
        // second 5. A second command at 5,900 ms also maps to second 5, so it waits one second and
        // takes second 6.
        synchronized (lastCommandTime) {
            cmdDate = new Date();
            long timeInSeconds = cmdDate.getTime() / SEC_IN_MS;
            if (lastCommandTime.containsValue(timeInSeconds)) {
                try {
                    Log.trace(this, METHOD, "Command date is used by another command, wait 1 second and generate again");
                    // One second is enough to move past the clashing second, so the date is
                    // regenerated once and not checked again.
                    Thread.sleep(SEC_IN_MS);
                } catch(Exception e) {
                    Log.exception(ESSBackupDriver.class.getName(), METHOD, e);
                }
                cmdDate = new Date();
                timeInSeconds = cmdDate.getTime() / SEC_IN_MS;
            }
            lastCommandTime.put("lastCmdTime", timeInSeconds);
        }
        // Trimming happens before the empty checks below, so a name made only of blanks is
        // reported as undefined (IWNR1162E). Null is allowed here and is caught by those same
        // checks.
        if (sessionName != null) {
            sessionName = sessionName.trim();
        }
        if (cmd != null) {
            cmd = cmd.trim();
        }

        // Placeholder result in case of early exit from one of the many guard code
        // blocks
        String[] resultsInserts = new String[] {cmd, sessionName};
        // IWNR1026I is the result returned when no later step changes the message key. An Emperor
        // command that returns 0 also ends with this key.
        RMCmdResult results = new RMCmdResult("IWNR1026I", resultsInserts, cmdDate);
        results.setSession(sessionName);

        // check if the sessionName is defined
        if (sessionName == null || sessionName.equals("")) {
            results.setMsgKey("IWNR1162E");
            results.setInserts(new String[]{});
            if (logMessage) {
                Log.message(this, METHOD, results);
            }
            return results;
        }

        // check if the user command is defined
        if (cmd == null || cmd.equals("")) {
            results.setMsgKey("IWNR1163E");
            results.setInserts(new String[] {sessionName});
            if (logMessage) {
                Log.message(this, METHOD, results);
            }
            return results;
        }

        try {
            sm = this.getSessionStateMgr(sessionName);
            if (sm == null) {
                results.setMsgKey("IWNR1029E");
                if (logMessage) {
                    Log.message(this, METHOD, results);
                }
                return results;
            }

            CopyRules rules = sm.getCopyRules();
            Log.trace(this, METHOD, "Copyrules: " + rules.getName());

            CmdPrompt[] prompts = checkCommand(sessionName, cmd).getCmdPrompts();
            for (int i = 0; i < prompts.length; i++) {
                // A prompt of type 2 stops the command with that prompt's message key. Prompts of
                // other types don't block it.
                if (prompts[i].getPromptType() == 2) {
                    results.setMsgKey(prompts[i].getMsgKey());
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }
            }

            // Check to see if the cmd is defined within the copyrules
            if (!rules.isCmdValid(cmd)) {
                // This starts at 1 so that an exception from Emperor is treated the same as "not
                // an Emperor command". A result of 0 keeps the placeholder key. Any other value is
                // reported with its number as an insert.
                int emperorCmdResult = 1;
                Log.trace(this, METHOD, "The command entered was not defined to the copyrules");
                try {
                    emperorCmdResult = new Emperor().execute(sessionName, cmd);
                } catch (Exception e1) {
                    // handle an exception as if the command was not an emperor command
                    Log.exception(this, "exception, not an emperor command", e1);
                }
                if (emperorCmdResult == 1) {
                    results.setMsgKey("IWNR1174E");
                    results.setInserts(new String[] {cmd, sessionName, rules.getName()});
                } else if (emperorCmdResult != 0) {
                    // if this is an emperor command but there was an emperor error
                    results.setMsgKey("IWNR1175E");
                    results.setInserts(new String[] {cmd, sessionName, String.valueOf(emperorCmdResult)});
                }
                if (logMessage) {
                    Log.message(this, METHOD, results);
                }
                return results;

            } // end !rules.isCmdValid

            // This message is always logged, whatever logMessage says, and it is logged before the
            // session lock is taken.
            RMCmdResult commandIssued = new RMCmdResult("IWNR1028I", new String[]{cmd, sessionName});
            commandIssued.setSession(sessionName);
            Log.message(this, METHOD, commandIssued);

            // lockheld makes sure unlockSession runs only when lockSession returned.
            // removeRunningCommand in the finally block runs either way.
            boolean lockheld = false;
            try {
                // lock to prevent commands to be executed concurrently
                sm.getSessionLock().lockSession();
                lockheld = true;
                sm.addRunningCommand(StateMgr.Command.RUN_COMMAND);

                String state = sm.getState();
                State ruleState = rules.getState(state, sm.getProductionRole());
                // Returning from inside the try still runs the finally block, so the lock is
                // released and the running command is removed on every early exit.
                if (ruleState == null) {
                    // State is not defined in the <state> elements of the copyrules,
                    // so the copyrules were defined wrong.
                    Log.trace(this, METHOD, "If we are here copyrules were defined wrong: state =  " + state
                            + " is not in the copyrules");
                    String[] stateNotFoundInserts = {cmd, sessionName, state};
                    results.setInserts(stateNotFoundInserts);
                    results.setMsgKey("IWNR1030E");
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }

                if (!sm.getAvailableCommands().containsCommand(cmd)) {
                    Log.trace(this, METHOD, "Command entered not available while in state " + state);
                    String[] cmdNotAllowedInserts = {cmd, sessionName, state};
                    results.setInserts(cmdNotAllowedInserts);
                    results.setMsgKey("IWNR1031E");
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }

                UserCommand usrCmd = sm.determineUserCommand(ruleState.getUserCommand(cmd));

                // reset last processed event whenever an user command is received on the
                // session prior to calling runOperation
                sm.resetLastProcessedEvent();

                // User command is valid for this state.
                // Lets run the command.
                OperationResult opResults = runOperation(sm, usrCmd, cmdDate, false, options);
                // The operation's results and session names replace the placeholder inserts. If
                // the result is neither an error nor a warning, the IWNR1026I key stays.
                results.setResults(opResults.getResultsAsArray());
                if (opResults.isError()) {
                    results.setMsgKey("IWNR1027E");
                } else if (opResults.isWarning()) {
                    results.setMsgKey("IWNR1045W");
                }
                results.setInserts(new String[] {cmd, opResults.getSessionNamesAsString()});
                Log.trace(this, METHOD, "Size of results after running operation is "
                        + opResults.getResults().size());
            } catch (RMOperationFatalException rmofe) {
                Log.exception(this, "runCommand: operation received fatal error", rmofe);
                results.setMsgKey("IWNR1027E");
                results.setInserts(new String[] {cmd, sessionName});
                // Any partial command results carried by the fatal exception are kept in the
                // result.
                if (rmofe.getCmdResults() != null) {
                    results.setResults(rmofe.getCmdResults().toArray(new CmdResult[0]));
                }
            } finally {
                if (lockheld) {
                    sm.getSessionLock().unlockSession();
                }
                sm.removeRunningCommand(StateMgr.Command.RUN_COMMAND);
            }
        } catch (Exception e) {
            // This catches failures from anywhere in the block above, including getting the lock.
            // Execution then goes on to the common exit below instead of returning.
            Log.exception(this, "runCommand: operation received unexpected exception", e);
            results.setMsgKey("IWNR1060E");
            results.setInserts(new String[] {cmd, sessionName});
        }

        // The base date records when processing finished. cmdDate, given to the constructor, stays
        // the command's start time.
        results.setBaseDate(new Date());
        if (logMessage) {
            Log.message(this, METHOD, results);
        }
        Log.keyExit("CmdProcessorBean", METHOD,
                "################################ cmd: "
                        + cmd + " for session " + sessionName + " ############################ ");
        return results;
    }

    /**
     * Runs the snap group command described by the specified context, through dual control
     * when it is enabled.
     */
    public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
        String METHOD = "runSnapGroupCommand";
        String commandName = context.getCommand();
        String sessionName = context.getSessionName();
        // Permission is checked before the dual control branch, so a request without permission is
        // never queued.
        checkPermission(new SessionPermission(sessionName, commandName));
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
            return runSnapGroupCommandWithDualControl(dcMgr, sessionName, context);
        } else {
            return runSnapGroupCommandInternal(context);
        }
    }

    /** * Processes the snap group command after dual control approval. */
    public RMCmdResult runSnapGroupCommand(SnapGroupCmdDCEvent event) {

        // check the requesting user's permission for the command on the session
        checkPermission(new CSMPrincipal(event.getRequestingUser()),
                new SessionPermission(event.getSession(), event.getContext().getCommand()));

        StateMgr sm = getSessionStateMgr(event.getSession());
        // The pending-approval status message is removed before running. Permission above is
        // checked for the user who made the request.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        return runSnapGroupCommandInternal(event.getContext());
    }

    /*
     * Adds a dual control event for the specified snap group command.
     */
    private RMCmdResult runSnapGroupCommandWithDualControl(DualControlManager dcMgr, String sessionName,
            SnapGroupCommandContext context) {
        String METHOD = "runSnapGroupCommandWithDualControl";
        Log.entry(this, METHOD);

        SnapGroupCmdDCEvent dcEvent = new SnapGroupCmdDCEvent(sessionName, dcMgr.getCurrentUser(), context);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        if (!addResult.isError()) {
            // The event returned by addRequest replaces the one built locally, so the logged id is
            // the one the manager assigned.
            dcEvent = (SnapGroupCmdDCEvent)addResult.getEvents()[0];

            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user "
                    + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null) {
                // Add the dual control status message to the status messages list of the session
                Log.trace(this, METHOD, "Adding status message '" + statusMessage + "' to "
                        + "status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        } else {
            Log.trace(this, METHOD, "error adding run command dc event " + dcEvent.toString());
        }

        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        return addResult;

    }

    /*
     * Runs the snap group command described by the specified context against its session.
     */
    private RMCmdResult runSnapGroupCommandInternal(SnapGroupCommandContext context) {
        final String METHOD = "runSnapGroupCommand";
        String commandName = context.getCommand();
        String sessionName = context.getSessionName();
        Log.keyEntry(this, "runSnapGroupCommand", "###################### snapGroupCommand: " + commandName
                + " #########################", sessionName);
        StateMgr session = null;
        Date cmdDate = new Date();
        String[] resultsInserts = new String[] {commandName, sessionName};
        RMCmdResult results = new RMCmdResult("IWNR1026I", resultsInserts, cmdDate);
        results.setSession(sessionName);
        try {
            session = getSessionStateMgr(sessionName);
            if (session == null) {
                results.setMsgKey("IWNR1029E");
                Log.message(this, "runSnapGroupCommand", results);
                return results;
            }
            CmdPrompt[] prompts = checkSnapGroupCommand(context).getCmdPrompts();
            for (CmdPrompt prompt : prompts) {
                // A prompt of type 2 ends the command with that prompt's message key, the same as
                // in runCommandInternal.
                if (prompt.getPromptType() == 2) {
                    results.setMsgKey(prompt.getMsgKey());
                    Log.message(this, "runSnapGroupCommand", results);
                    return results;
                }
            }
            // The session's result replaces the placeholder object, so the fields set on the
            // placeholder are dropped.
            results = session.runSnapGroupCommand(context);
        } catch (Throwable e) {
            Log.exception(this, "runSnapGroupCommand", e);
            results.setMsgKey("IWNR1060E");
            results.setInserts(new String[] {commandName, sessionName});
        }
        results.setBaseDate(new Date());
        Log.message(this, "runSnapGroupCommand", results);
        Log.keyExit("CmdProcessorBean", "runSnapGroupCommand",
                "################################ snapGroupCommand: "
                        + commandName + " ############################ ");
        return results;
    }

    /**
     * Runs the specified operation (state transition or user command) against the specified session,
     * logging its messages and without options.
     * 
     * @param sessLocal State manager of the session
     * @param operation The operation to perform
     * @param cmdDate Date of the command
     * @return Operation result
     */
    public OperationResult runOperation(StateMgr sessLocal, IOperation operation, Date cmdDate)
            throws RMOperationFatalException {
        // Calls the full overload with no options.
        return runOperation(sessLocal, operation, cmdDate, true, null);
    }

    /**
     * Determines if the local server is the active member of the HA cluster.
     * 
     * @return true if the local server is active.
     */
    protected boolean isLocalServerActive() {
        return CSM.getHaManager().isActive();
    }

    /*
     * Helper method to retrieve a Hashtable of state transitions. The transitions of the
     * UserCommand are used when the rules operation says the user command has them, otherwise
     * the ones from the copyrules operation.
     */
    private Hashtable<String, String> getStateTransitions(IOperation possibleUserCommand, Operation rulesOp) {

        String METHOD = "getStateTransitions";

        // The UserCommand's own transitions are used only when the rules operation allows it and
        // the operation really is a UserCommand. In every other case the copyrules transitions
        // apply.
        if (rulesOp.doesUserCommandHaveTransitions() && possibleUserCommand instanceof UserCommand) {
            Log.trace(this, "getStateTransitions", "Using state transitions from UserCommand");
            UserCommand cmd = (UserCommand)possibleUserCommand;
            return cmd.getStateTransitions();
        } else {
            return rulesOp.getStateTransition();
        }
    }


	
	/**
	 * Runs the operation's steps, starting at the step named by operation, and dispatches each
	 * action by type. Returns the merged results along with the names of other sessions touched by
	 * command drivers. Throws RMOperationFatalException when every driver with pairs fails a
	 * command action.
	 */
	protected OperationResult runOperation(StateMgr sessLocal, IOperation operation, Date cmdDate, boolean logMessages, Options options) throws RMOperationFatalException {
		final String METHOD = "runOperation";
		
		CopyRules rules = sessLocal.getCopyRules();
		String sessionName = sessLocal.getSessionName(); 
		
		Log.keyEntry("CmdProcessorBean", "runOperation for session " + sessionName, rules.getName()+" "+operation.getOperationName()+" "+operation.getStep()+" "+cmdDate, sessionName);
		boolean noPairs = false;
		boolean allDriversSkipped = true;
		boolean forceUpdateStateMgr = false;
		boolean breakOperation = false;

		/**
		 * Tells the session to send events when its state manager information is updated.
		 */
		boolean forceEvents = false;

		boolean startWasIssued = false;

		OperationResult opResult = new OperationResult(sessLocal.getSessionName());
		// When the local server is not active, nothing runs and an empty result is returned.
		if(!isLocalServerActive())
		{
			Log.keyExit("CmdProcessorBean", METHOD, sessionName); //$NON-NLS-1$

			return opResult;           // $ Nothing to Do !!
		}

		Operation op = rules.getOperation(operation.getOperationName());
		State sessState = rules.getState(sessLocal.getState(),sessLocal.getProductionRole());
		Log.keyEvent(this, METHOD, "Session State is " + sessLocal.getState() + " " + sessLocal.getProductionRole() + " - " + sessState.getDescription(), sessionName);

		int steploc = op.getStepLocation(operation.getStep());
		int numSteps = op.getNumSteps();
		Set<String>allSessionsModified = new HashSet<String>();
		allSessionsModified.add(sessLocal.getSessionName());

		boolean modifyStateIfProdRoleChanges = false;
		boolean stateHasBeenModified = false;
		String newStateName = null;

		Hashtable<String,String>stateChangeHash = getStateTransitions(operation,op);

		// Keeping the "complete" state lets a later production-role change apply the new state
		// together with the role.
		if ((stateChangeHash.size() > 0) && (stateChangeHash.containsKey("complete")))
		{
			modifyStateIfProdRoleChanges = true;
			newStateName = stateChangeHash.get("complete");
		}

		// Steps before the requested one are never run. breakOperation ends this loop after the
		// current step.
		for (int i = steploc; i < numSteps && !breakOperation; i++)
		{
			Step step = op.getStepByNumber(i);
			int numActions = step.actions.size();
			Log.keyEvent(this, METHOD+" for session " + sessionName, " ---------------------  Runing Step |" + step.getName()+"| ----------------"+" number of actions is "+step.actions.size(), sessionName);
			for (int j = 0; j < numActions; j++)
			{
				Action currAction = step.getActionByNumber(j);
				Log.trace(this, METHOD, "Action class is a " + currAction.getClass());
				/*
				 * An action may be set to run only if a given sequence exists in the session
				 */
				if(currAction.getIfSequenceExists() != null)
				{
					// The sequence check runs before any action type is dispatched, so it applies
					// to every kind of action.
					SequenceInfo checkSeq = sessLocal.getSequenceInfo(currAction.getIfSequenceExists());
					Log.trace(this, METHOD, "check to see if sequence "+checkSeq+" exists in this session.");
					if(checkSeq == null)
					{
						Log.keyEvent(this, METHOD, "skipping action "+currAction.getClass()+" because sequence does not exist", sessionName);
						continue;
					}
				}

				/*
				 ********************************************************************************
							Normal commands
				 ********************************************************************************
				 */
				if (currAction instanceof CommandAction)
				{
					boolean isCmdActionError = false;
					boolean isCmdActionWarning = false;
					ArrayList<CmdResult> cmdActionResults = new ArrayList<CmdResult>();
					CommandAction currCmdAction = (CommandAction) currAction;
					Log.keyEvent(this, METHOD+" for session " + sessionName, " ********************  Running CmdAction " + currCmdAction.getCmdName()+" to sequence "+ currCmdAction.getSequenceName()+" ************************", sessionName);
					// Any command whose name starts with "start" counts as a start. This covers
					// the path-warning update at the end and the copy-type update below. Only the
					// exact name "start" forces the StateMgr update further down.
					boolean isStartCommand = currCmdAction.getCmdName().startsWith("start");
					if (isStartCommand)
					{
						startWasIssued = true;
					}
					// The retry load is updated only for a start command on a HyperSwap sequence.
					if (isHyperSwapSequence(sessLocal, currCmdAction.getSequenceName()) && isStartCommand)
					{
						CSM.getZoshm().updateRetryLoad(sessLocal.getSessionName(), currCmdAction.getSequenceName());
					}
					/*
					 * If a start is issued while the load status is LOAD SENT,
					 * reset the IOS state of the sequence to not loaded.
					 */
					if (isStartCommandAndLoadStatusIsLoadSent(currCmdAction, sessLocal))
					{
						sessLocal.setIOSStateToNotLoaded(currCmdAction.getSequenceName());
					}
					CmdFlags cmdFlags = currCmdAction.getInputParms(options);
					Log.trace(this, METHOD, "CmdAction's input parms: " + cmdFlags);
					boolean setStatusMessage = currCmdAction.isSetStatusMessage();
					/*
					 * Some COMMANDS will add an command in progress status message for the
					 * session.  If we have a status message returned, add it to the status
					 * message list for the StateMgr
					 */

					StatusMessage statusMessage = StatusMessageFactory.getStatusMessage(currCmdAction, cmdFlags);
					if (statusMessage != null && setStatusMessage)
					{
						Log.trace(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session "
								+ sessionName + " ...");
						statusMessage.setSessionName(sessionName);
						sessLocal.addStatusMessage(statusMessage);
					}

					Collection<DriverLocal> allDrivers = findAffectedDrivers(sessLocal,currCmdAction);

					/*
					 * Get all sessions affected by this command action
					 */
					for (DriverLocal driver : allDrivers)
					{
						allSessionsModified.add(driver.getSessionName());
					}

					int numDrivers = allDrivers.size();
					int numFailedDrivers=0;
					int numSkippedDrivers=0;
					int numDriversAlreadyStarted=0;
					Log.trace(this, METHOD, "Found "+allDrivers.size() +" drivers.");

					if(cmdFlags != null)
					{
						cmdFlags.clone();
						cmdFlags.setTimestamp();

						/**
						 * Add sequence number option to the cmd if required
						 * 
						 */
						if(cmdFlags.isOptionSet(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER))
						{
							try
							{
								Date cmdResultTimestamp = new Date();
								// The sequence number is the current time in whole seconds since
								// the epoch, as a decimal string. For example, 1700000000123 ms
								// gives "1700000000". Commands issued within the same second get
								// the same number.
								int sequenceNum = (int)(cmdResultTimestamp.getTime()/SEC_IN_MS);
								String seqStr = String.valueOf(sequenceNum);
								cmdFlags.setOptionParameterOnly(new OptionParameter(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER, seqStr));
							}
							catch(Exception e)
							{
								Log.exception(this, METHOD, e);
							}
						}
					}

					// An already-started driver still gets a RunSplitter from the no-argument
					// constructor, so splitters keeps one entry per affected driver. Only the
					// other drivers get a splitter built with the driver, action, flags and date.
					Collection<RunSplitter> splitters = new ArrayList<RunSplitter>(allDrivers.size());
					for (DriverLocal drv : allDrivers)
					{
						Log.trace(this, METHOD, "setup runsplitter for driver "+drv.getDriverName()+" in session "+drv.getSessionName() + " and sequence " + drv.getSequenceName());
						RunSplitter rs = new RunSplitter();
						DriverControl dc = drv.getCgInfo();
						if (currCmdAction.isCheckIfAlreadyStarted() && dc.checkIfAlreadyStarted())
						{
							Log.trace(this, METHOD, "driver "+drv.getDriverName()+" is already started");
							numSkippedDrivers = numSkippedDrivers + 1;
							numDriversAlreadyStarted = numDriversAlreadyStarted + 1;
						}
						else
						{
							rs = new RunSplitter(drv,currCmdAction,cmdFlags,cmdDate);
						}
						splitters.add(rs);
					}

					List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();

					try
					{
						splitterFutures = executeAll(currCmdAction, splitters);
					}
					catch (InterruptedException ie)
					{
						//CCM SHOULD NOT BE SENDING ANY STOP MESSAGES DUE TO AN INTERRUPTED EXCEPTION ON THE CALL TO GET TASK RESULTS SO JUST LOG
						Log.exception(this, METHOD, ie);
						Thread.currentThread().interrupt();
					}

					// Every future is waited on before any splitter is read. An interrupt is
					// logged and the thread's interrupt flag is set again, and the loop goes on to
					// the next future. A splitter left unfinished is then reported as an error
					// below.
					for (Future<Void> future : splitterFutures)
					{
						try
						{
							future.get();
						}
						catch (InterruptedException ie)
						{
							//CCM SHOULD NOT BE SENDING ANY STOP MESSAGES DUE TO AN INTERRUPTED EXCEPTION ON THE CALL TO GET TASK RESULTS SO JUST LOG
							Log.exception(this, METHOD, ie);
							Thread.currentThread().interrupt();
						}
						catch (ExecutionException e)
						{
							Log.exception(this, METHOD, e);
						}
					}
					for (RunSplitter splitter : splitters)
					{
						if (!splitter.skip)
						{
							if (!splitter.isFinished())
							{
								//Catch just in case one of the objects for some reason hasn't marked itself as finished!
								opResult.setError();
								isCmdActionError = true;
								Log.error(this, METHOD,"A driver has not yet finished but we are attempting to read results from it!");;
							}

							if (!currCmdAction.isIgnoreErrors())
							{
								opResult.addResults(splitter.allResults);
								cmdActionResults.addAll(splitter.allResults);

								if (splitter.isError)
								{
									isCmdActionError = true;
									Log.error(this, METHOD,"There was an error in the return from the driver");
								}

								if (splitter.isWarning)
								{
									isCmdActionWarning = true;
								}

								// A driver that reported no pairs is never counted as failed and
								// is taken out of numDrivers. With 3 drivers, 1 with no pairs and
								// 2 failed, numDrivers drops to 2, which equals the 2 failures, so
								// the operation becomes fatal below. When errors are ignored, no
								// failures are counted at all.
								if (!splitter.noPairs && splitter.isFailed)
								{
									numFailedDrivers = numFailedDrivers + 1;
								}
							}

							if (splitter.noPairs)
							{
								numDrivers = numDrivers - 1;
							}
						}
					}

					// The sequence copy type is updated after the drivers have run, whatever their
					// outcome.
					if (isStartCommand)
					{
						sessLocal.updateSequenceCopyType(currCmdAction.getSequenceName(), currCmdAction.getInputParms());
					}

					if(isCmdActionError)
					{
						Log.keyEvent(this, METHOD, "command action " + currCmdAction.getCmdName() + " for sequence "+ currCmdAction.getSequenceName()+" had errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
					}
					else if(isCmdActionWarning)
					{
						Log.keyEvent(this, METHOD, "command action " + currCmdAction.getCmdName() + " for sequence "+ currCmdAction.getSequenceName()+" had warning messages but no errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
					}
					
					// The diagnostics runner runs on its own thread and is not waited on.
					if (isCmdActionError && isCommandForDiagnosticsPackage(currCmdAction))
					{
						new Thread(new DiagnosticsRunner(true, DiagnosticsRunner.loadSleepTimeProperty())).start();
					}

					// If every driver that had pairs failed, the operation stops by throwing. This
					// happens before the status message added above is cleared and before any
					// state transition or StateMgr update is applied. If no driver had pairs
					// (numDrivers is 0), a warning result is added instead, the action is marked
					// as an error and noPairs stays true for the rest of the run.
					if (numDrivers == numFailedDrivers)
					{
						if (numDrivers != 0)
						{
							String allFailedInserts[] = {op.getName(),step.getName(), sessionName, currCmdAction.getCmdName()};
							RMCmdResult accessResult = new RMCmdResult("IWNR1038E", allFailedInserts, cmdDate);
							accessResult.setSession(sessionName);
							opResult.addResult(accessResult);

							//Break out of the runOperation method by throwing an exception
							throw new RMOperationFatalException(
									"IWNR1038E",
									allFailedInserts,
									opResult.getResults()
									);
						}
						else
						{
							noPairs = true;
							RMCmdResult noDrivers = new RMCmdResult("IWNR1210W", new String[]{currCmdAction.getCmdName(), currCmdAction.getSequenceName(), sessionName}, cmdDate);
							noDrivers.setSession(sessionName);
							opResult.addResult(noDrivers);
							cmdActionResults.add(noDrivers);
							isCmdActionError = true;
						}
					}

					// allDriversSkipped is only ever cleared, so one command action that ran a
					// driver keeps it false for the whole operation. Drivers with no pairs have
					// already been taken out of numDrivers. So 2 drivers, one already started and
					// one with no pairs, still count as "all skipped".
					if (numDrivers != numSkippedDrivers)
					{
						allDriversSkipped = false;
					}
					else
					{
						Log.warning(this, METHOD, "all drivers were skipped in this step");
					}

					if(logMessages)
					{
						RMCmdResult rcr = null;

						if (isCmdActionError)
						{
							rcr = new RMCmdResult("IWNR1040E", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName}, cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}
						else if (isCmdActionWarning)
						{
							rcr = new RMCmdResult("IWNR1046W", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName}, cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}
						else if (numDrivers == numDriversAlreadyStarted)
						{
							Log.trace(this, METHOD, "all drivers were already started so don't log a message");
						}
						else
						{
							rcr = new RMCmdResult("IWNR1041I", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName},cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}

						if (rcr != null)
						{
							Log.message(this, "runCommand", rcr);
						}
					}

					/*
					 * Some status messages are meant to be set before the command completes
					 * but cleared after the command completes. If the status message set for
					 * this command is still the current one, clear it now.
					 */
					if (statusMessage != null && setStatusMessage)
					{
						StatusMessage currMsg = sessLocal.getStatusMessage(statusMessage.getRolePairName());
						// The comparison is by identity. The message is removed only if it is
						// still the exact object this action added for its role pair. A newer
						// message set for that role pair in the meantime is left in place.
						if (currMsg == statusMessage)
						{
							Log.info(this, METHOD, "Removing status message '" + statusMessage + "' from status messages for session "
									+ sessionName + " ...");
							sessLocal.removeStatusMessage(statusMessage);
						}
					}

					// Exact names are matched here, so variants such as other start-prefixed
					// commands do not force the update.
					if (currCmdAction.getCmdName().equals("failover") || currCmdAction.getCmdName().equals("start") ||
							currCmdAction.getCmdName().equals("terminate"))
					{
						forceUpdateStateMgr = true;
					}

					Log.info(this, METHOD, " ********************  Done Running CmdAction " + currCmdAction.getCmdName()+" ************************");
				}
				else if (currAction instanceof com.ibm.csm.common.policy.actions.ThreadAction)
				{
					Log.keyEvent(this, METHOD, "running a thread action", sessionName);
					com.ibm.csm.common.policy.actions.ThreadAction ta = (com.ibm.csm.common.policy.actions.ThreadAction) currAction;
					UserCommand.CmdConditional []conditions = ta.getConditions();
					boolean createThread = true;

					for (UserCommand.CmdConditional condition : conditions)
					{
						Log.debug(this, METHOD, "checking conditions: "+condition);
						// Each matching condition overwrites createThread, so the last H1-J1/H2-J2
						// check decides. With no conditions the thread is always run.
						switch(condition)
						{
						case H1J1_EXISTS:
							createThread = (sessLocal.getSequenceInfo("H1-J1") != null);
							break;
						case H2J2_EXISTS:
							createThread = (sessLocal.getSequenceInfo("H2-J2") != null);
							break;
						default:
							break;
						}
					}

					if (createThread)
					{
						ProcessorHelper.runThreadAction(sessionName, ta);
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and there has been an error.
				 */
				else if(currAction instanceof StepBreakOnErrorAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(opResult.isError())
					{
						// Each of these break actions leaves only the current step. The Operation
						// variants also set breakOperation so that no further steps run.
						break;
					}
				}
				/**
				 * Operation will break out of the operation if this action hits during a step and there has been an error.
				 */
				else if(currAction instanceof OperationBreakOnErrorAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(opResult.isError())
					{
						breakOperation = true;
						break;
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and there has NOT been an error.
				 */
				else if(currAction instanceof StepBreakOnSuccessAction)
				{
					Log.keyEvent(this,METHOD,"if there has been NO error we need to break out of this step", sessionName);
					if(!opResult.isError())
					{
						break;
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and the result so far is a success.
				 */
				else if(currAction instanceof StepBreakOnInfoAction)
				{
					Log.keyEvent(this,METHOD,"if there has been NO error we need to break out of this step", sessionName);
					// This check tests isSuccess rather than isError, unlike
					// StepBreakOnSuccessAction above.
					if(opResult.isSuccess())
					{
						break;
					}
				}
				/**
				 * Operation will break out of the operation if this action hits during a step and there has NOT been an error.
				 */
				else if(currAction instanceof OperationBreakOnSuccessAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(!opResult.isError())
					{
						breakOperation = true;
						break;
					}
				}
				else if(currAction instanceof CheckIfHeartbeatOnAction)
				{
					Log.keyEvent(this,METHOD,"check the status of the heartbeat", sessionName);
					CheckIfHeartbeatOnAction cbAction = (CheckIfHeartbeatOnAction)currAction;
					boolean failIfHeartbeatOn = cbAction.isFailIfHeartbeatOn();
					String heartbeatSetting = SessionDBCmdHandler.findHeartbeatSetting();
					if(failIfHeartbeatOn)
					{
						// The heartbeat setting is compared case-sensitively with "on" and "off".
						// Any other value never fails this check. Once set, the error stays on
						// opResult for the rest of the operation.
						if(heartbeatSetting.equals("on"))
						{
							opResult.setError();
						}
					}
					else
					{
						if(heartbeatSetting.equals("off"))
						{
							opResult.setError();
						}
					}
					if(opResult.isError())
					{
						break;
					}
				}
				else if(currAction instanceof CheckBinarySessionOptionAction)
				{
					CheckBinarySessionOptionAction cbAction = (CheckBinarySessionOptionAction)currAction;
					Log.keyEvent(this,METHOD,"check for a binary session option setting: "+cbAction.getOptionName(), sessionName);
					try
					{
						// If the option is missing, the step breaks when true was expected and
						// carries on when false was expected. Any exception here, such as the
						// option not being a BinarySessionOption, lets the step continue.
						BinarySessionOption bso = (BinarySessionOption)sessLocal.getCopyRules().getOptions().get(cbAction.getOptionName());
						if(bso != null && (bso.isSet() != cbAction.isCheckForBoolean()))
						{
							Log.keyEvent(this,METHOD,"binarysessionoption doesn't match - currentsetting: "+bso.isSet()+" but was looking for: "+cbAction.isCheckForBoolean()+" breaking out of STEP", sessionName);
							break;
						}
						else if(bso == null)
						{
							if(cbAction.isCheckForBoolean())
							{
								// break if looking for something in copyrules that isn't there and it's looking for true
								Log.trace(this,METHOD,"binarysessionoption "+cbAction.getOptionName()+" not defined in copy rules and was looking for true...so break");
								break;
							}
							else
							{
								// continue on if looking for something in copyrules that isn't there and it's looking for false
								Log.trace(this,METHOD,"binarysessionoption "+cbAction.getOptionName()+" not defined in copy rules but was looking for false anyway...so continue");
							}
						}
						else
						{
							Log.keyEvent(this,METHOD,"binarysessionoption matches expected value - continuing STEP", sessionName);
						}

					}
					catch(Exception e)
					{
						// log the exception and let the step continue
						Log.exception(this,"exception: had an exception...just ignore and let the step continue",e);
					}
				}
				else if (currAction instanceof SequenceAction)
				{
					Log.info(this, METHOD, " ********************  Running SequenceAction  ************************");
					SequenceAction seqAction = (SequenceAction) currAction;
					if (seqAction.getSequenceName() != null)
					{
						Log.keyEvent(this, METHOD, "*********** Changing sequence " + seqAction.getSequenceName()+" : "+SequenceAction.getActionStr(seqAction.getAction()), sessionName);
						sessLocal.runSequenceAction(seqAction.getSequenceName(), seqAction);
					}
					else
					{
						Log.keyEvent(this, METHOD, "*********** sequence name not specified on SequenceAction - may be expected for session if that session doesnt' support the sequencejob", sessionName);
					}
					Log.info(this, METHOD, " ********************  Done Running SequenceAction  ************************");
				}
				else if (currAction instanceof SessionProdRoleChangeAction)
				{
					Log.info(this, METHOD, " ********************  Running SessionProdRoleChangeAction  ************************");

					SessionProdRoleChangeAction sprca = (SessionProdRoleChangeAction) currAction;
					Log.keyEvent(this, METHOD, "*********** Changing production role of session " + sessionName + " to "+ sprca.getNewRole(), sessionName);
					// Only the first production-role change of this run also applies the
					// "complete" state. Any later role change alters only the role.
					if (modifyStateIfProdRoleChanges && (!stateHasBeenModified))
					{
						sessLocal.changeSessionStateAndProductionRole(newStateName, sprca.getNewRole(), operation.getOperationName());
						stateHasBeenModified = true;
					}
					else
					{
						sessLocal.changeProductionRole(sprca.getNewRole(), operation.getOperationName());
					}
					Log.trace(this, METHOD, "need to force a call to updateStateMgr");
					forceUpdateStateMgr = true;
					forceEvents = true;

					Log.info(this, METHOD, " ********************  Done Running SessionProdRoleChangeAction  ************************");
				}
				else if (currAction instanceof ForceStateMgrUpdateAction)
				{
					Log.info(this, METHOD, " ********************  Running ForceStateMgrUpdateAction  ************************");

					forceUpdateStateMgr = true;
					forceEvents = true;
					Log.info(this, METHOD, " ********************  Done Running ForceStateMgrUpdateAction  ************************");
				}
				else if (currAction instanceof SessionStartRoleChangeAction)
				{
					Log.info(this, METHOD, " ********************  Running SessionStartRoleChangeAction  ************************");

					SessionStartRoleChangeAction ssrca = (SessionStartRoleChangeAction) currAction;
					String newStartRole = ssrca.getNewStartRole();

					Log.keyEvent(this, METHOD, "*********** Changing start role of session " + sessionName + " to "+ newStartRole, sessionName);
					sessLocal.changeSessionStartRole(newStartRole);
					Log.info(this, METHOD, "need to force a call to updateStateMgr");
					forceUpdateStateMgr = true;
					forceEvents = true;

					Log.info(this, METHOD, " ********************  Done Running SessionStartRoleChangeAction  ************************");
				}
				/*
				 ********************************************************************************
							Special Operation type nested inside other Operation
				 ********************************************************************************
				 */
				else if (currAction instanceof OperationAction)
				{
					Log.keyEvent(this, "runOperation", " ********************  Running OperationAction  ************************", sessionName);

					OperationAction currOperation = (OperationAction) currAction;

					Log.info(this, METHOD, "Run OpAction " + currOperation.getOperationName());

					String startingRole = sessLocal.getCopyRules().getStartingProductionRole();
					// The nested operation runs only when it names no start role or its start role
					// equals the copy rules' starting production role.
					if (!currOperation.isStartRoleSet() || currOperation.getStartRole().equals(startingRole))
					{
						try
						{
							// A nested operation runs on the same session and command date. Its
							// results are merged only when it completes; a fatal exception from it
							// is dropped and this step carries on. Sessions it modified are not
							// added to allSessionsModified here.
							OperationResult callRunOpResults = runOperation(sessLocal, currOperation, cmdDate);
							opResult.addResults(callRunOpResults.getResults());
						} catch (RMOperationFatalException e)
						{
							// a failed nested operation is ignored and the step goes on
						}
					}
					else {
						Log.info(this, METHOD, "Not running Op staring roles not equal.");
					}
					Log.info(this, METHOD, " ********************  Done Running OperationAction  ************************");
				}
				else if (currAction instanceof IOSFlashAction)
				{
					Log.info(this, METHOD, "IOSFlashAction is to be issued");
					IOSFlashAction flashAction = (IOSFlashAction) currAction;

					// The property defaults to false, so flash consistency runs unless it is
					// turned off in the configuration.
					if(!CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false))
					{
						String zOSAssociationName = null;
						Hashtable<String, Options> sessOptions = sessLocal.getCopyRules().getOptions();
						// The session-wide option is used first. Only if it is missing is the
						// option keyed by the name followed by the sequence name tried.
						Options zOSAssoc = sessOptions.get("ZOSSysplexOrSystemName");
						if (zOSAssoc == null)
						{
							zOSAssoc = sessLocal.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + flashAction.getSequenceName());
						}
						if (zOSAssoc != null && zOSAssoc instanceof ZOSSysplexOrSystemName)
						{
							ZOSSysplexOrSystemName zOSAssocOption = (ZOSSysplexOrSystemName) zOSAssoc;
							if (zOSAssocOption.isSysplex())
							{
								zOSAssociationName = zOSAssocOption.getSysplexName();
							}
							else if (zOSAssocOption.isSystem())
							{
								zOSAssociationName = zOSAssocOption.getSystemName();
							}
						}
						Log.trace(this, METHOD, "zOSAssociationName to check is "+zOSAssociationName);
						// A "NoAssociation" or missing association skips the flash only when the
						// action asks for that. Otherwise the flash is sent without one.
						if (flashAction.isSkipIfNoSysplexAssociation() && (zOSAssociationName == null || "NoAssociation".equals(zOSAssociationName)))
						{
							Log.trace(this, METHOD, "zOSAssociationName is not set on the session so DO NOT run this action");
						}
						else
						{
							Log.trace(this, METHOD, "zOSAssociationName is set to "+zOSAssociationName+" so run the action");
							ZOSFlashManager zosFlashMgr = CSM.getZosFlashMgr();
							if (zosFlashMgr != null)
							{
								try
								{
									CmdResult flashResults[] = zosFlashMgr.flash(sessLocal.getSessionName(), flashAction.getSequenceName(), flashAction.getFlashFlags(), flashAction.getThawFlags(), RMUtil.getFormattedDate(cmdDate));
									boolean foundErrors = opResult.addResults(flashResults);
									if(foundErrors)
									{
										Log.keyEvent(this, METHOD, "IOSFlashAction for sequence "+flashAction.getSequenceName()+" had errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
									}
								}
								catch (ControlException e)
								{
									Log.exception(this, METHOD, e);
								}
							}
						}
					}
				}
				else if (currAction instanceof HyperswapAction)
				{
					/* a hyperswap action always forces a state manager update */
					forceUpdateStateMgr = true;
					HyperswapAction hyperAction = (HyperswapAction) currAction;
					Log.info(this, METHOD, "Hyperswap Action "+ hyperAction.getName()+" is to be issued");
					Hashtable<String, Options> sessOptions = rules.getOptions();
					boolean takeAction = false;
					String sequenceName = hyperAction.getSequenceName();
					if(sequenceName==null)
					{
						sequenceName = tryToFindHSSequence(sessLocal);
					}
					Options hsoption = CSM.getZoshm().getHyperswapOptions(sessLocal, sequenceName);
					// Determine if the freeze is enabled

					ZOSHardenedFreezeOption zosHFOpt = CSM.getZoshm().getHardenedFreezeOptions(sessLocal, sequenceName);
					// Fail the action if an invalid hardened freeze scenario exists
					
					HyperswapOptions hyperoption = (HyperswapOptions) hsoption;
					if(isNonzOSAndHFEnabled(zosHFOpt, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled for a sequence that is not a z/OS one
						CmdResult res = new CmdResult("IWNR5437E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if(isZOSAndHFEnabledAndNotHsCommand(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled on z/OS and this is not a hyperswap command
						takeAction = true;
					}
					else if(isZOSAndHFEnabledAndNotHsCommandAndIOSStopped(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled and the IOS is stopped
						CmdResult res = new CmdResult("IWNR5437E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if(isZOSAndHFEnabledAndNotHsCommandAndNotSupported(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled and the command is not supported
						CmdResult res = new CmdResult("IWNR5438E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if (hsoption != null)
					{
						if (hyperoption.isSet())
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "Hyperswap options are on the session but hyperswap is disabled...will not run the hyperswap action");
						}
					}
					/*
					 * Check for openswap
					 */
					Options osoption = sessOptions.get("OPENSWAP");
					if (osoption != null)
					{
						OpenSwapOptions openoption = (OpenSwapOptions) osoption;
						if (openoption.isSet())
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "Openswap options are on the session but Openswap is disabled...will not run the openswap action");
						}
					}
					/*
					 * Check for XIVHYPERSWAP
					 */
					Options xivoption = sessOptions.get("XIVHYPERSWAP");
					if (xivoption != null)
					{
						XIVHyperSwapOptions xivswapoption = (XIVHyperSwapOptions) xivoption;
						if (xivswapoption.isSet() && sessLocal.isXIVHSCmdAvailable(hyperAction.getSequenceName()))
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "XIV Hyperswap options are on the session but XIV HyperSwap is not enabled or command is not available");
						}
					}

					if (rules instanceof MMHyperswapRules)
					{
						takeAction = true;
						ZOSHyperswapManager.getInstance().updateRetryLoad(sessionName, hyperAction.getSequenceName());
					}

					if (takeAction)
					{
						try
						{
							Log.keyEvent(this, METHOD, "Running HyperswapAction " + hyperAction.getName()+" sequenceName: "+hyperAction.getSequenceName(), sessionName);
							CmdResult res = sessLocal.runHyperswapAction(hyperAction, cmdDate);
							if (res != null && !hyperAction.isIgnoreErrors())
							{
								opResult.addResult(res);
								Log.info(this, METHOD, "Result from running hyperswap command: "+res.getMsgKey()+", isSuccess = "+res.isSuccessful());
								// Only an error from an action named "hyperswap" stops the whole
								// operation, and only when errors are not ignored. Errors from
								// other hyperswap actions are just added to the result.
								if (res.isError() && "hyperswap".equals(hyperAction.getName()))
								{
									Log.keyEvent(this,METHOD,"if there has been a HS error we need to break out of this operation", sessionName);
									breakOperation = true;
									opResult.setError();
									break;
								}
							}
						}
						catch (UnsupportedOperationException unsupportedEx)
						{
							Log.warning(this, METHOD, "The action specified " + hyperAction.getName() + " is not a supported operation for the current SwapEngine.");
						}
					}
					else
					{
						Log.info(this, METHOD, "No hyperswap options are defined so don't perform the hyperswap action");
					}
				}
				else if (currAction instanceof ClearStatusMessageAction)
				{
					Log.info(this, METHOD, " ********************  Running ClearStatusMessageAction  ************************");

					ClearStatusMessageAction clearStatusMessageAction = (ClearStatusMessageAction) currAction;
					StatusMessage statusMessage = clearStatusMessageAction.getStatusMessage();
					if (statusMessage != null)
					{
						/* Remove the given status message from the session */
						Log.info(this, METHOD, "Removing status message " + statusMessage + " from session " + sessionName + " ...");
						/* Make 100% sure this is really set */
						statusMessage.setSessionName(sessionName);
						sessLocal.removeStatusMessage(statusMessage);
					}
					else
					{
						Log.info(this, METHOD, "Status message to clear was null");
					}
					Log.info(this, METHOD, " ********************  Done Running ClearStatusMessageAction  ************************");
				}
				else if (currAction instanceof SetStatusMessageAction)
				{
					Log.info(this, METHOD, " ********************  Running SetStatusMessageAction  ************************");

					SetStatusMessageAction setStatusMessageAction = (SetStatusMessageAction) currAction;
					StatusMessage statusMessage = setStatusMessageAction.getStatusMessage();
					if (statusMessage != null)
					{
						/* Add the given status message to the session */
						Log.info(this, METHOD, "Adding status message " + statusMessage + " from session " + sessionName + " ...");
						/* Make 100% sure this is really set */
						statusMessage.setSessionName(sessionName);
						statusMessage.setBaseDate(new Date());
						sessLocal.addStatusMessage(statusMessage);
					}
					else
					{
						Log.info(this, METHOD, "Status message to set was null");
					}
					Log.info(this, METHOD, " ********************  Done Running SetStatusMessageAction  ************************");
				}
				/*
				 ********************************************************************************
							Query (dsquery)
				 ********************************************************************************
				 */
				else if ( currAction instanceof QueryAction )
				{
					Log.info(this, METHOD, " ********************  Running QueryAction  ************************");
					QueryAction queryAction = (QueryAction)currAction;
					sessLocal.queryAction(queryAction);
					Log.info(this, METHOD, " ********************  Done QueryAction  ************************");
				}
				else if ( currAction instanceof NoOpAction )
				{
					Log.info(this, METHOD, " ********************  Running NoOpAction  ************************");
					/*
					 * A NO OPERATION action does nothing.
					 */
					Log.info(this, METHOD, " ********************  Done NoOpAction  ************************");
				}
			}
		}

		// State managers are refreshed only when no command action hit a session with no pairs and
		// at least one command action did not skip all its drivers, or when an action forced the
		// update. An operation with no command actions leaves allDriversSkipped true, so only a
		// forced update gets here.
		if ((noPairs == false && allDriversSkipped == false) || forceUpdateStateMgr)
		{
			Log.info(this, METHOD, "entering code to update statemgr");
			for(String session : allSessionsModified)
			{
				// Other sessions touched by the command drivers get their information refreshed
				// but no state transition. A session whose StateMgr cannot be found is skipped
				// with a warning.
				if(session != sessLocal.getSessionName())
				{
					StateMgr sm = getSessionStateMgr(session);
					if(sm==null)
					{
						Log.warning(this, METHOD, "StateMgr did not exist for "+session);
						continue;
					}
					sm.updateStateMgrInformation(false, true);
				}
				else
				{
					Hashtable<String,String> transHash = stateChangeHash; 
					if( (!transHash.isEmpty()) || forceUpdateStateMgr)
					{
						String newState = null;
						// Choosing the new state: a broken operation passes null, a "complete"
						// transition wins over "success" and "error", and otherwise "error" is
						// used whenever the result is not a success. Warnings therefore also
						// select "error".
						if (breakOperation)
						{
							newState = null;
						}
						else if (transHash.containsKey("complete"))
						{
							newState = transHash.get("complete");
						}
						else
						{
							if (!opResult.isSuccess())
							{
								newState = transHash.get("error");
							}
							else
							{
								newState = transHash.get("success");
							}
						}
						/*
						 * forceEvents determines if an event is sent out on this update
						 */
						sessLocal.changeSessionStateAndUpdateInfo(newState, forceEvents, operation.getOperationName());

					}
				}
			}
			if(startWasIssued)
			{
				/**
				 *  update the path warning for the pairs
				 */
				sessLocal.updatePathWarningStatus(true);
			}
		}
		// The session's own name is removed, so the result lists only the other sessions that were
		// modified.
		allSessionsModified.remove(sessLocal.getSessionName());
		opResult.setSessionNames(allSessionsModified.toArray(new String[]{}));
		Log.keyExit("CmdProcessorBean", "runOperation", sessionName);
		return opResult;
	}

    
    private boolean isHyperSwapSequence(StateMgr sessLocal, 
            String sequenceName) {
        // getSequence must find the sequence; a null result is dereferenced here.
        return sessLocal.getCopyRules().getSequence(sequenceName)
                .isHyperswapable()
              ;
    }
    
    private boolean isStartCommandAndLoadStatusIsLoadSent(
            CommandAction currCmdAction, StateMgr sessLocal) {
        // True only for a command name that starts with lower-case "start", whose sequence is
        // known, and whose IOS load state shows a HyperSwap or hardened-freeze load issued. A null
        // at any step gives false.
        if(currCmdAction.getCmdName() == null) {
            return false;
        }
        if(!currCmdAction.getCmdName().startsWith("start")) {
            return false;
        }
        if(currCmdAction.getSequenceName() == null) {
            return false;
        }
        SequenceInfo sequenceInfo = sessLocal.
                getSequenceInfo(currCmdAction.getSequenceName());
        if(sequenceInfo == null) {
            return false;
        }
        return (sequenceInfo.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Load_Issued 
                || sequenceInfo.getIOSLoadState() == SequenceInfo.IOSLoadState.HF_Load_Issued) 
                    ? true : false;
    }
    private boolean isNonzOSAndHFEnabled(ZOSHardenedFreezeOption zosHFOpt, 
            String sessionName, String sequence) {      
        // The z/OS connection is looked up before the option test, so the lookup runs even when
        // hardened freeze is off.
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);
                        
        // True when hardened freeze is set but no z/OS system is connected for this session and
        // sequence.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               !ZOSUtility.isConnectedTozOS(zConn)
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommand(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Holds only when hardened freeze is set, the HyperSwap option is not set, z/OS is
        // connected, and the action is neither "hyperswap" nor "LOAD_TEST". It also needs the z/OS
        // manager to report hardened freeze support for this connection.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) &&
               CSM.getZoshm() != null && 
               CSM.getZoshm().isZOSHardenedFreezeSupported(zConn)
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommandAndIOSStopped(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Same conditions as above, except the last: HSIB must not be enabled for this session and
        // sequence, and support for hardened freeze is not tested.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) && 
               CSM.getZoshm() != null &&
               !CSM.getZoshm().isHsibEnabled(
                       sessionName, hyperAction.getSequenceName())
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommandAndNotSupported(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Same conditions again, but true only when the connection does not support hardened
        // freeze.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) && 
               CSM.getZoshm() != null &&
               !CSM.getZoshm().isZOSHardenedFreezeSupported(zConn)
               ;
    }

    protected DBCmdHandler openDBConnection() {
        DBCmdHandler db = new DBCmdHandler();
        try {
            // If the isolation level cannot be changed, the error is logged and the handler is
            // still returned at its default level. Callers close it with closeDBConnection.
            db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (CSMDBException e1) {
            Log.exception(this, "runOperation: error changing isolation level",
                    e1);
        }
        return db;
    }
    
    protected void closeDBConnection(DBCmdHandler db) {
        // A null handler is accepted; a close failure is logged, not thrown.
        if (db != null)
            try {
                db.close();
            } catch (CSMDBException e) {
                Log.exception(this, "runOperation: error closing DB", e);
            }
    }
    
    /**
     * Find the drivers which will be affected by this command for the session
     * @param session StateMgr of the session
     * @param commandAction CommandAction
     * @return Collection of drivers which will be affected by this command for this session
     */
    protected Collection<DriverLocal> findAffectedDrivers(StateMgr session,
            CommandAction commandAction) {
        final String METHOD_NAME = "findAffectedDrivers";
        Log.entry(this, METHOD_NAME, commandAction.getCmdName());
        Collection<DriverLocal> affectedDrivers = new ArrayList<DriverLocal>();
        try {
            if (commandAction.isAllAffectedDrivers()) {
                Log.trace(this, METHOD_NAME, "get all affected drivers ");
                HashMap<String, DriverLocal> affectedDriverMap =
                        new HashMap<String, DriverLocal>();
                // This local map hides the static sessionMap. Each key is a session name, and its
                // value is the sequence name passed to findDriversBySequence for that session.
                final Map<String, String> sessionMap = new OverlappingSessionFinder()
                        .getMapOfFreezeAffectedSessions(
                                session.getSessionName(),
                                commandAction.getSequenceName());
                for (String name : sessionMap.keySet()) {
                    Log.trace(this, METHOD_NAME,
                            "get drivers for session " + name);
                    for (DriverLocal driver : Repository.driver
                            .findDriversBySequence(sessionMap.get(name), name))
                        affectedDriverMap
                                .put(name + driver.getDriverName(), driver);
                }
                String userDefinedCGName = session.getSequenceInfo(commandAction.getSequenceName()).
                        getUserDefinedCGName();
                Log.trace(this, METHOD_NAME, "session " + session.getSessionName()+ " being frozen has a user defined cg name of " 
                        + userDefinedCGName);
                // A blank or null user-defined CG name adds no drivers. Otherwise every shadowing,
                // participating GC, MM or HSIB sequence with the same name, in any session that
                // allows freeze, joins the freeze.
                if (userDefinedCGName != null && !userDefinedCGName.trim().
                        equals("")) {
                    Collection<StateMgr> stateMgrs = getSessionStateMgrs();
                    for(StateMgr sm:stateMgrs) {
                        for(SequenceInfo seq: sm.getSequences()) {
                            if(isGCorMMSequence(seq) && (userDefinedCGName.equals(
                                    seq.getUserDefinedCGName())) 
                                && sm.getCopyRules().isAllowfreeze() 
                                && sm.getSessionInfo().getParticipatingSequences().
                                contains(seq.getSequenceName()) 
                                && seq.isShadowing()) {
                                Log.info(this, METHOD_NAME, "session "+ 
                                sm.getSessionName()+ " and role pair " + 
                                seq.getSequenceName()+   
                                " have the same user defined consistency group name " 
                                + seq.getUserDefinedCGName());
                                for (DriverLocal driver : Repository.driver
                                        .findDriversBySequence(seq.getSequenceName(), seq.getSessionName()))
                                    affectedDriverMap.put(seq.getSessionName() +
                                            driver.getDriverName(), driver);
                                }
                            }
                        }
                    }
                // Drivers are added to the result only at the end of each branch, so an exception
                // caught below returns an empty collection.
                affectedDrivers.addAll(affectedDriverMap.values());
            } else {
                HashMap<String, DriverLocal> driverMap =
                        new HashMap<String, DriverLocal>();
                Collection<DriverLocal> driversBySequence = new ArrayList<DriverLocal>();
                driversBySequence.addAll(Repository.driver
                        .findDriversBySequence(commandAction.getSequenceName(),
                                session.getSessionName()));
                // For a FlashCopy thaw, with the option on (default true), only one driver is kept
                // per source box plus LSS (ESS) or per source system (SVC). For example, three
                // drivers on the same source LSS give one map entry, so the thaw is run on just
                // one of them. A later driver with the same key replaces an earlier one.
                if (session.getCopyRules().getName().equalsIgnoreCase("FlashCopy")
                        && commandAction.getCmdName().equals("thaw")
                        && CSMConfiguration.get("csm.server.flash.only_thaw_lss_once",
                                true)) {
                    boolean errorGettingDrivers = false;
                    for (DriverLocal driver : driversBySequence) {
                        // Get driver control from persistence
                        DriverControl dc = driver.getCgInfo();
                        String key = null;
                        if (dc instanceof ESSFCDriver) {
                            key = ((ESSFCDriver) dc).getSourceBox() +
                                    ((ESSFCDriver) dc).getSourceLSS();
                        } else if (dc instanceof SVCFCDriver) {
                            key = ((SVCFCDriver) dc).getSourceSystemName();
                        }
                        // One driver of another control type stops the reduction, and the whole
                        // list of sequence drivers is used instead.
                        if (key == null) { // unsupported driver type, abort
                            errorGettingDrivers = true;
                            break;
                        }
                        driverMap.put(key, driver);
                    }
                    if (errorGettingDrivers) {
                        // Error constructing our custom map. Use full set of
                        // drivers
                        affectedDrivers.addAll(driversBySequence);
                    } else {
                        affectedDrivers.addAll(driverMap.values());
                    }
                } else
                    affectedDrivers.addAll(driversBySequence);
            }
        } catch (Exception rme) {
            Log.exception(this, "findAffectedDrivers- error finding drivers",
                    rme);
        }
        return affectedDrivers;
    }
    
    /**
     * Check if sequence has a base copy type of MM, HSIB or GC
     * @param seq
     * @return boolean
     */
    private static boolean isGCorMMSequence(SequenceInfo seq) {
		// HSIB counts too, although the method name mentions only GC and MM.
		if ( !("MM").equals(seq.getBaseCopyType ()) && !("HSIB").equals(seq.getBaseCopyType ()) 
		        && !("GC").equals(seq.getBaseCopyType ()) ) {
			return false;
		}
		return true;
    }

  /**
   * Check whether the command from commandAction is freeze or thaw
   * @param commandAction
   * @return true if the command is freeze or thaw
   */
    protected boolean isCommandForDiagnosticsPackage(CommandAction commandAction) {
    	// Case-insensitive; a null command name is dereferenced here.
    	if (commandAction.getCmdName().equalsIgnoreCase("freeze") 
    		|| commandAction.getCmdName().equalsIgnoreCase("thaw")) {
    		return true;
    	} else {
    		return false;
    	}
    }


    /**
     * Inner class to allow splitter on multiple threads
     */
    class RunSplitter implements Callable<Void> {
        private DriverLocal currDriver = null;
        private CommandAction currCmdAction = null;
        private CmdFlags cmdFlags = null;
        private Date cmdDate = null;
        private CmdResult[] callResults = null;
        private ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
        private boolean isError = false;
        private boolean isWarning = false;
        private boolean noPairs = false;
        private boolean isFailed = false;
        private volatile boolean isFinished;
        private volatile boolean skip = false;
        
        /**
         * Constructor
         * @param driver
         * @param action
         * @param flags
         * @param cmdDate
         */
        RunSplitter(DriverLocal driver, CommandAction action, CmdFlags flags,
                Date cmdDate) {
            currDriver = driver;
            currCmdAction = action;
            // Each splitter gets its own copy of the flags, so drivers running on other threads
            // never share one flags object.
            cmdFlags = flags.clone();
            this.cmdDate = cmdDate;
            initIsFinished();
        }  
        
        /**
         * Placeholder task: call() adds no results and only marks itself finished.
         */
        RunSplitter() {
            skip = true;
            initIsFinished();
        }

        /*
         * Set isFinished false
         */
        private synchronized void initIsFinished() {
            isFinished = false;
        }
        
        /**
         *  set isFinished true in synchronized method so that value is maintained
         *  across multiple thread cache levels
         */
        private synchronized void finished() {
            isFinished = true;
        }

        /**
         * Check value of isFinished
         * @return value of isFinished
         */
        public synchronized boolean isFinished() {
            return isFinished;
        }
        
        public Void call() {
            if (skip == false) {
                try {
                    Log.info(this, "runOperation",
                            "BEFORE Locking driver "+currDriver.getDriverName()+" in session "+ currDriver.getSessionName()+" and sequence "+ currDriver.getSequenceName());
                    callResults = driverRun(currDriver,
                            currCmdAction.getCmdName(), cmdFlags, cmdDate);
                    ProcessorHelper.MergeResultCount mrc = ProcessorHelper.mergeResultsWithCounts(
                            callResults, allResults);
                    // A warning is recorded only when the driver returned no errors, so isError
                    // and isWarning are never both set from one merge.
                    if (mrc.getNumError() > 0) {
                        isError = true;
                    } else if (mrc.getNumWarning() > 0) {
                        isWarning = true;
                    }
                    Log.info(this, "runOperation",
                            "Error in the results returned from driver?: "
                                    + isError);
                    Log.info(this, "runOperation",
                            "Warning in the results returned from driver?: "
                                    + isWarning);
                } catch (DriverHasNoPairsException dhnpe) {
                    // A driver with no pairs counts as neither error nor failure; only noPairs is
                    // set.
                    noPairs = true;
                } catch (ControlException ce) {
                    // This catch comes before the RMException one. Here the exception's own
                    // message and its returned results are merged, instead of the per-copyset
                    // results built below.
                    Log.exception(this, "runOperation: error in driver call", ce);
                    // set an error and set the results returned by the driver
                    // to the command results
                    isFailed = true;
                    // add an error from the exception data
                    CmdResult exceptionResult = new CmdResult(ce.getMessageID(),
                            ce.getInserts(), cmdDate);
                    allResults.add(exceptionResult);
                    // add any other errors returned in Exception
                    ProcessorHelper.mergeResults(ce.getCmdResults(), allResults);
                    isError = true;
                } catch (RMException rme) {
                    Log.exception(this, "runOperation: error in driver call", rme);
                    isFailed = true;
                    CmdResult exceptionResult = new CmdResult(rme.getMessageID(),
                            rme.getInserts(), cmdDate);
                    allResults.add(exceptionResult);
                    isError = true;
                    // build results for each pair that will show same error returned
                    // from driver to each
                    ProcessorHelper.buildResultsForCopysetsInDriver(currDriver
                            .getSessionName(), currCmdAction.getCmdName(),
                            currDriver, allResults, cmdDate);
                }
            }
            // flag as completed
            finished();
            // finished() runs after the normal path and after each caught exception, so callers
            // polling isFinished() see completion in those cases.
            return null;
        }
    }    
    
    /**
     * Execute a command in the driver
     * @param driver driver
     * @param name name of command to run
     * @param flags flags for command
     * @param cmdDate date of the command
     * @return array of command results
     * @throws ControlException information about how driver control failed
     * @throws RMException
     */
    public CmdResult[] driverRun(DriverLocal driver, String name,
            CmdFlags flags, Date cmdDate) throws RMException,
            DriverHasNoPairsException {
        final String METHOD = "driverRun";
        Log.entry(this, METHOD, name);
        
        Thread.yield();
        
        // get pairs for this driver to see if the driver has any pairs
        // if there are no pairs, throw an exception to indicate that
        // if there are pairs, then continue
        boolean noPairsFound = false;
        try {
            // If counting the pairs fails, the error is only logged and noPairsFound stays false,
            // so the command is still sent to the driver.
            if (Repository.pair.findNumPairsInDriver(driver.getSessionName(),
                    driver.getDriverName(), driver.getSequenceName()) == 0) {
                noPairsFound = true;
            }
        } catch (Exception e1) {
            Log.exception(this, METHOD, e1);
        }
        // there are no pairs for this driver...throw exception
        if (noPairsFound) {
            throw new DriverHasNoPairsException();
        }
        CmdResult[] cmdResult = null;
        Object controlObject = null;
        try {
            // Get driver control from persistence
            controlObject = driver.getCgInfo();
            // Now set up reflection call to the requested command and
            // execute it
            Class<?>[] parmTypes = { CmdFlags.class, String.class };
            Object[] parms = { flags, RMUtil.getFormattedDate(cmdDate) };
            // The command name is looked up by reflection as a public method taking (CmdFlags,
            // String) on the driver's control class, so each supported command needs a method of
            // exactly that name and signature there. An unknown name becomes IWNR2304E with the
            // name as insert.
            Method meth = controlObject.getClass().getMethod(name, parmTypes);
            Thread.yield();
            cmdResult = (CmdResult[]) meth.invoke(controlObject, parms);
            Log.debug(this, METHOD, "Number of driver messages returned: " + (cmdResult == null ? 0 : cmdResult.length));
        }
        catch(NoSuchMethodException nsme) {
            Log.exception(this, METHOD, nsme);
            throw new RMException("IWNR2304E", new String[] { name } );
        }
        catch(IllegalAccessException iae) {
            Log.exception(this, METHOD, iae);
            throw new RMException("IWNR2999E", null );
        }
        catch(InvocationTargetException ite) {
            // A ControlException raised inside the driver is unwrapped and rethrown as is, so
            // callers get its message ID, inserts and partial results; any other cause is logged
            // and replaced by the generic IWNR2999E.
            if( ite.getTargetException() instanceof ControlException ) {
                throw (ControlException)(ite.getTargetException());
            }
            else {
                Log.exception(this, METHOD, ite);
                throw new RMException("IWNR2999E", null );
            } 
        }
        finally {
            // this needs to be done even if there was an exception in the
            // driver run
            instanceSaveDriver(driver, (DriverControl)controlObject);
        }
        
        Thread.yield();

        Log.exit(this, METHOD, Arrays.toString(cmdResult));
        return cmdResult;
    }

    /**
     * Save the persistent data on this driver.
     * @param driver
     * @param controlObject 
     */
    public static void saveDriver(DriverLocal driver, DriverControl controlObject) {
        final String METHOD = "saveDriver";
        Log.entry(CLAZZ, METHOD);


        // Commit changes to persistent storage
        if( controlObject != null ) Repository.driver.updateDriverControl(controlObject);
        
        Log.exit(CLAZZ, METHOD);
    }
    /**
     * Instance wrapper for static function saveDriver
     * @param driver
     * @param controlObject
     */
    protected void instanceSaveDriver(DriverLocal driver, DriverControl controlObject) {
        saveDriver(driver, controlObject);
    }

    /**
     * Change the description of the session
     * @param sessionName name of session to change
     * @param description the new description
     * @return command results
     * @deprecated Use setOptionsAndDescription instead
     */
    @Deprecated
    public RMCmdResult modifyDescription(String sessionName,String description){
    	// Options are passed as null, so this changes only the description.
    	return setOptionsAndDescription(sessionName, description, null);
    }
    
    /**
     * Change the description of a session
     * @param sessionName
     * @param description
     * @return command results
     */
    private RMCmdResult modifyDescriptionInternal(String sessionName, String description) {
        Log.entry("SessionMgr", "modifyDescription", sessionName + " "
                + description);
        StateMgr session = null;
        // remove any padding
        if (sessionName != null)
            sessionName = sessionName.trim();
        if (description != null)
            description = description.trim();
        RMCmdResult results = new RMCmdResult("IWNR1124I", new String[] {
                sessionName, description });
        results.setSession(sessionName);
        // check that session to be changed has a valid name
        if (sessionName == null || sessionName.equals("")) 
        {
            results.setMsgKey("IWNR1167E");
            results.setInserts(new String[] {});
            Log.message(this, "modifyDescription", results);
            return results;
        }
        // check that description is specified. It may be empty (length==0) but must be non-null.
        if( description == null ) {  
            results.setMsgKey("IWNR1168E");
             results.setInserts(new String[] { sessionName });
             Log.message(this, "modifyDescription", results);
             return results;
        }
        // check that description is of acceptable length and has no illegal characters
        if (description.length() > MAX_INPUT_STR_LENGTH || ILLEGAL_DESCRIPTION_CHARS.matcher(description).find())
        {
            results.setMsgKey("IWNR1197E");
            results.setInserts(new String[] { sessionName, Integer.toString(MAX_INPUT_STR_LENGTH) });
            Log.message(this, "modifyDescription", results);
            return results;
        }       
        SessionDBCmdHandler dbh = null;
        try {
            Log.trace(this, "getSessionInfo", "Before getting session");
            session = getSessionStateMgr(sessionName);
            Log.trace(this, "getSessionInfo", "After getting session");
            if (session == null) {
                Log.trace(this, "getSessionInfo",
                        "session entered not found");
                // Only the message key changes here, so the inserts stay the name and description
                // set above.
                results.setMsgKey("IWNR1126E");

                Log.message(this, "getSessionInfo", results);
                Log.exit("SessionMgr", "getSessionInfo", results);
                return results;
            }
            // update description here and in DB
            dbh = new SessionDBCmdHandler();
            // The database is updated before the in-memory session, so if the update throws, the
            // session keeps its old description.
            dbh.updateSessionDescription(sessionName, description);
            session.setDescription(description);
        } catch (Exception e) {
            Log.exception(this, "modifyDescription: internal exception "
                    + sessionName, e);
            results.setMsgKey("IWNR1125E");
            results.setInserts(new String[] { sessionName });
        } finally {
            if (dbh != null)
                try {
                    dbh.close();
                } catch (CSMDBException e) {
                    Log.exception(this,
                            "modifyDescription: internal exception closing conn"
                                    + sessionName, e);
                }
        }
        Log.exit("SessionMgr", "modifyDescription");
        return results;
    }

    /**
     * Change the session groups of a list of sessions
     * @param sessionNames names of sessions to change
     * @param group the new session group
     * @throws CSMException
     * @return Results object
     */
    public RMCmdResult setSessionGroup(final List<String> sessionNames, String group) throws CSMException {      
        String METHOD = "modifySessionGroup";
        Log.entry("SessionMgr", METHOD, group);
        StateMgr session = null;
        String successKey = "IWNR1128I"; 
        
        // A null group means the same as an empty one: the sessions are removed from their group,
        // which the I1139/I1140 messages report.
        if (group == null) {
            group = "";
        }
        
        RMCmdResult results = new RMCmdResult("IWNR1127I", new String[] { group });
        
        // check that group is of acceptable length
        if (group.length() > MAX_INPUT_STR_LENGTH) 
        {
            results.setMsgKey("IWNR1136E");
            results.setInserts(new String[] { group, Integer.toString(MAX_INPUT_STR_LENGTH) });
            Log.message(this, METHOD, results);
            return results;
        }
        
        // check that the group is formatted correctly
        if (!Validation.isValidChars(group)) {
            results.setMsgKey("IWNR1135E");
            results.setInserts(new String[] { group });
            Log.message(this, METHOD, results);
            return results;
        }

        // check that the group has something other than whitespace
        if (!group.isEmpty() && group.trim().isEmpty()) {
            results.setMsgKey("IWNR1135E");
            results.setInserts(new String[] { group });
            Log.message(this, METHOD, results);
            return results;
        }
        
        group = group.trim();
        if (group.isEmpty()) {
            results.setMsgKey("IWNR1139I");
            successKey = "IWNR1140I";
        }
        
        // Every session is checked before any is changed. A failed check returns without modifying
        // anything.
        RMCmdResult checks = checkSessionsForGroupChange(sessionNames, group);
        if (!checks.isSuccessful()) {
            // errors
            Log.message(this, METHOD, checks);
            return checks;
        }
        
        // Set new group
        GroupMgr gm = GroupMgr.getInstance();
        // Sessions are changed in list order; the loop stops at the first missing session or
        // exception. Sessions already changed keep the new group.
        for(String sessionName : sessionNames) {
            try
            {
                // Changing a group is guarded by the same "modifyDescription" session permission.
                CSMAccessController.checkPermission(new SessionPermission(sessionName, "modifyDescription"));
                // we need to get a session state mgr for the string session name passed
                Log.trace(this, METHOD, "Before getting session");
                session = getSessionStateMgr(sessionName);
                Log.trace(this, METHOD, "After getting session");
                if (session != null) {
                    gm.updateSessionGroup(session, group);
                    results.appendMsg(successKey, new String[] { sessionName, group });
                } else {
                    Log.trace(this, METHOD, "session entered not found");
                    results.appendMsg("IWNR1130E", new String[] { sessionName });
                    results.setMsgKey("IWNR1137E");
                    break;
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD + ": internal exception " + sessionName, e);
                results.appendMsg("IWNR1138E", new String[] { sessionName, group });
                results.setMsgKey("IWNR1137E");
                break;
            }
        }   
        Log.message(this, METHOD, results);
        Log.exit(this, METHOD);
        return results;
    }
    
    /**
     * Check that all sessions which are set for the group change have a name and exist
     * @param sessionNames
     * @param group
     * @return RMCmdResult
     */
    private RMCmdResult checkSessionsForGroupChange(final List<String> sessionNames, String group) {
        String METHOD = "checkSessionsForGroupChange";
        RMCmdResult results = new RMCmdResult("IWNR1127I", new String[] { group });

        // Unlike the update loop, this goes on past a bad name, so every problem in the list is
        // reported together.
        for(String sessionName : sessionNames) {
            // remove any padding
            if (sessionName != null) {
                sessionName = sessionName.trim();
            }
            // The trimmed name is used only within this check; setSessionGroup works on the names
            // as passed.
            CSMAccessController.checkPermission(new SessionPermission(sessionName, "modifyDescription"));
            // check that session to be changed has a valid name
            if (sessionName == null || sessionName.equals("")) 
            {
                results.appendMsg("IWNR1129E", new String[] {});
                results.setMsgKey("IWNR1137E");
            }
            StateMgr session = getSessionStateMgr(sessionName);
            if (session == null) {
                Log.trace(this, METHOD, "session entered not found");
                results.appendMsg("IWNR1130E", new String[] { sessionName });
                results.setMsgKey("IWNR1137E");
            }
        }
        return results;
    }


        /**
     * {@inheritDoc}
     */

    @Override
    public RMCmdResult setLocationsForSite(String sessionName, 
                                           String siteName, 
                                           String [] locationNames)
    {
        final String METHOD = "setLocationsForSite";
        // The entry is logged before trimming, and Arrays.toString prints a null array as "null".
        Log.entry("SessionMgr", "setLocationsForSite", sessionName + " " + siteName + " " + Arrays.toString(locationNames));
        
        // Verify the calling user has permission to access Session resources
        CSMAccessController.checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        boolean isError = false;

        // Trim the name to remove any leading/trailing blanks
        if (sessionName != null)
        {
            // A name of only blanks trims to "" and is then rejected as missing.
            sessionName = sessionName.trim();
        }
        if (siteName != null)
        {
            siteName = siteName.trim();
        }

        // The result starts with the success key and inserts. Each error path overwrites the key
        // and inserts before returning.
        RMCmdResult results = new RMCmdResult("IWNR1096I", 
                                              new String[] {sessionName, siteName});
        
        results.setSession(sessionName);
        
        //Make sure we have a name for the session to set options on
        if (sessionName == null || sessionName.equals(""))
        {
            //The caller must specify a session.  You must first create a session.
            results.setMsgKey("IWNR1098E");
            results.setInserts(new String[] {});
            
            Log.message(this, METHOD, results);
            return results;
        }

        if (siteName == null || siteName.equals(""))
        {
            //Missing site name.
            results.setMsgKey("IWNR1099E");
            results.setInserts(new String[] { sessionName });
            
            Log.message(this, METHOD, results);
            return results;
        }

        //See if the session exists
        StateMgr sm = getSessionStateMgr(sessionName);
        // sm is kept for the overview event posted at the end.
        if (sm == null)
        {
            results.setMsgKey("IWNR1101E");
            results.setInserts(new String[] { sessionName, siteName});
            
            Log.message(this, METHOD, results);
            return results;
        }
        
        // The site must already be one of the session's sites in its copy rules.
        if (!sessionHasSite(sessionName, siteName))
        {
            results.setMsgKey("IWNR1252E");
            results.setInserts(new String[] {sessionName, siteName});
            Log.message(this, METHOD, results);
            return results;
        }
        
        // Are we unconfiguring locations?
        if (locationNames == null)
        {
            // Only a null array clears all mappings. An empty array goes to the else branch, where
            // zero found equals zero requested and size() is 0. Nothing changes, no error is set,
            // and the overview event is still posted.
            Log.trace(this, METHOD, "locations is null...undo all location mappings");
            //Get rid of all the locations for the site in this session
            SessionDBCmdHandler dbh = null;
            try
            {
                dbh = new SessionDBCmdHandler();
                dbh.deleteAllLocationsForSite(sessionName, siteName);
                //tell the topology repo a refresh is needed
                Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.SITE_NAME_CHANGE);
            }
            catch(CSMDBException csmdbe)
            {
                //Log the error
                Log.exception(this, "setLocationsForSite: exception modifying rules", csmdbe);
            }
            finally
            {
                if (dbh != null)
                {
                    try
                    {
                        // A close failure is only logged and does not affect the result.
                        dbh.close();
                    }
                    catch(CSMDBException csmdbe)
                    {
                        //Log the error
                        Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                    }
                }
            }
        
            //Now get the state mgr to delete the site info from its structures
            getSessionStateMgr(sessionName).buildSessionSites();
        }
        else
        {
            // Locations to configure.
            // Get the site location based on the name
            Collection<SiteLocation> locationCollection = ECDBCmdHandler.findLocationsByName(locationNames);
            // Only when the counts differ is each requested name checked against getSiteName() of
            // the found locations, case-sensitively. Every missing name adds IWNR1102E, but the
            // locations that were found are still stored below.
            if (locationCollection.size() != locationNames.length)
            {
                for (int i = 0; i < locationNames.length; i++)
                {
                    boolean foundName = false;
                    Iterator<SiteLocation> locationIterator = locationCollection.iterator();
                    while (locationIterator.hasNext())
                    {
                        SiteLocation sl = locationIterator.next();
                        if (sl.getSiteName().equals(locationNames[i]))
                        {
                            foundName = true;
                            break;
                        }
                    }
                    
                    if (!foundName)
                    {
                        results.appendMsg("IWNR1102E",
                                          new String[] {sessionName, siteName, locationNames[i]});
                        isError = true;
                    }
                }
            }
            
            //At this point we have all the site ID's we need
            if (locationCollection.size() > 0)
            {
                // When none of the names resolve, the existing mappings for the site are left
                // untouched. Only IWNR1102E errors are reported in that case.
                SessionDBCmdHandler dbh = null;
                try
                {
                    //First we must delete all the old ones
                    dbh = new SessionDBCmdHandler();
                    // The old mappings are replaced, not merged: all are deleted first, then each
                    // found location is inserted. If the delete fails, it is only logged and the
                    // inserts still run.
                    dbh.deleteAllLocationsForSite(sessionName, siteName);
                }
                catch(CSMDBException csmdbe)
                {
                    Log.exception(this, "setLocationsForSite: exception modifying rules", csmdbe);
                }
                finally
                {
                    if (dbh != null)
                    {
                        try
                        {
                            dbh.close();
                        }
                        catch(CSMDBException csmdbe)
                        {
                            //Log the error
                            Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                        }
                    }
                }
    
                ArrayList<SiteLocation> okLocations = new ArrayList<SiteLocation>();
                Iterator<SiteLocation> locations = locationCollection.iterator();
                while (locations.hasNext())
                {
                    SiteLocation sl = locations.next();

                    //Insert the records into the DB
                    SessionDBCmdHandler insDBH = null;
                    try
                    {
                        insDBH = new SessionDBCmdHandler ();
                        // A DuplicateKeyException here is swallowed without setting isError, so a
                        // row that already exists counts as stored. Any other failure marks the
                        // whole call as IWNR1097E, but earlier inserts stay committed.
                        insDBH.insertSiteLocation(sessionName, siteName, sl.getSitelocationID());
                        okLocations.add(sl);
                    }
                    catch(DuplicateKeyException dke)
                    {
                        //silently ignore
                    }
                    catch(Exception ex)
                    {
                        Log.exception(this, "setLocationsForSite: exception modifying locations", ex);
                        isError = true;
                        results.appendMsg("IWNR1103E",
                                          new String[] {sessionName, siteName, sl.getSiteName()});
                    }
                    finally
                    {
                        if (insDBH != null)
                        {
                            try
                            {
                                insDBH.close();
                            }
                            catch(CSMDBException csmdbe)
                            {
                                //Log the error
                                Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                            }
                        }
                    }
                }
                //Now get the state mgr to insert the site info
                getSessionStateMgr(sessionName).buildSessionSites();
                //tell the topology repo a refresh is needed
                Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.SITE_NAME_CHANGE);
            }
        }    
        
        // With any error, the rows already written remain, but no overview event is posted to
        // clients.
        if (isError)
        {
            //A location was not found or could not be stored
            results.setMsgKey("IWNR1097E");
        }
        else
        {
            // Send an overview change event to the clients
            EventService.postEvent(new SessionOverviewEvent(sm.getSessionInfo(), false));
        }
        
        Log.message(this, METHOD, results);
        Log.exit("SessionMgr", "setLocationsForSite");
        
        return results;

    }
    
    /**
     * The session must exist, because getSessionStateMgr() is dereferenced without a null check.
     * Site names match case-insensitively here, unlike the location name match above.
     */
    private boolean sessionHasSite(String sessionName, String siteName)
    {
        CopyRules rules = getSessionStateMgr(sessionName).getCopyRules();
        SessionSiteRoleMap[] roles = rules.getSessionSites();
        for (SessionSiteRoleMap role : roles)
        {
            if (role.siteName.equalsIgnoreCase(siteName))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */

    @Override
    public RMCmdResult setSessionRolePairCGName(String sessionName, String sequenceName, String cgName)
    {
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        
        // When dual control is enabled and the caller is external, the change is not applied now.
        // It is queued as a request and applied later through the event overload.
        if (!dcMgr.isDualControlEnabled() || isInternalCaller())
        {
            return setSessionRolePairCGNameInternal(sessionName, sequenceName, cgName);
        }
        
        return setCGNameWithDualControl(dcMgr, sessionName, sequenceName, cgName);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setSessionRolePairCGName(SetCGNameDCEvent event)
    {
        // Re-verify rights. User may have been deleted or permissions removed in the interim
        checkPermission(new CSMPrincipal(event.getRequestingUser()), 
                        new SessionPermission(event.getSession(), "setOptions"));
        
        // The session must still exist when the approved event runs; sm is not null-checked. The
        // pending-request status message is removed before the change is applied.
        StateMgr sm = getSessionStateMgr(event.getSession());
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return setSessionRolePairCGNameInternal(event.getSession(), event.getSequenceName(), event.getCgName());
    }
        
    private RMCmdResult setCGNameWithDualControl(DualControlManager dcMgr, 
                                                 String sessionName, 
                                                 String sequenceName, 
                                                 String cgName)
    {
        String METHOD = "setCGNameWithDualControl";
        Log.entry(this, METHOD);

        SetCGNameDCEvent dcEvent = new SetCGNameDCEvent(sessionName, dcMgr.getCurrentUser(), sequenceName, cgName);
        // The event returned by the manager is the stored request. Its id is the one logged and
        // used for the status message.
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        
        // The status message is added only when the request was accepted. addResult is returned as
        // the command result in both cases.
        if (!addResult.isError())
        {
            // Event was successfully added. Add a status message to the session
            dcEvent = (SetCGNameDCEvent) addResult.getEvents()[0];
            Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null)
            {
                Log.info(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        }
        
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        
        return addResult;
    }

    private RMCmdResult setSessionRolePairCGNameInternal(String sessionName, String sequenceName, String cgName)
    {
        final String  METHOD = "setSessionRolePairCGName";
        Log.entry("SessionMgr", "setSessionRolePairCGName", "Session: " + sessionName + ", Role Pair:" + sequenceName + ", CG Name: " + cgName);
        StateMgr session = null;
        
        // Trim blanks
        sessionName = StringUtil.trim(sessionName);
        sequenceName = StringUtil.trim(sequenceName);
        cgName = StringUtil.trim(cgName);
        // A null CG name appears as "default" only in the message inserts. The null itself is
        // passed on to changeSequenceCGName and to each driver.
        String strCGName = cgName;
        if (cgName == null)
        {
            strCGName = "default";
        }
        // Error paths replace results with a new object, so setSession() is not applied to error
        // results.
        RMCmdResult results = new RMCmdResult("IWNR1276I", new String[] { sessionName, sequenceName, strCGName});
        results.setSession(sessionName);

        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1277E", new String[0]);
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1278E", new String[] { sessionName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        if (session == null)
        {
            results = new RMCmdResult("IWNR1281E", new String[] { sessionName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq = rules.getSequence(sequenceName);
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1282E", new String[] { sessionName, sequenceName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }
        // An empty or null name skips validation entirely. Only a non-empty name must pass the
        // sequence's validator.
        if ( cgName != null &&  !cgName.equalsIgnoreCase("")  )
        {
            // Now make sure the cg name is valid
            UserDefinedCGNameValidator validator = session.getCGNameValidator(sequenceName);
            
            // This validator type means the role pair accepts no user-defined CG name at all.
            if (validator instanceof NoUserDefinedCGName)
            {
                // Not allowed
                results = new RMCmdResult("IWNR1283E", new String[] { sessionName, sequenceName });
                Log.message(this, "setSessionRolePairCGName", results);
                Log.exit("SessionMgr", "setSessionRolePairCGName", results);
                return results;
            }
            else if (!validator.validateCGName(cgName))
            {
                results = new RMCmdResult("IWNR1280E", new String[] { sessionName, sequenceName });
                Log.message(this, "setSessionRolePairCGName", results);
                Log.exit("SessionMgr", "setSessionRolePairCGName", results);
                return results;
            }
        }

        // OK.. now we can change the cg name
        boolean cgNameChanged = session.changeSequenceCGName(sequenceName, cgName);
        // Drivers are updated only when the state mgr reports that the name actually changed.
        // Setting the same name again returns IWNR1276I with no driver calls.
        if (cgNameChanged)
        {
            // Process the actual change to the CG Name sent via StateMgr
            Log.trace(this, METHOD, "Look up all drivers in the session and sequence and update the cg name");
            Collection <DriverLocal> allDrivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
            Collection <CmdResult> allDriverResults = new ArrayList<CmdResult>();
            // A failing driver is logged and skipped, so the remaining drivers are still updated.
            // The result key stays IWNR1276I.
            for (DriverLocal driver : allDrivers)
            {
                // Every driver found for the sequence is given the new name through its
                // DriverControl.
                DriverControl dc = driver.getCgInfo();
                try
                {
                    Collection <CmdResult> driverResults = dc.setUserDefinedCGName(cgName);
                    if (driverResults != null)
                    {  
                        // Add results to entire list of results
                        allDriverResults.addAll(driverResults);
                    }                             
                }
                catch (Exception e)
                {
                    Log.exception(this, METHOD, e);
                }
            }
            // The state mgr update is issued only if at least one driver returned results.
            if (!allDriverResults.isEmpty())
            {
                Log.trace(this, METHOD, "Adding results from individual driver calls to the overall results and updating state mgr");
                results.setResults(allDriverResults.toArray(new CmdResult[allDriverResults.size()]));
                // Now tell the state mgr to issue an update
                session.updateStateMgrInformation(false, false);
            }                
        }

        // Done
        Log.message(this, "setSessionRolePairCGName", results);
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult externalHyperSwapEventNotification(String sessionName, String sequenceName, String event_name)
    {
        final String        METHOD = "externalHyperSwapEventNotification";
        Log.entry("SessionMgr", "externalHyperSwapEventNotification",
                  "Session: " + sessionName + ", Role Pair:" + sequenceName + ", event_name: " + event_name);
        
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        StateMgr session = null;
        
        // Trim blanks
        sessionName     = StringUtil.trim(sessionName);
        sequenceName    = StringUtil.trim(sequenceName);

        RMCmdResult results = new RMCmdResult("IWNR1290I",
                                              new String[] {event_name, sessionName, sequenceName});
        results.setSession(sessionName);
        
        // Every validation failure in this method returns IWNR1291E with no inserts. This covers a
        // missing session name or role pair, an unknown session and an unknown role pair, so
        // callers cannot tell them apart.
        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        
        if (session == null)
        {
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq    = rules.getSequence(sequenceName);
        
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }
        
        // event_name is not trimmed and is checked only after the session and role pair are known.
        // A null value goes into the IWNR1292E inserts.
        if (event_name == null || !SessionEvents.isValidHyperSwapEvent(event_name))
        {
            // Error - not allowed
            results = new RMCmdResult("IWNR1292E", new String[] {sessionName, sequenceName, event_name});
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);
        
            return(results);
        }

        // Finally notify the state mgr of the event ... it handles all the processing
        session.processEvent(new StateChangeEvent("hyperswap event", true));
        
        // Done
        Log.message(this, METHOD, results);

        return (results);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setSessionExternalHyperSwapManagedState(String sessionName, String sequenceName, String hs_state)
    {
        final String    METHOD = "setSessionExternalHyperSwapManagedState";
        Log.entry("SessionMgr", "setSessionExternalHyperSwapManagedState",
                  "Session: " + sessionName + ", Role Pair:" + sequenceName + ", hs_state: " + hs_state);
        
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        StateMgr session = null;
        
        // Trim blanks
        sessionName     = StringUtil.trim(sessionName);
        sequenceName    = StringUtil.trim(sequenceName);

        RMCmdResult results = new RMCmdResult("IWNR1287I",
                                              new String[] { sessionName, sequenceName, hs_state});
        results.setSession(sessionName);
        
        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        
        if (session == null)
        {
            // Session not found
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq    = rules.getSequence(sequenceName);
        
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // OK.. now we can set the state
        SequenceInfo.IOSLoadState  loadState = SequenceInfo.IOSLoadState.getLoadStateFromString(hs_state);

        if (hs_state == null || loadState == null)
        {
            // Error - not allowed
            results = new RMCmdResult("IWNR1289E", new String[] {sessionName, sequenceName, hs_state});
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return (results);
        }
        
        // We set the fields and then let state mgr process all the rules that are needed
        session.setIOSStateForSequence(sequenceName, loadState);
        // Now tell the state mgr to issue an update
        session.updateStateMgrInformation(false, true);
        
        // And now we are done
        Log.message(this, METHOD, results);

        return (results);
    }

    
    /**
     * {@inheritDoc}
     */

    @Override
    @Deprecated
    public RMCmdResult setOptions(String sessionName, Options[] options)
    {
        // A null description is passed, and callerHasLock is false.
        return setOptionsAndDescription(sessionName, null, options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setOptionsAndDescription(String sessionName, String description, Options[] options)
    {
        // External callers never hold the session lock, so callerHasLock is false.
        return setOptionsAndDescription(sessionName, description, options, false);
    }
       
    /**
     * {@inheritDoc}
     */
    public RMCmdResult setOptionsAndDescription(String sessionName, String description,  Options[] newOptions,
            boolean callerHasLock)
    {
        // Permission is checked before routing, so both the immediate path and the queued path
        // require setOptions on the session.
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        
        if (!dcMgr.isDualControlEnabled() || isInternalCaller())
        {
            return setOptionsInternal(sessionName, description, newOptions, callerHasLock);
        }
        
        return setOptionsAndDescriptionWithDualControl(dcMgr, sessionName, description, newOptions, callerHasLock);
    }

    /**
     * {@inheritDoc}
     */
    public RMCmdResult setOptionsAndDescriptionWithDualControl(DualControlManager dcMgr, String sessionName, String description,                                                         
                                                          Options[] newOptions, boolean callerHasLock)
    {
        String METHOD = "modifyDescriptionAndSetOptionsWithDualControl";
        Log.entry(this, METHOD);
        // callerHasLock is kept in the event so the approved request later runs with the same lock
        // flag the original caller had.
        SetOptionsDCEvent dcEvent = new SetOptionsDCEvent(sessionName, dcMgr.getCurrentUser(), description, newOptions, callerHasLock);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        
        if (!addResult.isError())
        {
            // Event was successfully added. Add a status message to the session
            dcEvent = (SetOptionsDCEvent) addResult.getEvents()[0];
            Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null)
            {
                Log.debug(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        }
        
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        
        return addResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setOptionsAndDescription(SetOptionsDCEvent event)
    {
        // Re-verify rights. User may have been deleted or permissions removed in the interim
        checkPermission(new CSMPrincipal(event.getRequestingUser()), 
                new SessionPermission(event.getSession(), "setOptions"));

        // The permission was re-checked for the requesting user, not the approver. The session
        // must still exist, because sm is not null-checked.
        StateMgr sm = getSessionStateMgr(event.getSession());
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return setOptionsInternal(event.getSession(), event.getDescription(), event.getNewOptions(), event.getCallerHasLock());
    }



    /**
     * Applies an optional description change and then a list of options to one session, persisting
     * the accepted options in the session's copy rules and pushing them to drivers when needed.
     * The description is changed first, before the name, the options or the session are checked,
     * and its result is kept with the other results. Any failure turns the overall message into
     * IWNR1238E with the per-option results attached.
     */
    private RMCmdResult setOptionsInternal(String sessionName, String description, Options[] newOptions, boolean callerHasLock) {

        String METHOD_NAME = "setOptions";

        
        Log.entry(this, METHOD_NAME,"Session: " + sessionName + ", Option list: " + Arrays.toString(newOptions));
        StateMgr session = null;
        
        boolean forceEvent = false;
        
        // keep track of the responses of the different components, and if any
        // of the specific options fail, the command fails
        boolean isError = false;
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>();
        Set<String> sequencesChanged = new HashSet<String>();
        RMCmdResult modDescResults = null;
        
        if (description != null) {
        	modDescResults = modifyDescriptionInternal(sessionName,description);
        	specificResults.add(modDescResults);
        }

        // if Description is being set, then newOptions can be null
        sessionName = StringUtil.trim(sessionName);
        // Default success message; it is replaced if any option, save step or driver update fails.
        RMCmdResult results = new RMCmdResult("IWNR1228I", new String[]{sessionName});
        results.setSession(sessionName);
        
        // Name that is null or empty after trimming; the description result, if any, is attached.
        if (sessionName == null || sessionName.equals("")) {
                results = new RMCmdResult("IWNR1230E", new String[]{});
                results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
                Log.message(this, METHOD_NAME, results);
                return results;
        }
        
        if (newOptions == null) {
        	if (description != null) {
        		// With no options, only the description result is returned and the session is
        		// never looked up.
        		return modDescResults;
        	} else {
        		// Options were null and we didn't try to set the description
        		results = new RMCmdResult("IWNR1232E", new String[]{});
        		results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        		Log.message(this, METHOD_NAME, results);
        		return results;
        	}
        }

        session = getSessionStateMgr(sessionName);
        if (session == null) {
        	results = new RMCmdResult("IWNR1236E", new String[]{});
        	results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        	Log.message(this, METHOD_NAME, results);
        	Log.exit(this, METHOD_NAME, results);
        	return results;
        }
        
        CopyRules rules = session.getCopyRules();
        Hashtable<String, Options> oldOptions = rules.getOptions();
        // check existing OPTIONS before putting in new options
        boolean changedOptions = false;
        boolean updateDriver = false;        
        Set<OptionsChangedHandler> changeHandlers = new HashSet<OptionsChangedHandler>();
        
        // The combination is checked against the stored options before anything is changed. On
        // failure nothing is saved, but a description change has already been made.
        RMCmdResult validityRes = isOptionCombinationValid(sessionName,(Map<String, Options>) oldOptions, newOptions);
        
        if (!validityRes.isSuccessful()){
        	Log.message(this, "setOptions", validityRes);
        	Log.exit("SessionMgr", "setOptions", validityRes);
        	return validityRes;
        }

        // create a map of old options, which is the value before any changes were made.
        @SuppressWarnings("unchecked")
		Map<String, Options> originalOptions = (Map<String, Options>) rules.getOptions().clone();
        
        for (Options newOption : newOptions) {
            String newOptionName = newOption.getOptionsName();
            String sequenceName = newOption.getSequenceName();
            Log.debug(this, METHOD_NAME, "setting option: " + newOptionName + " for sequence: " + sequenceName);
            
            boolean hasDonePut = false;
            if (sequenceName != null) {
                // Stored keys are the option name followed by the sequence name, e.g. "MMHYPER"
                // plus "H1-H2" gives "MMHYPERH1-H2". When the sequence comes from the copy rules
                // instead, the key stays the bare option name.
                newOptionName += newOption.getSequenceName();
            } else if (rules.getSeqForOptions() != null){ // options apply to the copy rules' own sequence
                sequenceName = rules.getSeqForOptions();                
            } else if (sequenceName == null && "HYPERSWAP".equals(newOptionName)){
                if (is4SiteSession(rules)){
                    continue;
                }
            }
            
            // Shared multi-target options are accepted even without a bare-name key, because they
            // are stored only under per-pair keys.
            if (!oldOptions.containsKey(newOptionName) && !isMultiTargetSharedOption(session, newOption)) {
            	specificResults.add(new RMCmdResult("IWNR1244E", new String[]{newOption.getOptionsName(), rules.getName()}));
            	results.appendMsg("IWNR1244E", new String[]{newOption.getOptionsName(), rules.getName()});
            	isError = true;
            } else {
            	/*
            	 * Enable Change Volumes may only be switched while the session is
            	 * in one of the option's valid change states; otherwise an error result is returned.
            	 */
            	if (newOption.getOptionsName().equals("Enable Change Volumes")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            		// Assumes the current value is stored under the bare option name. The state
            		// check applies only when the flag actually flips, so resending the current
            		// value is always allowed.
            		if (((EnableChangeVolumeOption)newOption).isSet() != ((EnableChangeVolumeOption)originalValue).isSet()) {

            			// Returns at once with only this error. Options handled earlier in the
            			// loop are not saved, and the results collected so far, including the
            			// description result, are not attached.
            			if (!((EnableChangeVolumeOption)newOption).getValidChangeStates().contains( session.getState() ) ) {
            				results = new RMCmdResult("IWNR1275E", new String[]{newOption.getOptionsName(),sessionName});
            				Log.message(this, "setOptions", results);
            				return results;
            			}
            		}
            	}
            	
                if (newOption.getOptionsName().equals("Cycle Period")) {
                        Options originalValue = oldOptions.get(newOption.getOptionsName());
                        
		    			// Setting the same period again skips the state check.
		    			if (((CyclePeriodOption)newOption).getCyclePeriod() != ((CyclePeriodOption)originalValue).getCyclePeriod()    				) {
		    				if (!((CyclePeriodOption)newOption).getValidChangeStates().contains(session.getState())) {
		    					results = new RMCmdResult("IWNR1275E", new String[]{newOption.getOptionsName(),sessionName});
		    					Log.message(this, METHOD_NAME, results);
		    					return results;
		    				}
		    			}
		    	}

            	if (newOption.getOptionsName().equals("Enable Auto Restart")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            		// When configured, the server-wide value replaces the option's maximum; the
            		// option's own maximum is only the fallback passed to get.
            		if (CSMConfiguration.isSet(CSMConfiguration.SVC_MAX_AUTO_RESTART_TIME_DELAY)){
            			((EnableAutoRestartOption)newOption).setMax(CSMConfiguration.get(CSMConfiguration.SVC_MAX_AUTO_RESTART_TIME_DELAY,((EnableAutoRestartOption) newOption).getMax()));
            		}
                        
		    	}
                
                /*
            	 * A background copy rate above 100 needs code level 7.8.1.0 or later
            	 * on every SVC FlashCopy driver of the sequence.
            	 */
            	if (newOption.getOptionsName().equals("SVCFC") || newOption.getOptionsName().equals("SVCFC" + sequenceName)) {
                        int newCopyRate = ((SVCFCOptions)newOption).getBackgroundCopyRate();
                        // A rate of 100 or less needs no check. A rate of 150 is rejected if any
                        // SVC FlashCopy driver of the sequence is below 7.8.1.0. Drivers of other
                        // types are not checked.
                        if (newCopyRate > 100 ){
                            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, session.getSessionName());
                            if (!drivers.isEmpty()){
                                for (DriverLocal driver : drivers){
                                    DriverControl dc = driver.getCgInfo();
                                if (dc instanceof SVCFCDriver){
                                    if (!((SVCFCDriver)dc).isSupported("7.8.1.0")){
                                        results = new RMCmdResult("IWNR1285E", new String[] { Integer.toString(newCopyRate), sessionName });
                                        results.setSession(sessionName);
                                        Log.message(this, METHOD_NAME, results);
                                        return results;
                                        }
                                    }
                                }
                            }
                        }
                }
            	
            	if (newOption.getOptionsName().equals("Prevent Reflash of Practice volume after Flash or Recover")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            	
            		// The flag is cleared only on a true-to-false change, and forceEvent makes the
            		// closing session info event forced.
            		if (!((PreventReflashAfterFlashOrRecover)newOption).isSet() && ((PreventReflashAfterFlashOrRecover)originalValue).isSet()) { // flash/recover could be issued, lets clear the flag
            			session.clearPreventFlash();
            			forceEvent = true;
            		} 
            	}
            	
                // The handler gets the snapshot from before the loop, not the map being updated.
                OptionsChangedHandler handler = getOptionsChangedHandler(session, newOption, originalOptions);
                CmdResult handlerResult = handler.changeOptions(newOption);
                // A failed option is recorded and the loop continues; the failed option is not put
                // into the map and its handler is not told about the save.
                if (!handlerResult.isSuccessful()) {
                        specificResults.add(handlerResult);
                        results.appendMsg(handlerResult.getMsgKey(), handlerResult.getInserts());
                        isError = true;
                } else { 
                        // One option needing a driver update is enough to update drivers for the
                        // whole call.
                        if (newOption.isUpdateDriverOnChange()) {
                        updateDriver = true;	
                        }
                        if (sequenceName != null) {
                        sequencesChanged.add(sequenceName);
                        }
                        
                        // In these sessions a shared option is fanned out into one entry per pair,
                        // and each pair is marked as changed.
                        if ("MT_MM_MM".equals(session.getCopyRules().getShortName()) || "MT_MM_MM_4Site".equals(session.getCopyRules().getShortName())){
                	        boolean is4Site = false;
                	        if ("MT_MM_MM_4Site".equals(session.getCopyRules().getShortName())){
                	            is4Site = true;
                	        }
                	        
                	        if (newOption.getOptionsName().equals("RESET_SECONDARY_RESERVE")){
                	            ResetSecondaryReserveOption newOpt = (ResetSecondaryReserveOption)newOption;
                	            ResetSecondaryReserveOption h1h2Opt = new ResetSecondaryReserveOption("H1-H2", newOpt.isSet());
                	            ResetSecondaryReserveOption h1h3Opt = new ResetSecondaryReserveOption("H1-H3", newOpt.isSet());
                	            ResetSecondaryReserveOption h2h3Opt = new ResetSecondaryReserveOption("H2-H3", newOpt.isSet());
                	            // Stops the unsplit option from also being stored under its own
                	            // name after the fan-out.
                	            hasDonePut = true;
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                            
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	        } else if (newOption.getOptionsName().equals("FREEZE_POLICY")){
                	            FreezePolicyOption newOpt = (FreezePolicyOption)newOption;
                	            FreezePolicyOption h1h2Opt = new FreezePolicyOption("H1-H2", newOpt.isSet());
                	            FreezePolicyOption h1h3Opt = new FreezePolicyOption("H1-H3", newOpt.isSet());
                	            FreezePolicyOption h2h3Opt = new FreezePolicyOption("H2-H3", newOpt.isSet());
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	        } else if (newOption.getOptionsName().equals("FAIL_IF_TGT_ONLINE")){
                	            MMFailIfTgtOnlineOption newOpt = (MMFailIfTgtOnlineOption)newOption;
                	            MMFailIfTgtOnlineOption h1h2Opt = new MMFailIfTgtOnlineOption("H1-H2", newOpt.isSet());
                	            MMFailIfTgtOnlineOption h1h3Opt = new MMFailIfTgtOnlineOption("H1-H3", newOpt.isSet());
                	            MMFailIfTgtOnlineOption h2h3Opt = new MMFailIfTgtOnlineOption("H2-H3", newOpt.isSet());
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	            // Only fail-if-target-online and hyperswap are extended to H1-H4
                	            // and H3-H4; reset secondary reserve and freeze policy cover three
                	            // pairs even in 4-site sessions.
                	            if (is4Site){
                	                MMFailIfTgtOnlineOption h1h4Opt = new MMFailIfTgtOnlineOption("H1-H4", newOpt.isSet());
                	                MMFailIfTgtOnlineOption h3h4Opt = new MMFailIfTgtOnlineOption("H3-H4", newOpt.isSet());
                	                
                                    oldOptions.put(h1h4Opt.getOptionsName()+"H1-H4", h1h4Opt);
                                    oldOptions.put(h3h4Opt.getOptionsName()+"H3-H4", h3h4Opt);
                                    
                                    sequencesChanged.add("H3-H4");
                                    sequencesChanged.add("H1-H4");            					
            					}
                	            
                	        } else if (newOption.getOptionsName().equals("MMHYPER")){
                	            MMHyperswapOptions newOpt = (MMHyperswapOptions)newOption;
                	            
                	            MMHyperswapOptions h1h2Opt = new MMHyperswapOptions("H1-H2");
                	            // Only the pair named by the request's sequence takes the new
                	            // enabled flag; every other pair keeps its stored flag. The
                	            // remaining settings (configuration data load, planned and
                	            // unplanned swap, reset in-use secondaries, unbox secondaries) are
                	            // copied to every pair. For example, a request for H1-H3 changes
                	            // H1-H3's flag, while H1-H2 keeps its old flag but takes the new
                	            // planned-swap value.
                	            if ("H1-H2".equals(newOpt.getSequenceName())){
                	                h1h2Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                // Requires a stored entry under "MMHYPERH1-H2", the option
                	                // name followed by the pair. The same holds for each pair
                	                // below.
                	                MMHyperswapOptions oldOpth1h2 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H2");
                	                h1h2Opt.setHSIBOptions(oldOpth1h2.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }
                	            
                	            
                	            MMHyperswapOptions h1h3Opt = new MMHyperswapOptions("H1-H3");
                	            if ("H1-H3".equals(newOpt.getSequenceName())){
                	                h1h3Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                MMHyperswapOptions oldOpth1h3 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H3");
                	                h1h3Opt.setHSIBOptions(oldOpth1h3.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }
                	            
                	            MMHyperswapOptions h2h3Opt = new MMHyperswapOptions("H2-H3");
                	            if ("H2-H3".equals(newOpt.getSequenceName())){
                	                h2h3Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                MMHyperswapOptions oldOpth2h3 = (MMHyperswapOptions)oldOptions.get("MMHYPERH2-H3");
                	                h2h3Opt.setHSIBOptions(oldOpth2h3.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }

                	            // Set before the put calls below so the bare-name put at the end
                	            // of the loop is skipped.
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	            if (is4Site){
                                    MMHyperswapOptions h3h4Opt = new MMHyperswapOptions("H3-H4");
                                    if ("H3-H4".equals(newOpt.getSequenceName())){
                                        h3h4Opt.setHSIBOptions(newOpt.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    } else {
                                        MMHyperswapOptions oldOpth3h4 = (MMHyperswapOptions)oldOptions.get("MMHYPERH3-H4");                                    
                                        h3h4Opt.setHSIBOptions(oldOpth3h4.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    }
                                    
                                    MMHyperswapOptions h1h4Opt = new MMHyperswapOptions("H1-H4");
                                    if ("H1-H4".equals(newOpt.getSequenceName())){
                                        h1h4Opt.setHSIBOptions(newOpt.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    } else {
                                        MMHyperswapOptions oldOpth1h4 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H4");   
                                        h1h4Opt.setHSIBOptions(oldOpth1h4.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    }
            	                    oldOptions.put(h3h4Opt.getOptionsName()+"H3-H4", h3h4Opt);
            	                    oldOptions.put(h1h4Opt.getOptionsName()+"H1-H4", h1h4Opt);
                                    sequencesChanged.add("H3-H4");
                                    sequencesChanged.add("H1-H4");
            					}
                            	
                	        }    			
                	    }
                        // Only handlers whose change succeeded are told about the save; the set
                        // keeps one entry per handler.
                        changeHandlers.add(handler); 
                    changedOptions = true;
                    if (!hasDonePut){
                    // newOptionName already includes the sequence name when the request gave one.
                    oldOptions.put(newOptionName, newOption);
                }
            }
        }

        }
        
        // Options that succeeded are persisted even when others failed. Saving happens before any
        // driver work, so the stored copy rules hold the new values even if a driver update fails
        // later.
        if (changedOptions) {
		    // save the new options before they are applied to the drivers
		    Log.trace(this, METHOD_NAME, "saving policy changes ");
		    rules.setOptions(oldOptions);
		    session.changeSessionCopyRules(rules); 	
		    
		    // let each handler know that its changes were saved
		    for (OptionsChangedHandler handler: changeHandlers) {
		    	CmdResult result = handler.changesSaved();
		    	// A null result counts as success. A failure here does not set isError, so drivers
		    	// are still updated; containsFailure turns it into the overall error below.
		    	if ( (result != null) && (!result.isSuccessful()) ) {
		    		specificResults.add(result);
		    		results.appendMsg(result.getMsgKey(), result.getInserts());		    		
		    	}
		    }
        }
        // Drivers are touched only when every option succeeded. A shadowing session always updates
        // drivers, even when no option asked for it.
        if (!isError && changedOptions) {
        // if options change and we are not shadowing and no option needs a driver
        // update, we just save the copy rules and don't "do anything on the driver"
        if (updateDriver
                        || session.isShadowing()) {
                Collection<CmdResult> cmdResults = setOptionsOnDrivers(session, sequencesChanged);
                // The merge's return value is combined with isError, so a driver failure marks the
                // whole command as failed.
                isError |= ProcessorHelper.mergeResults(cmdResults.toArray(new CmdResult[0]), specificResults);
            } else {
                Log.trace(this, METHOD_NAME, "session wasn't active...only updated copyrules");
            }
        }
        
        // containsFailure also catches failures from changesSaved and from the description change.
        if (isError || containsFailure(specificResults)) {
            results.setMsgKey("IWNR1238E");
            results.setInserts(new String[]{sessionName});
        	// The per-option results are attached only when there are any.
        	if (specificResults.size()>0) 
        		results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        }
        
        // This throws a session info event regardless of whether or
        // not the set options succeeded.
        session.throwSessionInfoEvent(forceEvent);

        Log.message(this, METHOD_NAME, results);
        return results;

    } 

    

	/**
	 * True only for multi-target rules and only for the three options that are stored per pair
	 * rather than under their bare name.
	 */
	private boolean isMultiTargetSharedOption(StateMgr session, Options newOption) {
		return (session.isMultiTargetRules() && ("FREEZE_POLICY".equals(newOption.getOptionsName()) || "RESET_SECONDARY_RESERVE".equals(newOption.getOptionsName()) || "FAIL_IF_TGT_ONLINE".equals(newOption.getOptionsName())));
	}

	/**
	 * Covers both 4-site rule types. The fan-out in setOptionsInternal adds the extra pairs only
	 * for MT_MM_MM_4Site.
	 */
	private static boolean is4SiteSession(CopyRules rules) {
	    
	    if ("MT_MM_GM_4Site".equals(rules.getShortName()) || "MT_MM_MM_4Site".equals(rules.getShortName())){
	        return true;
	    }
	    return false;
	}

	/**
	 * Protected so a subclass can supply a different handler. The map passed in holds the options
	 * as they were before the current call.
	 */
	protected OptionsChangedHandler getOptionsChangedHandler(StateMgr stateMgr, Options options, Map<String, Options> originalOptions) {
		return OptionsChangeHandlerFactory.getOptionsChangeHandler(stateMgr, options, originalOptions);
	}

	/**
	 * An empty collection gives false.
	 */
	private boolean containsFailure(
			Collection<CmdResult> results) {
		for (CmdResult result : results) {
			if (!result.isSuccessful()) {
				return true;
			}
		}
		return false;
	}


    /**
     * Loop through all the drivers for the given sequences and call setOptions once per driver
     *
     * @param session
     *            StateMgr containing descriptor for the desired session
     * @param sequences
     *            names of the copy sequences
     * @return collection of cmdResult objects returned by the drivers' calls to setOptions
     */
    protected Collection<CmdResult> setOptionsOnDrivers(StateMgr session, Set<String> sequences) {
        // With an empty set of sequences no driver is touched, the empty collection is returned
        // and the DB handler is still opened and closed.
        Log.entry(this, "setOptionsOnDriver", sequences);
        Collection<CmdResult> results = new ArrayList<CmdResult>();
        // Loop over each driver and let it know about the changed options
        SessionLock lock = session.getSessionLock();
        Log.trace(this, "setOptions", "Obtaining lock for session " + session.getSessionName());
        // A single DB handler serves every driver in every sequence and is closed once in the
        // outer finally, even if a driver call throws.
        SessionDBCmdHandler db = new SessionDBCmdHandler();

        Collection<DriverLocal> driversInSequence;
        DriverControl dc;
        try {
            for (String seqName : sequences) {
                // Need to find the driver for this session/sequenceName pair and call it's setOptions command
                driversInSequence = Repository.driver.findDriversBySequence(seqName, session.getSessionName());
                Log.trace(this, "setOptions", "num Drivers found " + driversInSequence.size());


                for (DriverLocal driver : driversInSequence) {
                    dc = driver.getCgInfo();
                    try {
                        lock.lockSession();
                        CmdResult[] cmdResults = dc.setOptions();

                        // A driver may return null, which adds nothing to the results.
                        if (cmdResults != null) {
                            results.addAll(Arrays.asList(cmdResults));
                        }

                    }
                    catch (RMException e) {
                        Log.exception(this, "setOptionsOnDriver", e);
                        results.add(new CmdResult(e.getMessageID(), e.getInserts()));
                    }
                    finally {
                        // Persistence runs whether or not setOptions failed, so fields a driver
                        // changed before failing are still saved. A DB error here is only logged,
                        // and the nested finally releases the lock even if the update throws.
                        try {
                            // Make sure any updates of fields done by the drivers are persisted to the DB
                            Repository.driver.updateDriverControl(dc, db);
                        }
                        catch (CSMDBException csmdbe) {
                            Log.exception(this, "setOptions", csmdbe);
                        }
                        finally {
                            lock.unlockSession();

                        }
                    }
                }
            }
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (CSMDBException closeException) {
                    Log.exception(this, "setOptions: error closing connection", closeException);
                }
            }
        }
        Log.exit(this, "setOptionsOnDriver");
        return results;
    }

    /**
     * Checks whether the current user may view the given session.
     *
     * @param sessionName
     *            String name of the desired session to query permissions against.
     * @return boolean true if the specified session can be viewed, false otherwise
     */
    private boolean canCurrentUserViewSession(String sessionName) {
        String METHOD = "canCurrentUserViewSession";
        Log.entry(this, "canCurrentUserViewSession");

        try {
            // Permission is signalled by exception: returning normally means the session
            // permission is granted.
            checkPermission(new SessionPermission(sessionName));
            return true;
        }
        catch (CSMSecurityException e) {
            // Monitor and UserAdministrator roles may view any session. If the role cannot be
            // read, the exception is logged and access is denied.
            try {
                // A monitor or user administrator may view any session
                if (CSMAccessController.getCurrentUserRole() instanceof Monitor
                        || CSMAccessController.getCurrentUserRole() instanceof UserAdministrator) {
                    return true;
                }
            }
            catch (Exception ex) {
                Log.exception(this, "canCurrentUserViewSession", ex);
            }

            // At this point, user without appropriate session permissions cannot view session details...
            Log.exit(this, "canCurrentUserViewSession",
                    "does not have permissions and is not a monitor so cannot view the session");
            return false;
        }
    }

    /**
     * Retrieve basic overview information for all sessions the current user may view
     *
     * @return a SessionList with basic info about those sessions
     */
    public SessionList getSessionOverviews() {
        String METHOD = "getSessionOverviews";
        Log.entry(this, "getSessionOverviews");

        SessionList sessList = new SessionList("IWNR1504I", new String[0]);
        ArrayList<SessionOverview> theSessionOverviews = new ArrayList<SessionOverview>();
        int numSessions = 0;

        // sessionMap is a ConcurrentHashMap, so this iteration never throws
        // ConcurrentModificationException. Sessions added or removed meanwhile may or may not be
        // listed.
        for (StateMgr sm : sessionMap.values()) {
            if (!canCurrentUserViewSession(sm.getSessionName())) {
                continue;
            }
            theSessionOverviews.add(sm.getSessionOverview());
            numSessions++;
        }
        // When no session is visible, only the message key changes and the overviews are left
        // unset.
        if (numSessions == 0) {
            sessList.setMsgKey("IWNR1505I");
        }
        else {
            sessList.setOverviews(theSessionOverviews.toArray(new SessionOverview[theSessionOverviews.size()]));
        }

        logMessage(this, METHOD, sessList);
        Log.exit(this, "getSessionOverviews");
        return sessList;
    }

    /**
     * Determine if the combination of the existing and new options passed in are valid or not. The map of old options
     * is intended to contain the current settings of the session and the new options contain the values the user has
     * asked to change. The new options are merged over the old ones, then the RPO and schedule combinations are
     * checked for each sequence and any RPO thresholds (severe/warning) are checked for each GM sequence of the
     * session. If any of the combinations are not valid then an error message is returned in the cmdResult.
     *
     * @param sessionName
     *            String name of the session
     * @param oldOptions
     *            Map containing the old options settings (i.e. the existing set of options) for the session
     * @param newOptions
     *            Array of new options as set by the user
     *
     * @return CmdResult A cmdresult indicating the success or failure of the given options combination
     *
     */
    public RMCmdResult isOptionCombinationValid(String sessionName, Map<String,Options> oldOptions, Options[] newOptions) {
        String METHOD = "isOptionCombinationValid";
        Log.entry(this, METHOD);

        Map<String,Options> mergedOptions = new HashMap<String,Options>(oldOptions.size());
        // First we need to merge the old options with the new ones to produce the set of options
        // we will apply our rules/sanity checks against
        Set<String> keys = oldOptions.keySet();
        for (String k: keys) {
            Options o = oldOptions.get(k);
            String seq = o.getSequenceName() == null ? "" : o.getSequenceName();
            // Merge key is the option name followed by its sequence name, with null read as empty.
            // For example, RPO on sequence H1-H3 becomes "RPOH1-H3" and a session-wide RPO stays
            // "RPO". Only these concatenated keys are looked up below, so the keys of oldOptions
            // themselves are ignored.
            mergedOptions.put(o.getOptionsName() + seq, o);
        }

        // Lets apply the new options - overwritting any old option settings in the map
        for (Options o : newOptions) {
            String seq = o.getSequenceName() == null ? "" : o.getSequenceName();
            // New options are applied after the old ones, so a new option with the same name and
            // sequence replaces the old entry. Duplicates within newOptions resolve to the last
            // one in the array.
            mergedOptions.put(o.getOptionsName() + seq, o);
        }


        RMCmdResult cmdResult = null;
        // The unsuffixed keys hold the session-wide options, and their failures are reported as
        // H1-H2. The casts throw ClassCastException if a key maps to an Options of another type.
        RPOOption rpoOption = (RPOOption)mergedOptions.get("RPO");
        ScheduleOption scheduleOption =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPE");
        // Each failing check adds its own message to the shared result instead of stopping, so one
        // call can report every bad combination at once.
        if (!ScheduleOption.isValidCombination(rpoOption, scheduleOption)) {
            cmdResult = createCmdResult(sessionName, "H1-H2", "", "IWNR1258E", cmdResult);
        }

        RPOOption rpoOptionh1h3 = (RPOOption)mergedOptions.get("RPOH1-H3");
        ScheduleOption scheduleOptionh1h3 =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPEH1-H3");
        if (!ScheduleOption.isValidCombination(rpoOptionh1h3, scheduleOptionh1h3)) {
            cmdResult = createCmdResult(sessionName, "H1-H3", "", "IWNR1258E", cmdResult);
        }

        RPOOption rpoOptionh2h3 = (RPOOption)mergedOptions.get("RPOH2-H3");
        ScheduleOption scheduleOptionh2h3 =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPEH2-H3");
        if (!ScheduleOption.isValidCombination(rpoOptionh2h3, scheduleOptionh2h3)) {
            cmdResult = createCmdResult(sessionName, "H2-H3", "", "IWNR1258E", cmdResult);
        }

        // Below code only applies to sessions that contain a GM/GMTurbo/GMSVC sequence and is repeated for each
        // such sequence found in the session
        Hashtable<String, Sequence> sequences = getSessionStateMgr(sessionName).getCopyRules().getSequences();
        keys = sequences.keySet();
        for(String k: keys) {
            Sequence sequence = sequences.get(k);
            if (!"GM".equals(sequence.getInternalSeqType())
                    && !"GMTurbo".equals(sequence.getInternalSeqType())
                    && !"GMSVC".equals(sequence.getInternalSeqType())) {
                continue;
            }

            String sequenceName = sequence.getName() == null ? "" : sequence.getName();
            // A sequence whose name is null is checked with an empty suffix, which resolves to the
            // same session-wide keys as the fallbacks.
            cmdResult = checkRPOThresdholdOptions(sessionName, mergedOptions, sequenceName, cmdResult);
        }

        // Success is an empty RMCmdResult, never null. Any failure is an IWNR1238E result carrying
        // one sub-message per problem.
        if(cmdResult==null) {
            cmdResult = new RMCmdResult();
        }

        Log.exit(this,METHOD);
        return cmdResult;
    }

    /**
     * Method that does a few validation checks between the warning, severe and new RPO
     * options to determine any invalid option combinations and appends to cmdResult reflecting
     * the cause of the error.
     * @param sessionName String representing the session name
     * @param oldOptions  Map with new and old options merged
     * @param sequence  The name of the sequence, or an empty string if the sequence has no name.
     *                  Sequence specific options are looked up first, then the session-wide ones.
     * @param cmdResult  The result to append more information to and return
     * @return  RMCmdResult Altered cmdResult reflecting the underlying errors
     */
    private RMCmdResult checkRPOThresdholdOptions(String sessionName, Map<String,Options> oldOptions,
            String sequence, RMCmdResult cmdResult) {
        String METHOD = "checkRPOThresdholdOptions";
        Log.entry(this, METHOD);
        String compareField = "rpo level";

        // First check to see if the sequence has an RPO level set, if not, check for the session-wide option
        Options rpo = oldOptions.get("RPO" + sequence);
        if (rpo == null) {
            // Backup option
            rpo = oldOptions.get("RPO");
            compareField = "rpo level";
        }

        if (rpo == null) {
            // If it is still not set then look for the "cycle period" options
            rpo = oldOptions.get("Cycle Period");
            compareField = "cycle period";
        }


        // With no RPO or cycle period there is nothing to compare against, so the result is
        // returned unchanged.
        if (rpo == null) {
            Log.exit(this, METHOD);
            return cmdResult;
        }

        // Like the RPO, each threshold prefers its sequence-specific entry and falls back to the
        // session-wide one.
        RPOWarningLevelThresholdOption rpoWarning = (RPOWarningLevelThresholdOption) oldOptions.get("RPO_WARNING_LEVEL_THRESHOLD" + sequence);
        if (rpoWarning == null) {
            // Backup option
            rpoWarning = (RPOWarningLevelThresholdOption) oldOptions.get("RPO_WARNING_LEVEL_THRESHOLD");
        }

        RPOSevereLevelThresholdOption rpoSevere = (RPOSevereLevelThresholdOption) oldOptions.get("RPO_SEVERE_LEVEL_THRESHOLD" + sequence);
        if (rpoSevere == null) {
            // Backup option
            rpoSevere = (RPOSevereLevelThresholdOption) oldOptions.get("RPO_SEVERE_LEVEL_THRESHOLD");
        }


        // Check each threshold that is set against the RPO, and the severe threshold against the warning one
        if (rpoWarning != null && !rpoWarning.isValidLevel(rpo)) {
            // The three checks are independent, so up to three messages can be added for one
            // sequence.
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1260E", cmdResult);
        }

        if (rpoSevere != null && !rpoSevere.isValidLevel(rpo)) {
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1261E", cmdResult);
        }

        // The severe threshold is also compared with the warning threshold, not only with the RPO.
        if (rpoSevere != null && !rpoSevere.isValidLevel(rpoWarning)) {
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1259E", cmdResult);
        }

        Log.exit(this, METHOD);
        return cmdResult;
    }

    /**
     * Creates a cmdResult if one doesn't exist and appends the passed in cmdMsg which contains the text
     * describing the underlying error(s).
     * @param sessionName String representing session
     * @param sequenceName Text representing the sequence; an empty string is reported as H1-J2
     * @param compareField String which indicates what field the cmdMsg applies to, RPO or Cycle Period for example.
     *                     (used for the input to the message).
     * @param cmdMsg String representing the underlying message
     * @param cmdResult The result to append to, or null to create a new one
     * @return cmdResult appended result (or creates a new one if not previously set) - never null
     */
    private RMCmdResult createCmdResult(String sessionName, String sequenceName, String compareField, String cmdMsg, RMCmdResult cmdResult) {
        if (cmdResult == null) {
            // The first error creates the IWNR1238E parent naming the session. Later calls only
            // append to it.
            cmdResult = new RMCmdResult("IWNR1238E", new String[]{sessionName});
        }

        ArrayList<CmdResult> subResult = new ArrayList<CmdResult>();
        if("".equals(sequenceName)) {
            // Options stored without a sequence name are reported under H1-J2.
            sequenceName = "H1-J2";
        }
        // Each sub-message gets two inserts: the sequence name and the field it concerns.
        subResult.add(new RMCmdResult(cmdMsg, new String[]{sequenceName, compareField}));
        cmdResult.appendMsg(subResult.toArray(new CmdResult[subResult.size()]));
        return cmdResult;
    }


    /**
     * Checks whether the given volume belongs to any session.
     */
    public boolean isVolumeInUse(Volume volume) throws CSMException, ResourceNotFoundException {
        Log.entry(this, "isVolumeInUse(Volume)", volume);

        // A null volume counts as not in use rather than as an error.
        if (volume == null) {
            Log.exit(this, "isVolumeInUse(Volume)", "Volume is null - returning false");
            return false;
        }
        try {
            Log.info(this, "isVolumeInUse(Volume)", "Querying for volume: " + volume.getIdentifier());
            // The volume identifier is tried first as an element ID and then as an internal name.
            Element element = findElement(volume.getIdentifier());
            if (element == null) {
                Log.exit(this, "isVolumeInUse(Volume)", "Matching element for " + volume.getIdentifier()
                        + " could not be found, return false");
                return false;
            }
            String[] elementIDs = new String[] {element.getElementID()};
            Map<String, ArrayList<String>> mapping = SessionDBCmdHandler.findSessionsForPointIDs(elementIDs);
            List<String> sessions = mapping.get(element.getElementID());
            Log.info(this, "isVolumeInUse(Volume)", "mapping.get(volume.getIdentifier()) = "
                    + mapping.get(element.getElementID()));
            return !sessions.isEmpty();

        }
        catch (Throwable t) {
            Log.exception(this, "isVolumeInUse(Volume)", t);
            throw new CSMException(t);
        }
    }

    /**
     * Find an element by its element ID, or else by its internal name
     * @param id
     * @return Element, or null if it could not be found.
     * @throws CSMException on any kind of error encountered.
     */
    private Element findElement(String id) throws CSMException {
        Log.entry(this, "findElement", "ID: " + id);
        // When the first query misses, this costs two catalog queries.
        Element element = performSimpleElementQuery("elementID", id);
        if(element == null) {
            Log.info(this, "findElement", "Couldn't find id as an element id, trying as an internal name");
            element = performSimpleElementQuery("internalName", id);
        }
        Log.exit(this, "findElement", element);
        return element;
    }

    /**
     * Perform a simple query for an attribute, and return the result.
     * @param key
     * @param value
     * @return the first element returned from the catalog, or null if none.
     * @throws CSMException
     */
    private Element performSimpleElementQuery(String key, String value) throws CSMException {
        Log.entry(this, "performSimpleElementQuery", "key = " + key + ", value = " + value);
        Element theElement = null;
        Hashtable<String, String> attributes = new Hashtable<>();
        attributes.put(key, value);
        ElementCatalogResult result = getElementCatalog().getElement(attributes);
        Log.trace(this, "performSimpleElementQuery", "Result of query is: " + result.toString());
        // An unsuccessful result, null entities or an empty array all yield null. With several
        // matches, only the first entity is used.
        if (result.isSuccessful() && result.getEntities() != null && result.getEntities().length > 0) {
            // The cast through Object compiles whatever the static entity type is. A non-Element
            // entity fails here at runtime with ClassCastException.
            theElement = (Element) (Object) result.getEntities()[0];
        }
        else {
            theElement = null;
        }
        Log.exit(this, "performSimpleElementQuery", theElement);
        return theElement;
    }

    /**
     * Returns the element catalog.
     * @return the element catalog manager
     */
    protected ECMgrInterface getElementCatalog() {
        // Overriding this changes the catalog used by findElement and performSimpleElementQuery.
        return ECMgr.getInstance();
    }

    /**
     * Checks whether any session uses the storage system with the given ID.
     */
    public boolean isStorageSystemInUse(String systemID) throws CSMException {
        Log.entry(this, "isStorageSystemInUse(systemID)", systemID);
        // A null ID counts as not in use. A null array from the DB query is treated the same as no
        // sessions.
        if (systemID == null) {
            Log.exit(this, "isStorageSystemInUse(systemID)", "systemID is null");
            return false;
        }
        try {
            String[] sessions = SessionDBCmdHandler.findSessionsForStorageSystem(systemID);

            if (sessions == null) {
                return false;
            }
            Log.exit(this, "isStorageSystemInUse(systemID)", "sessions.length=" + sessions.length);
            return sessions.length > 0;
        }
        catch (CSMDBException e) {
            Log.exception(this, "isStorageSystemInUse", e);
            throw new CSMException(e);
        }
    }

    public boolean isStorageSystemInUse(StorageSystem theSystem) throws CSMException {
        Log.entry(this, "isStorageSystemInUse(StorageSystem)", theSystem);

        if (theSystem == null) {
            Log.exit(this, "isStorageSystemInUse(StorageSystem)", "StorageSystem is null");
            return false;
        }

        // The storage system is resolved to its catalog element, and usage is then checked by
        // element ID, not by the system's own identifier.
        Element element = findElement(theSystem.getUniqueIdentifier());
        if (element == null) {
            Log.exit(this, "isStorageSystemInUse(StorageSystem)", "Matching element for "
                    + theSystem.getUniqueIdentifier() + " could not be found, return false");
            return false;
        }

        return isStorageSystemInUse(element.getElementID());
    }

    public SessionList getSessionsByStorageSystem(String systemName, boolean activeSessionsOnly) throws CSMException {
        String METHOD = "getSessionsByStorageSystem";
        Log.entry(this, METHOD, systemName + " active? " + activeSessionsOnly);

        // A null name throws IllegalArgumentException instead of the CSMException declared for DB
        // errors.
        if (systemName == null) {
            throw new IllegalArgumentException("systemName can not be null");
        }

        SessionList sessList = new SessionList("IWNR1595I", new String[0]);
        ArrayList<SessionOverview> sessArrayList = new ArrayList<SessionOverview>();

        String[] sessions;
        try {
            sessions = SessionDBCmdHandler.findSessionsForStorageSystem(systemName);
        }
        catch (CSMDBException e) {
            Log.exception(this, METHOD, e);
            throw new CSMException(e);
        }
        if (sessions != null) {
            for (String session : sessions) {
                StateMgr sm = sessionMap.get(session);
                // Sessions returned by the DB that have no state manager in sessionMap are
                // skipped.
                if (sm != null) {
                    SessionOverview so = sm.getSessionOverview();

                    if (activeSessionsOnly) {
                        // With activeSessionsOnly, a status of -1 is excluded from the list.
                        if (so.getStatus() != -1) {
                            sessArrayList.add(so);
                        }
                    }
                    else {
                        sessArrayList.add(so);
                    }
                }
            }
        }

        // An empty list changes only the message key to IWNR1596I.
        if (sessArrayList.size() == 0) {
            sessList.setMsgKey("IWNR1596I");
        }
        else {
            sessList.setOverviews(sessArrayList.toArray(new SessionOverview[sessArrayList.size()]));
        }
        return sessList;
    }

    /**
     * Retrieve basic information about a session.
     *
     * @param sessionName
     *            Name of the session to be queried
     * @return A SessionInfo object with details of the session or no session if an invalid name
     */
    public SessionInfo getSessionInfo(String sessionName) {
        String METHOD = "getSessionInfo";
        Log.entry(this, METHOD, sessionName);

        SessionInfo sessInfo = new SessionInfo("IWNR1503E", new String[] {sessionName}, new Date());

        try {
            checkArgIs(sessionName != null, "IWNR1212E", new String[] {sessionName});

            // The null check has to come before trim. Trimming first lets a name of only blanks
            // fail the empty check below.
            sessionName = sessionName.trim();

            checkArgIs(!sessionName.equals(""), "IWNR1212E", new String[] {sessionName});

            StateMgr session = this.getSessionStateMgr(sessionName);

            // A session the user may not view gets the same IWNR1502E reply as a name that does
            // not exist.
            if (!canCurrentUserViewSession(sessionName)) {
                session = null;
            }
            checkArgIs(session != null, "IWNR1502E", new String[] {sessionName});
            sessInfo = session.getSessionInfo();
            sessInfo.setMsgKey("IWNR1500I");
            sessInfo.setInserts(sessionName);
        }
        catch (BadArgumentException bae) {
            CmdResult cr = bae.getCmdResult();
            sessInfo = new SessionInfo(cr.getMsgKey(), cr.getInserts(), new Date());
        }
        catch (Exception e) {
            Log.exception(this, METHOD, e);
            // Any other failure keeps IWNR1503E with the name as it was passed in.
            sessInfo.setMsgKey("IWNR1503E");
        }
        logMessage(this, METHOD, sessInfo);
        Log.exit(this, METHOD, sessInfo);
        return sessInfo;
    }

    /**
     * Retrieve the pair information for a sequence of a session.
     */
    public PairInfo getPairInfo(String sessionName, String sequenceName) {
        Log.entry("SessionMgr", "getPairInfo", sessionName + " " + sequenceName);
        if (sessionName != null)
            sessionName = sessionName.trim();
        if (sequenceName != null)
            sequenceName = sequenceName.trim();

        PairInfo pairInfo = new PairInfo("IWNR1517I", new String[] {sequenceName, sessionName}, new Date());

        try {
            // Early returns log through Log.message but skip logPairInfo, which only runs on the
            // normal path and after caught exceptions.
            if (sessionName == null || sessionName.equals("")) {
                pairInfo.setMsgKey("IWNR1216E");
                pairInfo.setInserts(new String[] {});
                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            Log.trace(this, "getPairInfo", "Before getting session");
            SessionLocal session = null;
            boolean hasPermission = true;

            // A session the user may not view is treated as not found
            if (!canCurrentUserViewSession(sessionName)) {
                hasPermission = false;
            }

            if (hasPermission) {
                session = findSession(sessionName);
            }
            Log.trace(this, "getPairInfo", "After getting session");
            if (session == null) {
                Log.trace(this, "getPairInfo", "session entered not found");
                pairInfo.setMsgKey("IWNR1541E");
                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            CopyRules rules = session.getCopyRules();
            Log.trace(this, "getPairInfo", "Copy Rules are for copy type " + rules.getName());

            /*
             * The query works off pairs, which are referenced through a sequence. Snapshot type sessions have no
             * pairs, so the query is rejected for them.
             */
            if (!sessionTypeHasPairs(rules)) {
                Log.trace(this, "getPairInfo", "snapshot session type invalid");

                pairInfo.setMsgKey("IWNR1599E");
                pairInfo.setInserts(new String[] {sessionName, rules.getName()});

                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            Sequence sequence = null;
            // Look up the requested sequence; a missing or unknown sequence is reported as an error
            if (sequenceName != null) {
                sequence = rules.getSequence(sequenceName);
            }
            // A null or unknown sequence name is turned into IWNR1520E by the RMException handler
            // below.
            if (sequence == null) {
                throw new RMException("IWNR1520E", new String[] {sequenceName, sessionName, rules.getName()});
            }

            Collection<PairLocal> pairs = getPairRepository().findPairsBySequence(sequenceName, sessionName);
            pairInfo = fillInPairInfo(pairs, pairInfo);
        }
        catch(RMException rme) {
            Log.exception(this, "getPairInfo: sequence invalid", rme);
            pairInfo.setMsgKey(rme.getMessageID());
            pairInfo.setInserts(rme.getInserts());
        }

        catch (Exception e) {
            Log.exception(this, "getPairInfo: unexpected exception", e);
            pairInfo.setMsgKey("IWNR1511E");
            pairInfo.setInserts(new String[] {sessionName});
        }

        Log.message(this, "getPairInfo", pairInfo);
        logPairInfo(pairInfo);
        Log.exit("SessionMgr", "getPairInfo");
        return pairInfo;
    }

    /**
     * Pull the data from the given PairLocal entity objects and create a PairInfo structure to return to the client by
     * using QueryHelper
     *
     * @param pairs
     *            The collection of PairLocal objects to pull the data from
     * @param pInfo
     *            The PairInfo to fill in
     * @return PairInfo structure
     */
    protected PairInfo fillInPairInfo(Collection<PairLocal> pairs, PairInfo pInfo) {
        return QueryHelper.fillInPairInfo(pairs, pInfo);
    }

    /**
     * Certain session types don't use pairs. Snapshot types return false here, all others true.
     *
     * @param rules
     *            CopyRules of the session
     * @return boolean true if it is a session type that uses pairs (returns false if snapshot type session)
     */
    private boolean sessionTypeHasPairs(CopyRules rules) {
        // Only SnapshotRules and its subclasses count as having no pairs. Every other copy rule
        // type does.
        if ((rules instanceof SnapshotRules)) {
            return false;
        }
        return true;
    }


    protected void logPairInfo(PairInfo pairInfo) {
        // Two gates apply: the configuration property (off by default) and debug logging. Both
        // must be on before any string is built.
        if (!CSMConfiguration.get(
        "com.ibm.csm.server.session.SessionMgr.logPairInfo.debug",
        false)) {
            return; // property switch turns this logging OFF
        }
        if(!RMLog.log.isDebug()){
            return; // debug logging must be enabled
        }
        final String METHOD_NAME = "logPairInfo"; //$NON-NLS-1$
        
        if(pairInfo == null){
            Log.debug(this,METHOD_NAME,"null"); //$NON-NLS-1$
            return;
        }
        
        if(pairInfo.isSuccessful()){
            try{
                // needed to segment the long string output by rslogger
                Pair[] pairs = pairInfo.getPairs();
                if(pairs!=null){
                    // Pairs are logged in slices of 1024 so that no single debug line gets too
                    // long. For example, 2500 pairs give three calls, starting at 0, 1024 and
                    // 2048.
                    int count = MAX_LOG_COUNT;
                    for(int i=0;i<pairs.length;i+=count){
                    	Log.debug(this, METHOD_NAME, pairInfo.toString(i,count)); // prevent length exceptions from rslogger
                    }
                }
            }catch(Exception e){
                Log.debug(this,METHOD_NAME,"There was an error while creating Pair Information String: " +e.getMessage()); //$NON-NLS-1$
            }
        } else {
        	Log.debug(this, METHOD_NAME, pairInfo.toString());
        }
    }

    /**
     * Queries the pairs by copyset-ID 
     *           
     * @param sessionName the session name - mandatory
     * @param copysetID the copyset-ID - mandatory
     * 
     * @return the pair information of the copyset provided
     */
    public PairInfo getPairInfoByCopyset(String sessionName,
    		String copysetID) {
        Log.entry("SessionMGr", "getPairInfo", sessionName); //$NON-NLS-1$ //$NON-NLS-2$
        
        // validate the inputs
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        if (copysetID != null) {
        	copysetID = copysetID.trim();
        }
                
        // The object starts as the success result. Each failure path below overwrites its message
        // key, and most also overwrite its inserts. The inserts are copysetID first, then
        // sessionName, and either may be null.
        PairInfo pairInfo = new PairInfo("IWNR1534I", new String[] {
                copysetID, sessionName }, new Date());
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) { // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.simplifyConditional
                pairInfo.setMsgKey("IWNR1217E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[0]);
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // get the session result
            Log.trace(this, "getPairInfo", "Before getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean hasPermission = true;
            SessionLocal session = null;
            
            // Without view permission the session is never looked up, so the caller gets the same
            // IWNR1542E as for a session that does not exist, and the two cases cannot be told
            // apart.
            if(!canCurrentUserViewSession(sessionName)){ // <- this should take account of all types of permissions
                hasPermission = false;
            }
            if(hasPermission){
                session = findSession(sessionName);
            }
            Log.trace(this, "getPairInfo", "After getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // check if the session exists
            if (session == null) {
                Log.trace(this,"getPairInfo","session entered not found"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1542E"); //$NON-NLS-1$
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // is this a session that has pairs?
            CopyRules rules = session.getCopyRules();
            Log.trace(this,"getPairInfoByCopyset","Copy Rules are for copy type " + rules.getName());
            // Session types without pairs get IWNR1599E, with the copy type name as the second
            // insert.
            if(!sessionTypeHasPairs(rules)){
                Log.trace(this,"getPairInfoByCopyset","snapshot session type invalid"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1599E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] {sessionName,rules.getName()});
                Log.message(this, "getPairInfoByCopyset", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfoByCopyset", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }
            
            // check if a copyset-ID has been entered
            if (copysetID == null || copysetID.equals("")) {
                Log.trace(this,"getPairInfo","copysets not found - name passed in null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1536E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] {copysetID, sessionName });
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // Check to see if the copyset exists
            //
            // The copyset ID may be:
            // 1.) an ESS copyset ID or wildcard.
            // 2.) an SVC entity.
            // 3.) an XIV entity.
            // 4.) invalid
            //
            
            CopysetLocal copyset = findCopysetUsingWildcard(copysetID,sessionName);

			/*    	
			**	1.) First look for an ESS copyset ID.
			*/
            
            if (copyset == null && SVCUtils.isSVCEntity(copysetID)
			||  XIVUtils.isXIVEntity(copysetID)                  ) {
//          2.) It is not an ESS copyset ID - could be an SVC entity ID - could map to something in the ECC.
                ElementCatalogResult res = CSM.getECMgr().getElement(copysetID);
                if (res.isSuccessful()) {
                    Object[] o = res.getEntities();
                    if ( o.length > 0 && o[0] instanceof Element) {
                        final Element e = (Element) o[0];
                        copyset = findCopysetUsingWildcard(e.getElementID(), sessionName);
                        // The pairs are queried with the element ID, not the text the caller
                        // typed, so the repository lookup below uses the same ID that found the
                        // copyset.
                        copysetID = e.getElementID(); // so the pairs are queried by the element ID later
                        // Here we fall-thru to the next step (below).
                    }
                }
            }
            
            /*
            ** 3.) check to see if we fell through processing and still not found..
            */

            if (copyset == null) {
                Log.trace(this,"getPairInfo","copysets not found"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1536E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] { copysetID, sessionName });
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }
            
            Log.trace(this,"getPairInfoByCopyset","copyset found=" + copyset.getCopysetID() );
            
            /*
            ** Finally - query the pairs by copysetID 
            */
           
            final IPairRepository pr = getPairRepository();
            final Collection<PairLocal> pairCollection = pr.findPairsByCopyset(copysetID, sessionName );

            Log.trace(this,"getPairInfoByCopyset","number pairs found="+pairCollection.size());

            // fill in the results
            pairInfo = fillInPairInfo(pairCollection, pairInfo);
        } catch (Exception e) {
            // Any failure, including one from the pair query or fillInPairInfo, gives IWNR1512E
            // with only the session name as insert.
            Log.exception(this,"getPairInfo: unexpected exception",e); //$NON-NLS-1$
            pairInfo.setMsgKey("IWNR1512E"); //$NON-NLS-1$
            pairInfo.setInserts(new String[] { sessionName });
        }
        
        Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
        Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$

        return pairInfo; // $codepro.audit.disable
    }

    /*
     * Copyset query functionality
     */

    protected CopysetLocal findCopysetUsingWildcard(String copysetId, String sessionName) {
        return SessionDBCmdHandler.findCopysetUsingWildcard(copysetId,sessionName);
    }
    
    /**
     * Queries the session for snapshot info
     * @return SnapshotInfo
     */
    public SnapshotInfo getSnapshotInfo(String sessionName, 
             String groupName) {
          final String METHOD = "getSnapshotInfo";
          Log.entry(this, METHOD, sessionName, groupName);    
          SnapshotInfo snapshotInfo;
          try{
                //trim the input
                sessionName = StringUtil.trim(sessionName);
                groupName = StringUtil.trim(groupName);
                
                //check if the session name was empty
                checkArgIs(StringUtil.isNotEmptyAndNotNull(sessionName), "IWNR1254E", new String[0]);
                
                //check if the group name was empty
                checkArgIs(StringUtil.isNotEmptyAndNotNull(groupName), "IWNR1255E", new String[0]);
                
                StateMgr session = null;
                if (canCurrentUserViewSession(sessionName)) {
                    session = getSessionStateMgr(sessionName);
                }
                
                // A null session covers both a missing session and a user without view permission,
                // and both report IWNR1253E.
                checkArgIs(session != null, "IWNR1253E", new String[] { sessionName });
                
                snapshotInfo = session.getSnapshotInfo(groupName);
                
            }catch (BadArgumentException bae){
                Log.exception(this, METHOD, bae);
                CmdResult r = bae.getCmdResult();
                snapshotInfo = SnapshotInfo.failure(sessionName).causedBy(r).build();
            }
            Log.exit(this, METHOD, snapshotInfo);
            return snapshotInfo;
    }
    
    /**
     * Gets all available copy rules
     * @return the available copy rules
     */
    public CopyRulesResult getAvailableCopyRules() {
        final String METHOD = "getAvailableCopyRules()";
        Log.entry(this, METHOD, " ");
        Collection<CopyRules> rulesCollection = CopyRulesManager.getAvailableCopyRules();
        Collection<CopyRules> validRules = new ArrayList<CopyRules>(rulesCollection.size());
        // loop through the copy rules and determine if they are valid
        for(CopyRules cr : rulesCollection){
            Log.trace(this, METHOD, "Checking Rules: " + cr.getName());
            FeatureLicense flic = cr.getRequiredFeatureLicense();
            int minVersion = cr.getRequiredFeatureVersion();
            try {
                if( flic == null)
                {
                    // the feature license may be null - warn, then read it again from a new instance of the same rules
                    Log.warning(this, METHOD, "The Feature License is null for " + cr.getName());
                    // This replaces cr with a fresh instance of the same class, so that new
                    // instance is the one added to validRules. It needs a no-argument constructor;
                    // if that fails, the catch below drops the rule.
                    cr = (CopyRules) cr.getClass().newInstance(); // $codepro.audit.disable reflection
                    flic = cr.getRequiredFeatureLicense();
                    minVersion = cr.getRequiredFeatureVersion();
                    Log.trace(this, METHOD, "cr: " + cr.getName() + "flic: " + flic + " minVersion: " + minVersion);
                }
                // If the fresh instance also returns a null license, this dereference throws. The
                // catch below then logs it and leaves the rule out, and the loop continues with
                // the next rule.
                Log.trace(this, METHOD, "--- Feature License: " + flic.featureCode + " minVersion: " + minVersion);
                if(LicenseChecker.licenseCheck(flic, minVersion)){ // may be an exception..
                    // one more special case
                    if (cr.getName().endsWith("Basic HyperSwap") && ! ZOSUtility.isAnyConnectedTozOS()) {
                    	// It not valid to have a "Basic HyperSwap" session if there is
                    	// no mainframe attached to CSM - but we can only check this at
                    	// run-time.
                    }
                    else {
                        validRules.add(cr);                   	
                    }
                }
            } catch (Exception e) {
                Log.trace(this, METHOD, "License Check failed on " + cr.getName());
                Log.exception(this, METHOD, e);
            }            
        }
        
        String[] inserts = new String[0]; // $codepro.audit.disable throwArrayCheck
        CopyRulesResult results = new CopyRulesResult("IWNR1062I", inserts, new Date());
        // An empty result is still returned with an empty rules array. Only the message key
        // changes to the error.
        if (validRules.size() == 0) {
        	results.setMsgKey("IWNR1064E");
        }
        results.setRules(validRules.toArray(new CopyRules[0]));
        Log.exit(this, METHOD, results);
        return results;
    }
    
    /**
     * This method returns whether any server config in the Hardware Mapping
     * of CSM contains the "MultiTarget" feature.
     *  
     * @return True if a server config with the MultiTarget feature is attached
     */
    private boolean isMultiTargetHwAttached(){
        final String METHOD = "isMultiTargetHwAttached";
        Log.entry(this,METHOD);
        ESSServerConfigResults results = CSM.getEssHwMgr().queryHardwareMapping();
        ServerConfig[] configs = results.getServerConfig();
        for(ServerConfig c: configs){ // $codepro.audit.disable useInsteadForLoop
            // The scan stops at the first configuration with the feature.
            if(c.containsFeature("MultiTarget")){
                Log.exit(this,METHOD,true);
                return true;
            }
        }
        Log.exit(this,METHOD,false);
        return false;
    }
    
    /**
     * Base class for the 3 copyset query methods in SessionMgr
     */
    private abstract class CopySetFinder {
        public abstract CopySet[] finder();
    }
    
    /**
     * Validates the session and runs the given copyset query.
     * 
     * @param sessionName
     * @param f
     * @return
     */
    public CopysetInfo _getCopysets(String sessionName, CopySetFinder f) {
        final String METHOD = "_getCopysets";
        
        Log.entry(CLAZZ, METHOD, sessionName);
        
        sessionName = trimArg(sessionName);
                
        CopysetInfo copysetInfo = new CopysetInfo("IWNR1508I", new String[] { sessionName }, new Date() );
        
        copysetInfo.setSession(sessionName);
        
        try {
            // session name must exist
            checkArgIs((sessionName != null),"IWNR1213E", new String[0]); //$NON-NLS-1$
            checkArgIs(!"".equals(sessionName),"IWNR1213E", new String[0]); //$NON-NLS-1$
            
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            // Existence is checked before permission, and both failures report IWNR1538E, so a
            // user without view rights cannot learn whether the session exists.
            checkArgIs(session != null, "IWNR1538E", new String[] { sessionName }); //$NON-NLS-1$
            
            if(!canCurrentUserViewSession(sessionName)){ // <- this should take account of all types of permissions
                throw new BadArgumentException(new RMCmdResult("IWNR1538E", new String[]{sessionName}));//$NON-NLS-1$;
            }
            
            CopySet[] cps = f.finder();
            copysetInfo.setCopysets(cps);

            
        } catch (BadArgumentException bae) {
            CmdResult r = bae.getCmdResult();
            copysetInfo.setMsgKey(r.getMsgKey());
            copysetInfo.setInserts(r.getInserts());
        } catch (Exception e) {
            Log.exception(this,METHOD, e);
            copysetInfo.setMsgKey("IWNR1509E"); //$NON-NLS-1$
        }
        
        Log.exit(CLAZZ, METHOD);
        return copysetInfo;
    }

    /**
     * Queries the copysets in the database - this one returns minimal copyset information
     * 
     * @param sessionName
     * @return
     */
    public CopysetInfo getAllCopysetsMinimal(final String sessionName) {
        Log.trace(CLAZZ, "getAllCopysetsMinimal", sessionName); //$NON-NLS-1$
        CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                Collection<CopysetLocal> copysetCollection = SessionDBCmdHandler.findAllCopysets(sessionName);
                return QueryHelper.fillInMinimalCopysetInfo(copysetCollection,sessionName);
            }
        };
        return _getCopysets(sessionName, f);
    }

    /**
     * Query the copyset info by ID - single copyset
     * 
     * @param copysetID
     * @return copysetInfo
     */
    public CopysetInfo getCopyset(
            final String sessionName, 
            final String copysetID) {
            Log.trace(CLAZZ, "getCopyset", copysetID); //$NON-NLS-1$
            CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                // The result holds at most one copyset. When nothing matches, an empty collection
                // is passed on.
                CopysetLocal cp = findCopysetUsingWildcard(copysetID,sessionName);
                
                if (  cp == null && SVCUtils.isSVCEntity(copysetID) || 
                      XIVUtils.isXIVEntity(copysetID)                                    ) {
                    // It might be an element in the Ele. Cat.
                     Element e = ECDBCmdHandler.findElementByElementIDorNickName(copysetID);
                     if (e!=null) {
                         // Now, we have the correct ID and we can query for it - and only it.
                         cp = findCopysetUsingWildcard(e.getElementID(),sessionName);
                     }
                }
                Collection<CopysetLocal> copysetCollection = new ArrayList<CopysetLocal>(1);
                if (cp != null)
                    copysetCollection.add(cp);
                return QueryHelper.fillInCopysetInfo(copysetCollection);
            }
        };
        return _getCopysets(sessionName, f);
    }

    /**
     * Query the copyset info for the session specified.
     * 
     * @param sessionName
     * @return
     */
    public CopysetInfo getAllCopysets(final String sessionName) {
        Log.trace(CLAZZ, "getAllCopysets", sessionName); //$NON-NLS-1$
        CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                Collection<CopysetLocal> copysetCollection = 
                    SessionDBCmdHandler.findAllCopysets(sessionName);
                return QueryHelper.fillInCopysetInfo(copysetCollection);
            }
        };
        return _getCopysets(sessionName, f);
    }
    
    protected void logCopysetInfo(CopysetInfo copysetInfo) {
        // Two gates apply: the configuration property (off by default) and debug logging. Both
        // must be on before any string is built.
        if (!CSMConfiguration.get(
        "com.ibm.csm.server.session.SessionMgr.logCopysetInfo.debug",
        false)) {
            return; // property switch turns this logging OFF
        }
        if(!RMLog.log.isDebug()){
            return; // debug logging must be enabled
        }
        final String METHOD_NAME = "logCopysetInfo"; //$NON-NLS-1$
        
        if(copysetInfo == null){
            Log.debug(this,METHOD_NAME,"null"); //$NON-NLS-1$
            return;
        }  
        
        if(copysetInfo.isSuccessful()){
            try{
                // needed to segment the long string output by rslogger
                CopySet[] copysets = copysetInfo.getCopysets();
                if(copysets!=null){
                    // Copysets are logged in slices of 1024 so that no single debug line gets too
                    // long. For example, 2500 copysets give three calls, starting at 0, 1024 and
                    // 2048.
                    int count = MAX_LOG_COUNT;
                    for(int i=0;i<copysets.length;i+=count){
                    	Log.debug(this, METHOD_NAME, copysetInfo.toString(i,count)); // prevent length exceptions from rslogger
                    }
                }
            }catch(Exception e){
                Log.debug(this,METHOD_NAME,"There was an error while creating Copyset Information String: " +e.getMessage()); //$NON-NLS-1$
            }
        }else{
            Log.debug(this,METHOD_NAME,copysetInfo.toString());
        }             
        
    }
    
    /**
     * get the available commands for the session
     * @param sessionName
     * @return AvailableCmds
     */
    public AvailableCmds getAvailableCommands(String sessionName) {
        final String METHOD = "getAvailableCommands"; //$NON-NLS-1$
        
        Log.entry(this, METHOD, sessionName);
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        AvailableCmds availCmds = null;
        
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) {
                Log.exit(this,METHOD,"Session name specified was null or the empty string"); //$NON-NLS-1$
                return new AvailableCmds("IWNR1218E", new String [] { }, new Date()); //$NON-NLS-1$
            }

            // Permissions check - can it be viewed?
            boolean hasPermission = true;
            StateMgr session = null;
            
            try{
                // Only a CSMSecurityException counts as a denial. The session then stays null and
                // the caller gets IWNR1527E, the same as for a missing session. Any other
                // exception reaches the outer catch and gives IWNR1526E.
                CSMAccessController.checkPermission(new SessionPermission(sessionName));
            }catch (CSMSecurityException se) {
                hasPermission = false;
            }
            if(hasPermission){
                session = getSessionStateMgr(sessionName);
            }
            
            // Does it exist?
            if (session == null) {
                Log.exit(this,METHOD,"Session "+sessionName+" was not found"); //$NON-NLS-1$ //$NON-NLS-2$
                return new AvailableCmds("IWNR1527E", new String[] {sessionName}, new Date()); //$NON-NLS-1$
            }

            // Last item - what can we do to the session?
            availCmds = session.getAvailableCommands();
            
        } catch (Exception e) {
            Log.exception(this, METHOD, e); // $codepro.audit.disable
            availCmds = new AvailableCmds("IWNR1526E", new String[] { sessionName }, new Date()); //$NON-NLS-1$ 
        }

        Log.exit(this, METHOD, availCmds); // $codepro.audit.disable unusedObjects.leakedImplicitObjects
        return availCmds; // $codepro.audit.disable unusedObjects
    }
    
    public SequenceInfo getSequenceInfo( String sessionName, String sequenceName) {
        Log.entry("SessionMgr", "getSequenceInfo", 
                sessionName+" "+sequenceName); //$NON-NLS-1$ //$NON-NLS-2$
        
        //validate the inputs
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        if (sequenceName != null) {
            sequenceName = sequenceName.trim();        	
        }
        
        boolean isError = false;
        SequenceInfo seqInfo = new SequenceInfo(sequenceName, sessionName);
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) { // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.simplifyConditional
                seqInfo.setMsgKey("IWNR1219E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[0]);
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }

            // get the session result
            Log.trace(this, "getSequenceInfo", "Before getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            StateMgr session = null;
            if (canCurrentUserViewSession(sessionName)) {
                session = getSessionStateMgr(sessionName);
            }
            Log.trace(this, "getSequenceInfo", "After getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // check if the session exists
            if (session == null) {
                Log.trace(this,"getSequenceInfo","session entered not found"); //$NON-NLS-1$ //$NON-NLS-2$
                seqInfo.setMsgKey("IWNR1532E"); //$NON-NLS-1$
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }

            // is this a session that has sequences?
            SessionLocal theSession = findSession(sessionName);
            CopyRules rules = theSession.getCopyRules();
            // Session types without pairs also have no sequences to report, so IWNR1599E is
            // returned.
            if(!sessionTypeHasPairs(rules)){
                Log.trace(this,"getSequenceInfo","snapshot session type invalid"); //$NON-NLS-1$ //$NON-NLS-2$
                seqInfo.setMsgKey("IWNR1599E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[] {sessionName,rules.getName()});
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }
            
            // check if the sequence name exists?
            Sequence sequence = null;
            // After trimming, a null sequence name falls through to IWNR1537E without a rules
            // lookup.
            if (sequenceName != null) {
            	sequence = rules.getSequence(sequenceName);
            }
            if (sequence == null) {
                seqInfo.setMsgKey("IWNR1537E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[] { sessionName,sequenceName });
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }
                    		
            // The state manager may return null here. That is handled as an error below, the same
            // as an exception.
            seqInfo = session.getSequenceInfo(sequenceName);

            
        } catch (Exception e) {
            Log.exception(this,"getSequenceInfo: unexpected error", e); //$NON-NLS-1$
            isError = true;
        }
        // Every path that reaches this point ends with either IWNR1533E or IWNR1530I, whatever key
        // getSequenceInfo set. The early returns above bypass this step and keep their own keys.
        if (isError || seqInfo == null) {

            // fill in the results
            seqInfo = new SequenceInfo(sequenceName,sessionName);
            seqInfo.setMsgKey("IWNR1533E"); //$NON-NLS-1$
            seqInfo.setInserts(new String[] { sessionName,sequenceName });         
        }
        else {
            seqInfo.setMsgKey("IWNR1530I"); //$NON-NLS-1$
            seqInfo.setInserts(new String[] { sessionName,sequenceName });        
        }
        Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
        Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$

        return seqInfo;
    }

    /**
     * There are no checks here. The caller must pass a session name that resolves to a state
     * manager, and a non-null sequence.
     */
    protected SequenceInfo getSessionSequenceInfo(String sessionName,
            Sequence sequence) {
        StateMgr session = getSessionStateMgr(sessionName);
        return session.getSequenceInfo(sequence.getName());

    }



    public SequenceSpecificsResult getSequenceSpecifics(String sessionName, String sequenceName)
    {
        Log.entry("SessionMgr", "getSequenceSpecifics", sessionName + " " + sequenceName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (sequenceName != null)
        {
            sequenceName = sequenceName.trim();
        }
        
        boolean isError = false;
        SequenceSpecificsResult seqInfo = new SequenceSpecificsResult(sequenceName, sessionName);
        seqInfo.setMsgKey("IWNR1580I");
        seqInfo.setInserts(new String[] { sessionName, sequenceName });

        try
        {
            if (sessionName == null || sessionName.equals(""))
            {
                seqInfo.setMsgKey("IWNR1581E");
                seqInfo.setInserts(new String[] {});

                Log.message(this, "getSequenceSpecifics", seqInfo);
                Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                return seqInfo;
            }
            else
            {

                Log.trace(this, "getSequenceSpecifics", "Before getting session");

                boolean hasPermission = true;
                StateMgr session = null;

                if (!canCurrentUserViewSession(sessionName))
                {
                    hasPermission = false;
                }
                if (hasPermission)
                {
                    session = getSessionStateMgr(sessionName);
                }

                Log.trace(this, "getSequenceSpecifics", "After getting session");

                if (session == null)
                {
                    // session does not exist on this system or is not visible to the user
                    Log.trace(this, "getSequenceSpecifics", "session entered not found");
                    seqInfo.setMsgKey("IWNR1582E");
                    seqInfo.setInserts(new String[] { sessionName });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;

                }

                SessionLocal theSession = findSession(sessionName);
                CopyRules rules = theSession.getCopyRules();

                if (!sessionTypeHasPairs(rules))
                {
                    // session types without pairs have no sequence specifics
                    Log.trace(this, "getSequenceSpecifics",
                            "snapshot session type invalid");
                    seqInfo.setMsgKey("IWNR1599E");
                    seqInfo.setInserts(new String[] { sessionName, rules.getName() });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }

                Sequence seq = rules.getSequence(sequenceName);
                if (seq == null)
                {
                    Log.trace(this, "getSequenceSpecifics", "sequece entered not found");
                    seqInfo.setMsgKey("IWNR1583E");
                    seqInfo.setInserts(new String[] { sessionName, sequenceName });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                ArrayList<SequenceSpecifics> specArray = new ArrayList<SequenceSpecifics>(1);
                Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
                if (drivers.isEmpty())
                {
                    // sequence exists but is has no drivers...means no specifics whatsoever
                    Log.trace(this, "getSequenceSpecifics", "sequence exists but no drivers for that sequence...session is empty");
                    seqInfo.setMsgKey("IWNR1584W");
                    seqInfo.setInserts(new String[] { sessionName });
                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                for (DriverLocal driver : drivers)
                {
                    DriverControl dc = driver.getCgInfo();
                    SequenceSpecifics specs = dc.getSequenceSpecifics();
                    if (specs != null)
                        specArray.add(specs);
                }
                if (specArray.isEmpty())
                {
                    // sequence exists and has drivers but none of them have specifics...
                    Log.trace(this, "getSequenceSpecifics", "no specifics to return for this sequence");
                    seqInfo.setMsgKey("IWNR1585I");
                    seqInfo.setInserts(new String[] { sessionName });
                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                seqInfo.setSeqSpecifics(specArray.toArray(new SequenceSpecifics[specArray.size()]));

            }

        }
        catch (Exception e)
        {
            Log.exception(this, "getSequenceSpecifics: unexpected error", e);
            isError = true;
        }
        // if we got here with an error, return the results with the error message. 
        if (isError)
        {
            seqInfo.setMsgKey("IWNR1586E");
            seqInfo.setInserts(new String[] { sessionName, sequenceName });
        }

        Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
        return seqInfo;
    }//getSequenceSpecifics
    
    
    /**
     * Is used to get the session-level options. 
     * 
     * @param sessionName
     */
    public OptionsInfo getOptions(String sessionName)
    {
        String METHOD = "getOptions";
        Log.entry(this, METHOD);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }

        OptionsInfo optionsInfo = new OptionsInfo();
        optionsInfo.setMsgKey("IWNR1550I");
        optionsInfo.setInserts(new String[] {sessionName});
        try
        {
            Options[] options = null;
            if ((sessionName == null) || (sessionName.equals("")))
            {
                optionsInfo.setMsgKey("IWNR1552E");
                optionsInfo.setInserts(new String[] {});
                Log.exit(this, METHOD, optionsInfo);
                return optionsInfo;
            }
            Log.trace(this, METHOD, "Before getting session");

            boolean hasPermission = true;
            StateMgr session = null;
            
            if (!canCurrentUserViewSession(sessionName))
            {
                hasPermission = false;
            }
            if (hasPermission)
            {
                session = getSessionStateMgr(sessionName);
            }
            
            Log.trace(this, METHOD, "After getting session");
            if (session == null)
            {
                optionsInfo.setMsgKey("IWNR1556E");
                Log.exit(this, METHOD, "Session entered not found"+optionsInfo);
                return optionsInfo;
            }

            CopyRules rules = session.getCopyRules();
            if (rules != null)
            {                
                List<String> propEnabledOptions = rules.getListOfPropertyEnabledOptions();
                if (propEnabledOptions != null)
                {
                    Hashtable<String, Options> optionsHash = null;
                    
                    // a non-empty list restricts the options to the property-enabled ones
                    if (propEnabledOptions.size() > 0) 
                    {
                       optionsHash = CopyRulesHelper.getFilteredRuleOptions(rules.getOptions(),propEnabledOptions);                     
                    }
                    else {
                        optionsHash = rules.getOptions();
                    }
                    
                    Collection<Options> optionsCollection = optionsHash.values();
                    options = optionsCollection.toArray( new Options[] {});

                    optionsInfo.setOptions(options);
                }
                else
                {
                    Log.trace(this, METHOD, "propEnabledOptions is null");
                }
            }
            else
            {
                Log.trace(this, METHOD, "copy rules was null");
            }

        }
        catch (Exception fe)
        {
            Log.exception(this, "getOptions: internal error", fe);
            optionsInfo.setMsgKey("IWNR1554E");
            optionsInfo.setInserts(new String[] { sessionName });
            Log.exit(this, METHOD, optionsInfo);
            return optionsInfo;
        }

        Log.exit(this, METHOD, optionsInfo);
        return optionsInfo;
    }

    public final DeviceInfo getSessionSystems(String sessionName)
    {
        Log.entry(this, "getSessionSystems", sessionName);
        
        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1563I");
        deviceInfo.setInserts(new String[] { sessionName });
        deviceInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1564E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSystems", deviceInfo);
            Log.exit(this, "getSessionSystems", deviceInfo);
            return deviceInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                deviceInfo.setMsgKey("IWNR1565E");
                deviceInfo.setInserts(new String[] {});
                Log.message(this, "getSessionSystems", deviceInfo);
                Log.exit(this, "getSessionSystems", deviceInfo);
                return deviceInfo;            
            }

            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSessionSystems(sessionName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionSystems: internal error", ex);
            deviceInfo.setMsgKey("IWNR1566E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSystems", deviceInfo);
            Log.exit(this, "getSessionSystems", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSessionSystems", deviceInfo);
        Log.exit(this, "getSessionSystems", deviceInfo);
        return deviceInfo;
    }
    
    public final SystemRoleInfo getSessionSystemsAndRoles(String sessionName)
    {
        String methodName = "getSessionSystemsAndRoles";
        Log.entry(this, methodName, sessionName);
        
        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        
        SystemRoleInfo info = new SystemRoleInfo();
        info.setMsgKey("IWNR1563I");
        info.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            info.setMsgKey("IWNR1564E");
            Log.message(this, methodName, info);
            Log.exit(this, methodName, info);
            return info;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                info.setMsgKey("IWNR1565E");
                Log.message(this, methodName, info);
                Log.exit(this, methodName, info);
                return info;            
            }

            String[] roles = session.getCopyRules().getRoles();
            
            ArrayList<SystemRole> sysRoles = SessionDBCmdHandler.findSessionSystemsAndRoles(sessionName);
            
            info.setSystemRoles(sysRoles, roles);
            
        }
        catch (Exception ex)
        {
            Log.exception(this, methodName+": internal error", ex);
            info.setMsgKey("IWNR1566E");
            Log.message(this, methodName, info);
            Log.exit(this, methodName, info);
            return info;
        }
        Log.message(this, methodName, info);
        Log.exit(this, methodName, info);
        return info;        
    }

    public final DeviceInfo getSystemSessions(String systemName)
    {
        String methodName = "getSystemSessions";
        Log.entry(this, methodName, systemName);

        if (systemName != null)
        {
            systemName = systemName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1588I");
        deviceInfo.setInserts(new String[] { systemName });
        deviceInfo.setBaseDate(new Date());

        if (systemName == null || systemName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1589E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSystemSessions", deviceInfo);
            Log.exit(this, "getSystemSessions", deviceInfo);
            return deviceInfo;
        }

        try
        {
            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSystemSessions(systemName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSystemSessions: internal error", ex);
            deviceInfo.setMsgKey("IWNR1591E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSystemSessions", deviceInfo);
            Log.exit(this, "getSystemSessions", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSystemSessions", deviceInfo);
        Log.exit(this, "getSystemSessions", deviceInfo);
        return deviceInfo;

    }

    public final DeviceInfo getSessionSubSystems(String sessionName, String deviceName)
    {
        Log.entry(this, "getSessionSubSystems", "session=" + sessionName + ",device="
                + deviceName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (deviceName != null)
        {
            deviceName = deviceName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1567I");
        deviceInfo.setInserts(new String[] { sessionName });
        deviceInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1569E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }
        if (deviceName == null || deviceName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1569E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                deviceInfo.setMsgKey("IWNR1569E");
                deviceInfo.setInserts(new String[] {});
                Log.message(this, "getSessionSubSystems", deviceInfo);
                Log.exit(this, "getSessionSubSystems", deviceInfo);
                return deviceInfo;
            }

            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSessionSubSystems(sessionName,
                    deviceName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionSubSystems: internal error", ex);
            deviceInfo.setMsgKey("IWNR1570E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSessionSubSystems", deviceInfo);
        Log.exit(this, "getSessionSubSystems", deviceInfo);
        return deviceInfo;
    }

    public final CopysetInfo getSessionCopysetsByDevice(String sessionName, String deviceName,
            String subSystemName)
    {
        Log.entry(this, "getSessionCopysetsByDevice", "session=" + sessionName + ",device="
                + deviceName + ",subSystemName=" + subSystemName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (deviceName != null)
        {
            deviceName = deviceName.trim();
        }
        if (subSystemName != null)
        {
            subSystemName = subSystemName.trim();
        }
        CopysetInfo copySetInfo = new CopysetInfo();
        copySetInfo.setMsgKey("IWNR1571I");
        copySetInfo.setInserts(new String[] { sessionName });
        copySetInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            copySetInfo.setMsgKey("IWNR1572E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }

        if (deviceName == null || deviceName.equals(""))
        {
            copySetInfo.setMsgKey("IWNR1597E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                copySetInfo.setMsgKey("IWNR1573E");
                copySetInfo.setInserts(new String[] {});
                Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
                Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
                return copySetInfo;
            }

            copySetInfo.setCopysets(SessionDBCmdHandler.findSessionCopysetsByDevice(sessionName,
                    deviceName, subSystemName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionCopysetsByDevice: internal error", ex);
            copySetInfo.setMsgKey("IWNR1574E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }
        Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
        Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
        return copySetInfo;
    }

    public final RMCmdResult getLastCommandResults(String sessionName, int[] resultTypes)
    {
        Log.entry(this, "getLastCommandResults", "session=" + sessionName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }

        RMCmdResult cmdResult = new RMCmdResult();
        cmdResult.setSession(sessionName);
        cmdResult.setMsgKey("IWNR1575I");
        cmdResult.setInserts(new String[] { sessionName } );
        cmdResult.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            cmdResult.setMsgKey("IWNR1576E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }
        if (resultTypes == null)
        {
            cmdResult.setMsgKey("IWNR1576E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }

        try
        {
            StateMgr session = getSessionStateMgr(sessionName);
            if (session == null)
            {
                cmdResult.setMsgKey("IWNR1577E");
                cmdResult.setInserts(new String[] {});
                Log.message(this, "getLastCommandResults", cmdResult);
                Log.exit(this, "getLastCommandResults", cmdResult);
                return cmdResult;
            }

            int numValid = 0;

            // only result types 0, 1 and 2 are recognised
            for (int i = 0; i < resultTypes.length; i++)
            {
                int val = resultTypes[i];
                if ((val == CmdResult.ERROR) || (val == CmdResult.INFO)
                        || (val == CmdResult.WARNING))
                {
                    numValid++;
                }
            }
            if (numValid > 0) cmdResult.setResults(SessionDBCmdHandler.findLastCommandResults(
                    sessionName, resultTypes));

        }
        catch (Exception ex)
        {
            Log.exception(this, "getLastCommandResults: internal error", ex);
            cmdResult.setMsgKey("IWNR1578E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }
        Log.message(this, "getLastCommandResults", cmdResult);
        Log.exit(this, "getLastCommandResults", cmdResult);
        return cmdResult;
    }

    public VolumeSessionMapping getSessionsByVolume(String[] volumeIDs) throws CSMException
    {
        Log.entry(this, "getSessionsByVolume");
        Map<String,ArrayList<String>> mapping = SessionDBCmdHandler.findSessionsForPointIDs(volumeIDs);
        VolumeSessionMapping vsm = new VolumeSessionMapping("IWNR1579I", new String[] {  }, new Date(), mapping);
        Log.exit(this, "getSessionsByVolume", vsm);
        return vsm;
    }


    public SessionVolumeMapResult getSessionInfoByVolume(String volumeID) throws CSMException
    {
        return getSessionInfoByVolume(volumeID, null);
    }


    public SessionVolumeMapResult getSessionInfoByVolume(String volumeName, ArrayList<String> copyTypes) throws CSMException {
        String methodName = "getSessionInfoByVolume";
        Log.entry("SessionMgr", methodName, "Volume ID: " + volumeName + ", copy types: " + copyTypes);
        // The name is trimmed before the empty check, so a whitespace-only name also gets
        // IWNR1593E.
        if (volumeName != null) volumeName = volumeName.trim();
        SessionVolumeMapResult result = new SessionVolumeMapResult(volumeName);
        result.setMsgKey("IWNR1592I");
        result.setBaseDate(new Date());

        if (volumeName == null || volumeName.equals("")) {
            result.setMsgKey("IWNR1593E");  // failed - null or empty volume name passed in
            Log.message(this, methodName, result);
            Log.exit(this, methodName, result);
            return result;
        }

        // An SVC internal name is replaced by the element ID of the matching element, and the
        // database lookup below uses that ID. No swap is made when no element is found or when the
        // two differ only in case.
        if (SVCUtils.isSVCEntity(volumeName)) {
            SVCElementHelper helper = new SVCElementHelper(ECMgr.getInstance());
            Element e = helper.getElementByInternalName(volumeName);
            if (e != null && !volumeName.equalsIgnoreCase(e.getElementID())) {
                Log.debug(this, methodName, "using " + e.getElementID() + " as the volume name instead of the internal name");
                volumeName = e.getElementID();
            }
        }

        try {
            ArrayList<SessionVolumeSequenceInfo> sessions = SessionDBCmdHandler.findSessionsAndSequencesByVolume(volumeName);
            // No matching sessions is not an error. The result keeps IWNR1592I and carries no
            // session volume map.
            if (sessions == null || sessions.size() == 0) {
                Log.message(this, methodName, result);
                Log.exit(this, methodName, result);
                return result;
            }

            ArrayList<SessionVolumeMap> sessionVolumeMap = new ArrayList<SessionVolumeMap>();
            for (SessionVolumeSequenceInfo svsi : sessions) {
                SessionVolumeMap map = new SessionVolumeMap();
                String sessionName = svsi.getSessionName();
                SessionInfo session = getSessionInfo(sessionName);
                CopyRules cr = session.getCopyRules();
                String sessionType = cr.getName();

                // A null copyTypes list means no filtering. An empty list skips every session.
                if (copyTypes != null) {
                    if (!copyTypes.contains(sessionType)) {
                        Log.trace(this, methodName, sessionType + " not found in copytypes.");
                        continue;
                    }
                }

                map.setSession(session);
                String sequenceName = svsi.getSequenceName();
                boolean isSource = svsi.isVolSource();
                int direction = svsi.getDirection();
                String role = getRoleForSequence(sequenceName, cr, isSource, direction);
                map.setRoleName(role);
                map.setVolIsSource(svsi.isVolSource());
                map.setCopysetID(svsi.getCopysetID());
                sessionVolumeMap.add(map);
            }

            result.setSessionVolumeMap(sessionVolumeMap);

        }
        catch (Exception ex) {
            Log.exception(this, methodName + ": internal error", ex);
            result.setMsgKey("IWNR1594E");
            Log.message(this, methodName, result);
            Log.exit(this, methodName, result);
            return result;
        }

        Log.message(this, methodName, result);
        Log.exit(this, methodName, result);
        return result;
    }

    /**
     * The role is taken from the sequence name "A-B", with the copy rules deciding which side is
     * the source. For example, for "H1-H2" with rule source H2 and target H1, a source volume gets
     * H2. The method returns null for a null sequence or one with fewer than two parts. Parts
     * after the second are ignored.
     */
    private String getRoleForSequence(String sequence, CopyRules cr, boolean isSource, int direction) {
        String methodName = "getRoleForSequence";
        String role = null;
        if (sequence == null) {
            Log.error(this, methodName, "Sequence is null.");
            return role;
        }
        String[] roles = sequence.split("-");
        if (roles.length < 2) {
            Log.error(this, methodName, "Insufficient roles found.");
            return role;
        }
        Sequence crSequence = cr.getSequence(sequence);
        // If the copy rules have no such sequence, the order in the name is used: first part as
        // source, second as target.
        if (crSequence == null) {
            Log.info(this, methodName, "Copy Rules Sequence is null.");
            role = (isSource) ? roles[0] : roles[1];
        }
        else {
            if (crSequence.getSourceRole().equals(roles[0]) && crSequence.getTargetRole().equals(roles[1])) {
                role = (isSource) ? roles[0] : roles[1];
            }
            else if (crSequence.getSourceRole().equals(roles[1]) && crSequence.getTargetRole().equals(roles[0])) {
                role = (isSource) ? roles[1] : roles[0];
            }
            else {
                Log.error(this, methodName, "Roles not equal --- defaulting to source as col 1 & target as col 2.");
                role = (isSource) ? roles[0] : roles[1];
            }
        }

        Log.exit(this, methodName, "role = " + role);
        return role;
    }

    public RMCmdResult makeLogPackage() throws CSMException {
        CSMAccessController.checkPermission(new DiagnosticPermission());
        return makeLogPackageNoPermissionCheck();
    }

    /**
     * This method performs no permission check itself; makeLogPackage checks DiagnosticPermission
     * before calling it.
     */
    public RMCmdResult makeLogPackageNoPermissionCheck() {
        // The generic failure result stays unless the runner completes and supplies its own.
        RMCmdResult result = new RMCmdResult("IWNR1199E", new String[0]);

        try {
            DiagnosticsRunner diagnosticsRunner = new DiagnosticsRunner();
            diagnosticsRunner.run();
            result = diagnosticsRunner.getResult();            
        } catch (Throwable t) {
            // Any failure leaves the generic failure result in place
            Log.exception(this, "exception", t);
        }

        return result;
    }

    public List<String> getLogPackages(String fileName) throws CSMException {
        DiagnosticsPackager diagnosticsPackager = DiagnosticsPackager.getInstance();
        return diagnosticsPackager.getJarFiles(fileName);
    }

    public RMCmdResult setHeartbeat(boolean value) {
        RMCmdResult result = setHeartbeatInternal(value);
        Log.message(this, "setHeartbeat", result);
        return result;
    }

    private RMCmdResult setHeartbeatInternal(boolean value) {
        // The permission is checked before the heartbeat property is stored or any driver is
        // changed.
        CSMAccessController.checkPermission(AdministratorPermission.permission);
        RMCmdResult result = null;
        ArrayList<CmdResult> specResults = new ArrayList<CmdResult>();
        boolean isError = false;
        if (value) {
            result = new RMCmdResult("IWNR1204I", new String[0]);
        } else {
            result = new RMCmdResult("IWNR1205I", new String[0]);
        }   

        SessionDBCmdHandler dbh = null;
        try {
            dbh = new SessionDBCmdHandler();
            // The setting is stored before drivers are told. If storing fails, no driver is
            // changed and IWNR1206E is returned.
            dbh.updatePropertySetting("heartbeat", value ? "on" : "off", true);
        } catch (CSMDBException e1) {
            Log.exception(this, "setHeartbeat: exception modifying heartbeat", e1);
            return new RMCmdResult("IWNR1206E", new String[0]);
        } catch (Exception e3) {
            Log.exception(this, "setHeartbeat: exception modifying heartbeat", e3);
            return new RMCmdResult("IWNR1206E", new String[0]);
        } finally {
            if (dbh != null) {
                try {
                    dbh.close();
                } catch (CSMDBException e2) {
                    Log.exception(this, "setHeartbeat: exception closing connection", e2);
                }
            }
        }
        Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
        for (DriverLocal driver : drivers) {
            DriverControl control = driver.getCgInfo();
            CmdResult dcResult = control.setHeartbeat(value);
            // A result type above zero counts as a failure. The remaining drivers are still
            // updated, and all failures are returned under IWNR1207E.
            if (dcResult != null && dcResult.getResultType() > CmdResult.INFO) {
                isError = true;
                specResults.add(dcResult);
            }
        }
        if (isError) {
            result.setMsgKey("IWNR1207E");
            result.setResults(specResults.toArray(new CmdResult[specResults.size()]));
        }
        return result;
    }

    public LogEventBundle getLogEventBundle(long eventNumber) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getLogEventWithChildren(eventNumber);
    }

    public LogEventBundle getRecentTopLevelLogEvents(int count) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentParentEvents(count);
    }

    public LogEventBundle getRecentSessionLogEvents(String sessionName, int count) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentSessionEvents(sessionName, count);
    }

    public RMCmdResult recordLogMessage(CmdResult cmdResult) {
        Log.trace(this, "recordLogMessage", "Going to Log a message from an external source.");
        logMessage(this, "recordLogMessage", cmdResult);
        return new RMCmdResult("IWNH1000I", null);
    }

    public GetHeartbeatResult getHeartbeat() {
        String value = SessionDBCmdHandler.findPropertySetting("heartbeat");
        // A missing property gives IWNR1209E, and any stored value other than "on" reads as off.
        if (value == null) {
            return new GetHeartbeatResult("IWNR1209E", new String[0], false);
        } else if (value.equals("on")) {
            return new GetHeartbeatResult("IWNR1208I", new String[0], true);
        } else {
            return new GetHeartbeatResult("IWNR1208I", new String[0], false);
        }
    }

    public void initializeDrivers() {
        Repository.driver.initialize();
        Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
        for (DriverLocal dl : drivers) {
            DriverControl dc = dl.getCgInfo();
            dc.startup();
        }
    }

    /**
     * The monitor is created once and rescheduled on later startups. Shutdown sets it to null, so
     * a startup after shutdown builds a new one.
     */
    private void startXIVGMRPOMonitor() {
        if (null == xivGMRpoMonitor) {
            xivGMRpoMonitor = new XIVGMRPOMonitor();
        }
        xivGMRpoMonitor.schedule();
    }

    private void startXIVRemoteCopyMonitor() {
        if (null == xivRemoteCopyMonitor) {
            xivRemoteCopyMonitor = new XIVRemoteCopyMonitor();
        }
        xivRemoteCopyMonitor.schedule();
    }
    
    private void startESSSGCBackupMonitor() {
        if (null == essSGCBackupStateMonitor) {
            essSGCBackupStateMonitor = new ESSSGCBackupStateMonitor();
        }
        essSGCBackupStateMonitor.schedule();
    }

    @Override
    public void startup() {

        Log.keyEntry(this, "startup", "starting up SessionMgr", null);

        isSessionMgrRunning = true;

        initRunSplitterThreadPool();

        pollingMgr = new PollingManager();

        initializeDrivers();

        restartSessionMgr();

        startXIVGMRPOMonitor();
        
        startXIVRemoteCopyMonitor();
        
        startESSSGCBackupMonitor();
        
        // The instance is not kept; only its construction is needed here.
        new CheckFailedFCPolling();
       
    }

    @Override
    public void shutdown() {
        shutdown(true);
    }

    /**
     * With shutdownPairRepository set to false, Repository.pair is left running. The no-argument
     * shutdown passes true.
     */
    public void shutdown(boolean shutdownPairRepository) {
        Log.keyEntry(this, "shutdown", "shutting down SessionMgr", null);

        // Sessions get the chance to finish running commands before the run-splitter pool is shut
        // down. The waiters run on that pool, so this call must stay ahead of
        // shutdownRunSplitterThreadPool.
        allowCommandsToExit();
        shutdownRunSplitterThreadPool();

        if (xivGMRpoMonitor != null) {
            xivGMRpoMonitor.cancel();
            xivGMRpoMonitor = null;
        }
        
        if (xivRemoteCopyMonitor != null) {
            xivRemoteCopyMonitor.cancel();
            xivRemoteCopyMonitor = null;
        }
        
        if (essSGCBackupStateMonitor != null) {
            essSGCBackupStateMonitor.cancel();
            essSGCBackupStateMonitor = null;
        }
        
        // The flag is read before it is cleared, so drivers are shut down only when startup had
        // set it. A second shutdown call therefore leaves the drivers alone.
        boolean wasSessionMgrRunning = isSessionMgrRunning;
        isSessionMgrRunning = false;

        if (pollingMgr != null) {
            pollingMgr.shutdown();
        }

        if (wasSessionMgrRunning) {
            Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
            for (DriverLocal driver : drivers) {
                DriverControl control = driver.getCgInfo();
                control.shutdown();
            }
        }

        if (shutdownPairRepository) {
            Repository.pair.shutdown();
        }

        // sessionMap is static, so it outlives this instance. It is cleared last because
        // allowCommandsToExit reads its values first.
        sessionMap.clear();
    }

    /** Waits, up to MAX_SHUTDOWN_WAIT_TIME for each session, for the running commands of all sessions to finish.
     */
    private void allowCommandsToExit() {
        final String METHOD = "allowCommandsToExit";
        Log.entry(this, METHOD);

        Collection<StateMgr> stateMgrs = sessionMap.values();
        Collection<CommandWaiter> tasks = new ArrayList<CommandWaiter>();
        for (StateMgr m : stateMgrs) {
            CommandWaiter waiter = new CommandWaiter(m);
            tasks.add(waiter);
        }

        // invokeAll blocks until every waiter has returned, and each waiter waits up to
        // MAX_SHUTDOWN_WAIT_TIME for its session. If interrupted, the exception is logged and
        // shutdown goes on without waiting further.
        if (!tasks.isEmpty()) {
            try {
                if (runSplitterExecutorService != null)
                    getRunSplitterExecutorService().invokeAll(tasks);
            }
            catch (InterruptedException e) {
                Log.exception(this, METHOD, e);               
            }
        }
        
        Log.exit(this, METHOD);
    }

    /**
     * Wraps one session's wait so that all sessions can be waited on together through invokeAll.
     */
    private static class CommandWaiter implements Callable<Void> {
        private final StateMgr sm;

        public CommandWaiter(StateMgr sm) {
            this.sm = sm;
        }

        @Override
        public Void call() throws Exception {
            sm.waitForRunningCommands(SessionMgr.MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS);
            return null;
        }
    }

    /** Indicates whether this SessionMgr instance is Running or not
     * @return true if Running, false if not.
     */
    public boolean isSessionMgrRunning() {
        return isSessionMgrRunning;
    }

    public StateMgr getSessionStateMgr(String sessionName) {
        return sessionMap.get(sessionName);
    }

    /**
     * Returns a snapshot array, which is empty when no sessions are loaded.
     */
    public CurrentSessionInfo[] getBaseInfoForAllSessions() {
        Log.entry(this, "getAllSessionOptions");

        ArrayList<CurrentSessionInfo> sessionOptions = new ArrayList<CurrentSessionInfo>();
        for (StateMgr sm : sessionMap.values()) {
            sessionOptions.add(new CurrentSessionInfo(sm.getSessionName(), sm.getCopyRules(), sm.getState()));
        }

        Log.exit(this, "getAllSessionOptions");
        return sessionOptions.toArray(new CurrentSessionInfo[0]);
    }

    /**
     * Returns null when no state manager exists for the name.
     */
    public CurrentSessionInfo getBaseInfoForSession(String sessionName) {
        Log.entry(this, "getBaseInfoForSession");
        ArrayList<CurrentSessionInfo> sessionOptions = new ArrayList<CurrentSessionInfo>();
        StateMgr sm = getSessionStateMgr(sessionName);
        if (sm != null)
            return new CurrentSessionInfo(sm.getSessionName(), sm.getCopyRules(), sm.getState());

        Log.exit(this, "getBaseInfoForSession");
        return null;
    }

    /** Allows access to the PollingManager for this SessionMgr instance.
     * @return the PollingManager for this SessionMgr
     */
    public PollingManager getPollingMgr() {
        return pollingMgr;
    }

    public void addSessionOverviewListener(SessionOverviewListener listener) throws CSMException {
    }

    public void addSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
    }

    public void removeSessionOverviewListener(SessionOverviewListener listener) {
    }

    public void removeSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
    }

    public void addLogEventListener(LogEventListener listener) throws CSMException {
    }

    public void removeLogEventListener(LogEventListener listener) throws CSMException {
    }

    public void addSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    }

    public void removeSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    }

    /**
     * The check and the put share one lock, so two actions with the same name cannot both be
     * added. Returns false for a null action or a name already present; the first action keeps its
     * entry.
     */
    public boolean addRunningAction(ThreadAction action){
        if(action==null)
            return false;
        Log.entry("SessionMgr", "addRunningAction", "entering addRunningAction for actionname " + action.getActionName());

        boolean actionAdded=false;
        synchronized(runningThreadActionList){
            if(runningThreadActionList.containsKey(action.getActionName())){
                Log.exit("SessionMgr", "addRunningAction", "exiting addRunningAction for action " + action.getActionName() + " actionAdded=" + actionAdded);
                return actionAdded;
            }else{
                actionAdded=true;
                runningThreadActionList.put(action.getActionName(), action);
                Log.exit("SessionMgrateMgr", "addRunningAction", "exiting addRunningAction for action " + action.getActionName() + " actionAdded=" + actionAdded);
                return actionAdded;
            }
        }
    }

    /**
     * Removing a name that is not present does nothing.
     */
    public void removeRunningAction(String actionName){
        Log.entry("SessionMgr", "removeRunningAction", "entering removeRunningAction for actionname " + actionName);
        synchronized(runningThreadActionList){
            runningThreadActionList.remove(actionName);
        }
        Log.exit("SessionMgr", "removeRunningAction");
    }

    public ThreadAction getRunningAction(String actionName){
        Log.entry("SessionMgr", "getRunningAction", "entering getRunningAction for actionname " + actionName);
        synchronized(runningThreadActionList){
            ThreadAction action = runningThreadActionList.get(actionName);
            return action;
        }
    }


    private Set<String> requeryStatesInProgress = new HashSet<String>();

    private static final int DEFAULT_MAX_CONCURRENT_REQUERY_STATES = 5;
    /**
     * Falls back to 5 when the setting is absent.
     */
    private static final int MAX_CONCURRENT_REQUERY_STATES = CSMConfiguration.get("csm.server.refresh_states_max_concurrent", DEFAULT_MAX_CONCURRENT_REQUERY_STATES);


	
	/**
	 * Holds the session and the parsed date bounds. A null date leaves that side of the range
	 * open.
	 */
	private class ExportHistoryArguments

{

		private SessionLocal 
session = null;

		private Date startDate = 
null;

		private Date endDate = 
null;

		public
 SessionLocal getSession()

{

			return session;

		}

		public
 void setSession(SessionLocal session)

{

			this.session = session;

		}

		public
 Date getStartDate()

{

			return startDate;

		}

		public
 void setStartDate(Date startDate)

{

			this.startDate = startDate;

		}

		public
 Date getEndDate()

{

			return endDate;

		}

		public
 void setEndDate(Date endDate)

{

			this.endDate = endDate;

		}

	}
	
	/**
	 * This method refreshes the state checks for all drivers associated with the
	 * input session. 
	 * @return RMCmdResult with status of refresh
	 */
	public RMCmdResult requeryStates(String sessionName) throws CSMException {
		Log.entry("requeryStates", sessionName);
		
		boolean exceptionsFound = false;
		// Holds the sequence names already handed to the HyperSwap check in this call, so a
		// sequence with several drivers is checked only once.
		ArrayList<String> hsibSwapChecked = new ArrayList<String>();
		// get interval from the CSM properties
		try {
			// The interval is re-read on every call, so a changed property takes effect without a
			// restart. The millisecond value is recomputed only when the minute value differs. A
			// missing property keeps the current value.
			String minIntervalStr = getPropertyValue("csm.server.refresh_states_min_interval");
			if (minIntervalStr != null) {
				// A non-numeric value throws here and is caught below, which leaves the previous
				// interval in place.
				int minInterval = Integer.parseInt(minIntervalStr);
				if (minInterval != sessionStateCheckMinIntervalMin) {
					//changed so update variables
					sessionStateCheckMinIntervalMin = minInterval;
					sessionStateCheckMinIntervalMillis = sessionStateCheckMinIntervalMin * 60l * 1000l;
					Log.trace(this, "requeryStates", "Min interval changed to " + sessionStateCheckMinIntervalMin);
				}
			}
		} catch (Exception e) {
			//something went wrong and we can't get the value, so log and move on using defaults
			Log.exception(this, "exception - error retrieving minimum requery states interval", e);
		}
		
		// check last time we ran this command for the input session. To throttle, only allow the command to run every X minutes
		Date cmdDate = new Date();
		Date prevCmdDate = sessionStateCheckList.get(sessionName);
		if (prevCmdDate != null) {
			// Throttle: a session may be requeried only once per interval, counted from when the
			// previous requery finished. With the default of 15 minutes the window is 15 * 60 *
			// 1000 = 900000 ms, so a call 899999 ms after the last one is refused.
			if (cmdDate.getTime() - prevCmdDate.getTime() < sessionStateCheckMinIntervalMillis) {
				logExit(this, "requeryStates", "Too soon (< " + sessionStateCheckMinIntervalMin + " min) to run command again for session " + sessionName + "curr: " + cmdDate.getTime() + " prev: " + prevCmdDate.getTime());
				// return some information to the user that his request was not processed at this time
				RMCmdResult res = new RMCmdResult("IWNR1304E", new String[]{sessionName, Integer.toString(sessionStateCheckMinIntervalMin)});
				res.setSession(sessionName);
				logMessage(this, "requeryStates", res);
				return res;
			}
		}
		// check if a requery is already in progress for this session
		synchronized (requeryStatesInProgress) {
			// The contains check and the add happen under one lock, so two callers cannot both
			// start a requery for the same session.
			if (requeryStatesInProgress.contains(sessionName) ||
				tooManyRequeryStatesInProgress()) {
				Log.exit(this, "requeryStates", "Requery states for session " + sessionName + " is already in progress");
				// return some information to the user that his request was not processed at this time
				RMCmdResult res = new RMCmdResult("IWNR1304E", new String[]{sessionName, Integer.toString(sessionStateCheckMinIntervalMin)});
				res.setSession(sessionName);
				Log.message(this, "requeryStates", res);
				return res;
			}
			// This entry must be removed in the finally below. A leaked entry would block every
			// later requery of this session.
			requeryStatesInProgress.add(sessionName);
		}
		try {
			// get the state mgr to restrict operations to the input session
			StateMgr stmgr = getSessionStateMgr(sessionName);
			boolean updateSeqState = false;
			Collection<DriverLocal> drivers = findDriverLocalsBySession(sessionName);
			// With no drivers nothing is checked and no time is recorded, yet the result still
			// reports success (IWNR1306I).
			if(!drivers.isEmpty()){
				// perform a state check for each driver of the session
				for(DriverLocal driver : drivers) {
					// Each driver gets its own try, so one failure only sets exceptionsFound and
					// the remaining drivers are still checked.
					try {
						DriverControl dc = driver.getCgInfo();
						String driverSeqName = driver.getSequenceName();
						Sequence driverSeq = stmgr.getCopyRules().getSequence(driverSeqName);
						IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, getSessionStateMgr(sessionName), driverSeqName);
						// HyperSwap-managed sequences connected to z/OS are checked once per sequence by the HyperSwap manager
						if (ZOSUtility.isConnectedTozOS(zConn) && (dc instanceof ESSHSIBDriver || 
							(driverSeq.isHyperswapable() && 
							(ZOSHyperswapManager.getInstance().isManageableByHyperswap(stmgr.getSessionInfo(), driverSeq.getName()))))) {
							if (!hsibSwapChecked.contains(driverSeqName)) {
								Log.trace(this, "requeryStates", "running HyperswapStateChecks");
								hsibSwapChecked.add(driverSeqName);	
								 ZOSHyperswapManager hyperswapManager = ZOSHyperswapManager.getInstance();
								 hyperswapManager.runHSIBStateCheck(sessionName, false, driverSeqName);
							}
						} else {
							// all other sessions will get driver requerystate 
							Log.trace(this, "requeryStates", "calling stateCheck for driver " + driver.getDriverName());
							dc.stateCheck();
						}
						
					} catch (Exception e) {
						Log.exception(this, "exception doing stateCheck for driver", e);
						exceptionsFound = true;
					}	
				}
				// This is the only null test for stmgr. A null StateMgr has already made each
				// driver's getCopyRules call fail in the loop above, and those failures are caught
				// per driver.
				if (stmgr != null) {
					stmgr.updateStateMgrInformation(true, updateSeqState);
				} else {
					exceptionsFound = true;
				}
				// run the Open HyperSwap state check for the session
				OpenswapHelper osHelper = OpenswapHelper.getInstance();
				osHelper.runStateCheck(stmgr);
				// update list of session state check time
				sessionStateCheckList.put(sessionName, new Date());
			}
			
		} catch (Exception e) {
			// An exception escaping to here skips recording the check time, so this session is not
			// throttled and can be retried at once.
			Log.exception(this, "exception doing stateCheck", e);
			exceptionsFound = true;
		} finally {
			synchronized (requeryStatesInProgress) {
				requeryStatesInProgress.remove(sessionName);
			}
		}
		
		RMCmdResult res;
		if (exceptionsFound) {
			// exceptionsFound error
			res = new RMCmdResult("IWNR1305E", new String[]{sessionName});
			res.setSession(sessionName);
		} 
		else {
			// success
			res = new RMCmdResult("IWNR1306I", new String[]{sessionName});
			res.setSession(sessionName);
		} 
		logMessage(this, "requeryStates", res);
		logExit("requeryStates", "Exceptions: " + exceptionsFound);
		return res;		
	}
	
	/**
	 * Determine if there are too many requeryStates() in progress at once.
	 * @return true if there are too many.
	 */
	private boolean tooManyRequeryStatesInProgress ()

{

		// This is also called from requeryStates while requeryStatesInProgress is already held
		// there. Java monitors are re-entrant, so this does not deadlock.
		synchronized (requeryStatesInProgress) {

			// The comparison is strict. With a limit of 5, a new requery is still admitted while 5
			// are running and is refused only once 6 are in progress.
			return (requeryStatesInProgress.size() > MAX_CONCURRENT_REQUERY_STATES);

		}

	}

	
	/**
	 * Check if there is a session currently being restarted
	 */
	public boolean isSessionRestarting() {
		return isSessionRestarting;
	}
	
	@Override
	public LicenseResult queryLicense() throws CSMException {
		return LicenseChecker.checkTryAndBuyStatus();
	}
	
	@Override
	public LicenseResult updateLicense(String licenseKey) throws CSMException {
		return LicenseChecker.updateLicenseKey(licenseKey);
	}

	@Override
	public LicenseCheckResult checkLicenseKey(String licenseKey) throws CSMException {
		return LicenseChecker.checkLicenseKey(licenseKey);
	}

	@Override
	public LicenseResult updateLicenseFile(byte[] licenseData) throws CSMException {
		return LicenseChecker.updateLicenseFile(licenseData);
	}	
	
	@Override
	public RMCmdResult exportLicenseFiles() throws CSMException {
		// check for admin role
		CSMAccessController.checkPermission(AdministratorPermission.permission);
		// Reached only if the administrator permission check above did not throw, so no license
		// data is read for other callers.
		RMCmdResult result = LicenseChecker.exportLicenseFiles();
		Log.message(this, "exportLicenseFiles()", result);
		return (result);
	}	
	
	@Override
	public CmdResult exportLicenseKey() throws CSMException {				
		// check for admin role
		CSMAccessController.checkPermission(AdministratorPermission.permission);		
		CmdResult result = LicenseChecker.exportLicenseKey();
		return (result);
	}
	
	/**
	 * This iterates the concurrent map without locking. Sessions added or removed meanwhile may or
	 * may not be visited.
	 */
	public static void throwSessionOverviewForAllSessions() {

		for (StateMgr sm : sessionMap.values()) {
			sm.throwSessionOverviewEvent();
		}	
	}	
	
	/**
	 * Backup CSM DB.
	 */
	public RMCmdResult backupDatabase() throws CSMException

{

		Log.entry("SessionMgr", "backupDatabase");

		RMCmdResult result = 

			BackupManager.getBackupManager().backupDB();

		logMessage(this, "backupDatabase", result);

		Log.exit("SessionMgr", "backupDatabase");

		return result;

	}


	/**
	 * Retrieve list of available database backups.
	 */
	public FileListResult getDatabaseBackups() throws CSMException

{

		final String METHOD = "getDatabaseBackups";

		return

				BackupManager.getBackupManager().getBackupList(false);			

	}
	
	@Override
	public ExportHistoryCmdResult getRPOHistory(String sessionName,
			String sequenceName, String startTime, String endTime)

{

		final String METHOD = "getRPOHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		ExportHistoryCmdResult cmdResult = new ExportHistoryCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			// On any invalid argument the BadArgumentException is caught below, and its error is
			// returned in place of the history.
			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

			SessionLocal sess = args.getSession();

			Date startDate = args.getStartDate();

			Date endDate = args.getEndDate();

			AbstractReportingDB db;

			// ESS, DS6000 and DS8000 sessions keep their history in ReportingDB. All other
			// hardware uses SVCGMReportingDB.
			if (isEssDsType(sess)) {

				db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

			} else 
{

				db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());

			}

			
			cmdResult = db.getSessionRPO(sessionName, sequenceName, startDate, endDate);		

			
		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }

	@Override
	public FileDataCmdResult getRPOHistoryCSVData(String sessionName, String sequenceName,
			String startTime, String endTime) 

{

		final String METHOD = "getRPOHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		FileDataCmdResult cmdResult = new FileDataCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

			SessionLocal sess = args.getSession();

			Date startDate = args.getStartDate();

			Date endDate = args.getEndDate();

			AbstractReportingDB db;

			if (isEssDsType(sess)) {

				db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

			} else 
{

				db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());

			}

			
			cmdResult = db.getSessionRPOCSVData(sessionName, sequenceName, startDate, endDate);		

			
		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }
	
	@Override
	public CSVExportCmdResult exportRPOHistory(String sessionName,
			String sequenceName, String startTime, String endTime)

{

		final String METHOD = "exportRPOHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		CSVExportCmdResult cmdResult = new CSVExportCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

			// Return early, because with bad arguments there is no session or date range to query
			// with.
			return cmdResult;

		}

		SessionLocal sess = args.getSession();

		Date startDate = args.getStartDate();

		Date endDate = args.getEndDate();

		AbstractReportingDB db;

		if (isEssDsType(sess)) {  // ESS/DS6000/DS8000

			db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

		} else 
{

			db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());

		}

		// A null date leaves that side of the range open, so each combination picks its own query:
		// unbounded, before endDate, after startDate, or between both.
		if (startDate == null && endDate == null)

{

			cmdResult = db.getSessionRPOExport(sessionName, sequenceName);

		} else if (startDate == null)

{

			cmdResult = db.getSessionRPOExportBefore(sessionName, sequenceName, endDate);

		} else if (endDate == null)

{

			cmdResult = db.getSessionRPOExportAfter(sessionName, sequenceName, startDate);

		} else

{

			cmdResult = db.getSessionRPOExportBetween(sessionName, sequenceName, startDate,
					endDate);

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }

	@Override
	public ExportHistoryCmdResult getLSSOOSHistory(String sessionName,
			String sequenceName, String startTime, String endTime)

{

		final String METHOD = "getLSSOOSHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		ExportHistoryCmdResult cmdResult = new ExportHistoryCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

			
			// LSS out-of-sync history is read only from ReportingDB, so the session's hardware is
			// checked against the ESS/DS family here, keyed to IWNR1270E with the session name as
			// insert.
			checkArgIs(isEssDsType(args.getSession()), "IWNR1270E", new String[] {sessionName});

			
			Date startDate = args.getStartDate();

			Date endDate = args.getEndDate();

			ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

			
			cmdResult = db.getLssOosHistory(sessionName, sequenceName, startDate, endDate);		

			
		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }

	@Override
	public FileDataCmdResult getLSSOOSHistoryCSVData(String sessionName, String sequenceName,
			String startTime, String endTime)

{

		final String METHOD = "getLSSOOSHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		FileDataCmdResult cmdResult = new FileDataCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

			
			checkArgIs(isEssDsType(args.getSession()), "IWNR1270E", new String[] {sessionName});

			
			Date startDate = args.getStartDate();

			Date endDate = args.getEndDate();

			ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

			
			cmdResult = db.getLssOosHistoryCSVData(sessionName, sequenceName, startDate, endDate);		

			
		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }
	
	@Override
	public CSVExportCmdResult exportLSSOOSHistory(String sessionName,
			String sequenceName, String startTime, String endTime)

{

		final String METHOD = "exportLSSOOSHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		CSVExportCmdResult cmdResult = new CSVExportCmdResult();

		ExportHistoryArguments args = new ExportHistoryArguments();

		try

{

			args = checkExportArguments(sessionName, sequenceName, startTime, endTime);

			
			checkArgIs(isEssDsType(args.getSession()), "IWNR1270E", new String[] {sessionName});

			
		} catch (BadArgumentException bae)

{

			Log.exception(this, METHOD, bae);

			CmdResult baeResult = bae.getCmdResult();

			cmdResult.setMsgKey(baeResult.getMsgKey());

			cmdResult.setInserts(baeResult.getInserts());

			cmdResult.setBaseDate(baeResult.getBaseDate());

			return cmdResult;

		}

		Date startDate = args.getStartDate();

		Date endDate = args.getEndDate();

		ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());

		if (startDate == null && endDate == null)

{

			cmdResult = db.getLssOosHistoryCSV(sessionName, sequenceName);

		} else if (startDate == null)

{

			cmdResult = db.getLssOosHistoryBeforeCSV(sessionName, sequenceName, endDate);

		} else if (endDate == null)

{

			cmdResult = db.getLssOosHistoryAfterCSV(sessionName, sequenceName, startDate);

		} else

{

			cmdResult = db.getLssOosHistoryBetweenCSV(sessionName, sequenceName, startDate,
					endDate);

		}

		Log.exit(this, METHOD, cmdResult);

		return cmdResult;	    

	 }

	    	
	private Date parseDate(String time) throws ParseException {

		
		// A null time means no bound on that side of the range, not an error.
		if (null == time) {
			
			return 
null;			
		}

		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. Only
		// the day is parsed, which gives midnight in the server's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(EXPORT_RPO_DATE_FORMAT);

		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		sdf.setLenient(
false);
			
		return 
sdf.parse(time);	    	
	}
	
	private boolean doesSequenceExist(SessionLocal sess, String sequenceName)

{

		Sequence sequence = sess.getCopyRules().getSequence(sequenceName);

		return (sequence != null);

	}

	private boolean isEssDsType(SessionLocal sess) {

		// getSupportedHW lists the hardware types the copy rules allow, and matching any one of
		// the three is enough.
		Set<String> hwTypes = new HashSet<String>(Arrays.asList(sess.getCopyRules().getSupportedHW()));

		if (hwTypes.contains("ESS") || hwTypes.contains("DS6000") || hwTypes.contains("DS8000")) {

			return 
true;			
		}
		
		return 
false;	    	
	}

	private boolean isGmSequence(SessionLocal sess, String sequenceName)

{

		// As doesSequenceExist relies on, an unknown name yields null here. Callers must confirm
		// the sequence first, or the next line throws NullPointerException.
		Sequence sequence = sess.getCopyRules().getSequence(sequenceName);

	    // The constants are on the left, so a null internal type yields false rather than
	    // throwing.
	    return ("GM".equals(sequence.getInternalSeqType()) 
					|| "GMTurbo".equals(sequence.getInternalSeqType())

					|| "GMSVC".equals(sequence.getInternalSeqType()));	    	
	}
		

	/** 
	 * a method to return the property's value from the CSM properties file
	 * @return Returns a String
	 * @param propertyName - A String representing the name of the property found in the CSM
	 * properties file
	 */
	public String getPropertyValue (String propertyName) throws PropertyException{
		
		PropertyReader csmProps = null;
		
		// Properties are fetched on each call, not cached here, so edits are seen on the next
		// lookup.
		csmProps = CSMConfiguration.getUpdatedCSMProperties();
				
		//throw a null pointer exception if a null property name is passed to the method
		if (null == propertyName) {

			// A null name fails here, after the properties have already been fetched.
			throw 
new NullPointerException("PropertyName is null");	     
		}

					
		// if property is valid and exists, then return the value from the properties file
		return 
csmProps.getPropertyValue(propertyName);
		    
	   
	}
	
	/**
	 * Get the collection of driver local objects relevant to the requested session
	 * @param sessionName Name of session
	 * @return Collection of driver local objects
	 */
	protected Collection<DriverLocal> findDriverLocalsBySession(String sessionName) {
		return Repository.driver.findDriverLocalsBySession(sessionName);
	}
	
	public HashMap<String, HashMap<String, Set<Integer>>> getGMSessionIDsInUse() {
		return GMSessionIdsInUse;
	}

	
	/**
	 * Add a GM session id to the in-use list.
	 * 
	 * @param sessionName The CSM session name.
	 * @param boxName The box.
	 * @param id The session id.
	 */
	public void registerGMSessionIDInUse(String sessionName, String boxName, Integer id) {
		Log.entry(this, "registerGMSessionIDInUse", sessionName + '|' + boxName + "|id=" + id);
		// GMSessionIdsInUse must be assigned before this is called, because synchronizing on a
		// null reference throws NullPointerException. Register and unregister share this monitor.
		synchronized (GMSessionIdsInUse) {
			// A null id is ignored. TreeSet keeps the ids sorted and stores a duplicate id only
			// once.
			if (id != null) {
				HashMap<String, Set<Integer>> map = GMSessionIdsInUse.get(sessionName);
				if (map == null){
					map = new HashMap<String, Set<Integer>>();
					GMSessionIdsInUse.put(sessionName, map);
				}
				Set<Integer> set = map.get(boxName);
				if (set == null) {
					set = new TreeSet<Integer>();
					map.put(boxName, set);
				}
				set.add(id);
			}
		}
	}

	/**
	 * Remove a GM session id from the in-use list.
	 * 
	 * @param sessionName The CSM session name.
	 * @param boxName The box.
	 * @param id The session id.
	 */
	public void unregisterGMSessionID(String sessionName, String boxName, Integer id) {
		Log.entry(this, "unregisterGMSessionID", sessionName + '|' + boxName + "|id=" + id);
		synchronized (GMSessionIdsInUse) {
			HashMap<String, Set<Integer>> map = GMSessionIdsInUse.get(sessionName);
			if (map != null){
				Set<Integer> set = map.get(boxName);
				if (set != null) {
					set.remove(id);
					// Empty sets and empty box maps are pruned, so a session name stays in the map
					// only while it still has at least one id.
					if (set.isEmpty()) {
						map.remove(boxName);
						if (map.isEmpty()) {
							GMSessionIdsInUse.remove(sessionName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Export RPO history (Constraints) in CSV format.
	 * 
	 * @param sessionName Name of session
	 * @return CSV data in CmdResult
	 * @throws CSMException An error occurred while reading repository.
	 */
	public CSVExportConstraints exportRPOConstraints(String sessionName) throws CSMException {
		final String METHOD = "exportRPOConstraints";
		Log.entry(this, METHOD, sessionName);
		CSVExportConstraints cmdResult = new CSVExportConstraints();
		try {
			// Validate arguments
			sessionName = trimArg(sessionName);
			checkArgIs(StringUtil.isNotEmptyAndNotNull(sessionName), "IWNR1263E", new String[0]);
			SessionLocal sess = findSession(sessionName);
			checkArgIs(sess != null, "IWNR1265E", new String[] { sessionName });
			// ESS/DS sessions and SVC GM sessions are read from different reporting databases
			if (isEssDsType(sess)) {
				ReportingDB db = ReportingDB.getReportingDB(DB.getDB().getDatasource());
				cmdResult = db.getCSVExportConstraints(sessionName);
			} else {
				SVCGMReportingDB db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());
				cmdResult = db.getCSVExportConstraints(sessionName);
			}
		} catch (BadArgumentException bae) {
			Log.exception(this, METHOD, bae);
			CmdResult baeResult = bae.getCmdResult();
			cmdResult.setMsgKey(baeResult.getMsgKey());
			cmdResult.setInserts(baeResult.getInserts());
			cmdResult.setBaseDate(baeResult.getBaseDate());
		}
		return cmdResult;
	}

	/**
	 * Creates the run splitter and suspend thread pools if they do not exist yet.
	 */
	protected synchronized static void initRunSplitterThreadPool() {
		if (isJava6OrHigher()) {
			if (runSplitterExecutorService == null) {
				// Both pools are built the same way. With an unbounded LinkedBlockingQueue a pool
				// never grows past its core size, so the core is set to the maximum.
				// allowCoreThreadTimeOut, available from Java 6, lets idle threads end after the
				// timeout. Excess work waits in the queue and is never rejected.
				runSplitterExecutorService = new ThreadPoolExecutor(MAX_RUNSPLITTER_THREADPOOL_SIZE, MAX_RUNSPLITTER_THREADPOOL_SIZE, RUNSPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				runSplitterExecutorService.allowCoreThreadTimeOut(true);
			}
			if (suspendExecutorService == null) {
				suspendExecutorService = new ThreadPoolExecutor(MAX_SUSPEND_THREADPOOL_SIZE, MAX_SUSPEND_THREADPOOL_SIZE, SUSPEND_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				suspendExecutorService.allowCoreThreadTimeOut(true);
			}
		} else {
			if (runSplitterExecutorService == null) {
				// On older runtimes a SynchronousQueue holds no work. Threads grow from the core
				// size up to the maximum, and once all are busy CallerRunsPolicy runs the task on
				// the submitting thread. That thread then blocks until the task completes.
				runSplitterExecutorService = new ThreadPoolExecutor(CORE_RUNSPLITTER_THREADPOOL_SIZE, MAX_RUNSPLITTER_THREADPOOL_SIZE, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
				runSplitterExecutorService.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
			}
			if (suspendExecutorService == null) {
				suspendExecutorService = new ThreadPoolExecutor(CORE_SUSPEND_THREADPOOL_SIZE, MAX_SUSPEND_THREADPOOL_SIZE, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
				suspendExecutorService.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
			}
		}
	}
	
	/**
	 * @return True if the Java version is at least 1.6.  False otherwise or if Java version cannot be determined.
	 */
	private static boolean isJava6OrHigher() {
		final String METHOD = "isJava6OrHigher";
		String javaVersion = System.getProperty("java.version");
		if (null == javaVersion) {
			Log.error(SessionMgr.class, METHOD, "java.version was null");
			return false;
		}
		 
		// For "1.8.0_292" the parts are "1" and "8", so version 1 and release 8 give true. For
		// "17" or "17.0.1" the version alone gives true. A first or second part that is not a
		// plain number is logged and treated as older than 6.
		String[] parts = javaVersion.split("[.]");
		if (parts.length < 1) {
			Log.error(SessionMgr.class, METHOD, "Error parsing java.version: "+javaVersion);
			return false;
		}
		
		try {
			int version = Integer.parseInt(parts[0]);
			// newer versions such as "17" may have no release part
			int release = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		
			if (version > 1) return true;
			
			if ((version == 1) && (release >= 6)) return true;
			
		} catch (NumberFormatException nfe) {
			Log.exception(SessionMgr.class, METHOD, nfe);
			// fall through
		}
		
		// Reached both when the version is below 6 and after a NumberFormatException, so an
		// unparsable version is also reported here.
		Log.error(SessionMgr.class, METHOD, "Java Version is less than 6: "+javaVersion);
		
		return false;
	}

	private static synchronized void shutdownRunSplitterThreadPool() {
		if (runSplitterExecutorService != null) {
			// shutdown lets already queued splitters finish. The fields are then nulled, so the
			// getters throw until initRunSplitterThreadPool creates new pools.
			runSplitterExecutorService.shutdown();
		}
		if (suspendExecutorService != null) {
			suspendExecutorService.shutdown();
		}
		runSplitterExecutorService = null;
		suspendExecutorService = null;
	}

	/**
	 * Synchronized with init and shutdown so the field is never read while those two are replacing
	 * it.
	 */
	private static synchronized ExecutorService getRunSplitterExecutorService() {
		if (runSplitterExecutorService == null) {
			throw new IllegalStateException("Executor Service is null");
		}
		return runSplitterExecutorService;
	}
	
	private static synchronized ExecutorService getSuspendExecutorService() {
		if (suspendExecutorService == null) {
			throw new IllegalStateException("Executor Service is null");
		}
		return suspendExecutorService;
	}
	
	/**
	 * Check the backlog of the executor service for capacity.
	 * @return {@code true} if the service is full.
	 * <br/> {@code false} if a slot is available.
	 */
	private static boolean isExecutorServiceFull(ThreadPoolExecutor service) {
		if (service == null) {
			throw new IllegalStateException("Executor Service is null");
		}
		// Ensure that we respect the backlog
		ThreadPoolExecutor tpe = service;
		// taskCount minus completedTaskCount counts tasks submitted but not finished, both running
		// and queued. ThreadPoolExecutor reports both counts only approximately. Example: maximum
		// 16 with 10 running and 6 queued gives 16, so the pool counts as full.
		if ((tpe.getTaskCount() - tpe.getCompletedTaskCount()) >= tpe.getMaximumPoolSize()) {
			return true;
		}
		return false;
	}
	
	private static synchronized boolean isSuspendExecutorServiceFull() {
		return isExecutorServiceFull(suspendExecutorService);
	}
	
	private static synchronized boolean isRunSplitterExecutorServiceFull() {
		return isExecutorServiceFull(runSplitterExecutorService);
	}

	/**
	 * Parse the command action and find wether it is the freeze command or not.
	 * 
	 * @param action Command action to execute.
	 * @return Wether it is the command freeze or not.
	 */
	private static boolean isFreezeCommandAction(CommandAction action) {
		return action.getCmdName().equals("freeze");
	}
	
	/**
	 * Execute all the handed tasks in parallel.
	 * 
	 * @param action The command that will be executed afterwards by these runs.
	 * @param splitters Tasks to run in parallel.
	 * @return Result of the execution of tasks.
	 * @throws InterruptedException
	 * @throws RMOperationFatalException Execution resources not available.
	 */
	private List<Future<Void>> executeAll(CommandAction action, Collection<RunSplitter> splitters) throws InterruptedException, RMOperationFatalException {
		final String METHOD = "executeAll";
		try {
			// invokeAll blocks until every splitter has finished. An exception thrown inside a
			// splitter is held in its Future and does not reach the catch below.
			if (!isFreezeCommandAction(action)) {
				// Execute command
				return getRunSplitterExecutorService().invokeAll(splitters);
			} else {
				// Freeze work prefers the suspend pool and overflows to the run splitter pool.
				// When both report full it still goes to the suspend pool, where the Java 6+ pool
				// queues it and the older pool runs it on the caller. Each full check and the
				// following submit are separate steps, so another thread may fill a pool in
				// between.
				if (!isSuspendExecutorServiceFull()) {
					// Execute freeze command
					return getSuspendExecutorService().invokeAll(splitters);
				}
				else if (!isRunSplitterExecutorServiceFull()) {
					// Suspend pool is full, use the run splitter pool
					return getRunSplitterExecutorService().invokeAll(splitters);
				} else {
					// Both pools are full, queue on the suspend pool
					return getSuspendExecutorService().invokeAll(splitters);
				}
			}
		} catch (IllegalStateException ise) {
			Log.exception(this, METHOD, ise);
			throw new RMOperationFatalException();
		}
	}
	
	/**
	 * Find the HyperSwap sequence of the given sessions runs.
	 * @param stateMgr State manager of the sequence.
	 * @return name of the HyperSwap sequence
	 */
	public static String tryToFindHSSequence(StateMgr stateMgr) {
		// Every rule type not listed here throws NullPointerException, so callers must handle that
		// for unsupported copy rules.
		if ((stateMgr.getCopyRules() instanceof MMRules) || (stateMgr.getCopyRules() instanceof MMHyperswapRules) || (stateMgr.getCopyRules() instanceof MMBasicRules)
				|| (stateMgr.getCopyRules() instanceof MGMRules) || (stateMgr.getCopyRules() instanceof MGMPracticeOneSiteRules)) {
			return "H1-H2";
		} else if (stateMgr.getCopyRules() instanceof MMPracticeOneSiteRules) {
			// With a production role starting with "H1" the practice sequence "H1-I2" is used. Any
			// other role uses "H1-H2".
			if (stateMgr.getProductionRole().startsWith("H1"))
				return "H1-I2";
			else
				return "H1-H2";
		} else if (stateMgr.getCopyRules() instanceof MT_MM_MMRules) {
			throw new NullPointerException("Sequence is null");
		} else {
			throw new NullPointerException("Sequence is null");
		}
	}

	/**
	 * Locks (and creates if necessary) the shared master lock of a consistency group.
	 * 
	 * The lock objects are kept in memory, keyed by consistency group name, so that
	 * all callers in this server that access the same consistency group share the
	 * same lock object. Lookup and creation are synchronized on the lock map.
	 * 
	 * @param sessionName name of the GM session
	 * @param cgName name of the consistency group
	 */
	public void lockGMSharedMasterLock(String sessionName, String cgName) {
		final String METHOD = "lockGMSharedMasterLock";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " cgName: " + cgName);
		GMSharedMasterLock lock = null;
		// The map monitor covers only lookup and creation, so each consistency group gets exactly
		// one lock object. lockSharedMaster is called after leaving the monitor, so a blocked
		// locker does not stop other groups from being looked up.
		synchronized (gmMasterLocks) {
			// the key is the consistency group name, and the value is its lock:
			lock = gmMasterLocks.get(cgName);
			if (lock == null) {
				Log.trace(this, METHOD, "creating lock for " + cgName + " and locking cg");
				lock = new GMSharedMasterLock(cgName);
				gmMasterLocks.put(cgName, lock);
			}
		}
		Log.trace(this, METHOD, "locking " + cgName);
		lock.lockSharedMaster(sessionName);
	}

	/**
	 * Releases the shared master lock of a consistency group.
	 * 
	 * If there is no lock object, there is nothing to release.
	 * 
	 * @param cgName name of the consistency group
	 */
	public void releaseGMSharedMasterLock(String cgName) {
		final String METHOD = "releaseGMSharedMasterLock";
		Log.entry(this, METHOD, "cgName: " + cgName);
		GMSharedMasterLock lock = gmMasterLocks.get(cgName);
		if (lock != null) {
			// Release the lock, but keep the object for later lockers
			lock.unlockSharedMaster();
		}
	}
	
	/**
	 * Contact the ESSBackupDriver to retrieve details on a backup operation.
	 * @param session The session name
	 * @param sequenceName The sequence name
	 * @param backupID The backup ID as shown in the session history
	 * @return The backup details, or null if the sequence is not a backup sequence.
	 */
	public BackupDetails getBackupDetails(String session, String sequenceName, int backupID) {
		BackupDetails details = null;
		StateMgr sm = getSessionStateMgr(session);
		CopyRules rules = sm.getCopyRules();
		// sequenceName must name a sequence in the session's copy rules.
		Sequence seq = rules.getSequences().get(sequenceName);
		if (seq.getInternalSeqType().equals("Backup")) {
			Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, session);
			// When several drivers carry an ESSBackupDriver, the details from the last one in the
			// collection are returned.
			for (DriverLocal driver : drivers) {
				if (driver.getCgInfo() instanceof ESSBackupDriver) {
					ESSBackupDriver essBackup = (ESSBackupDriver)driver.getCgInfo();
					details = essBackup.getBackupDetails(backupID);
				}
			}
		}
		return details;
	}
	
	/**
	 * Validate arguments used to generate export of GM recovery point history from CSM database.
	 * @throws BadArgumentException
	 */
	public ExportHistoryArguments checkExportArguments(String sessionName, String sequenceName, String startTime, String endTime) throws BadArgumentException {
		final String METHOD = "checkExportArguments";
		ExportHistoryArguments args = new ExportHistoryArguments();
		// The session is validated first because the sequence checks below need the SessionLocal.
		sessionName = trimArg(sessionName);
		checkArgIs(StringUtil.isNotEmptyAndNotNull(sessionName), "IWNR1263E", new String[0]);
		args.setSession(findSession(sessionName));
		checkArgIs(args.getSession() != null, "IWNR1265E", new String[] { sessionName });
		
		sequenceName = trimArg(sequenceName);
		checkArgIs(StringUtil.isNotEmptyAndNotNull(sequenceName), "IWNR1264E", new String[0]);
		checkArgIs(doesSequenceExist(args.getSession(), sequenceName), "IWNR1266E", new String[] { sessionName, sequenceName });
		checkArgIs(isGmSequence(args.getSession(), sequenceName), "IWNR1269E", new String[] { sessionName, sequenceName });
		
		try {
			args.setStartDate(parseDate(startTime));
		} catch (ParseException pe) {
			Log.exception(this, METHOD, pe);
			throw new BadArgumentException(new CmdResult("IWNR1267E", new String[] { startTime, EXPORT_RPO_DATE_FORMAT }));
		}
		try {
			args.setEndDate(parseDate(endTime));
		} catch (ParseException pe) {
			Log.exception(this, METHOD, pe);
			throw new BadArgumentException(new CmdResult("IWNR1268E", new String[] { endTime, EXPORT_RPO_DATE_FORMAT }));
		}
		
		// The range is checked only when both dates are present. A start equal to the end passes
		// because after is strict.
		if ((args.getStartDate() != null) && (args.getEndDate() != null)) {
			if (args.getStartDate().after(args.getEndDate())) {
				throw new BadArgumentException(new CmdResult("IWNR1271E", new String[] { startTime, endTime }));		
			}
		}
		return args;
	}
	
	/**
	 * Creates a new scheduled task with the indicated properties.
	 * @param name The user-friendly <b>unique</b> name for the scheduled task.
	 * @param description Description of the scheduled task.
	 * @param schedule TaskSchedule object containing Date and iteration information.
	 * @param runTaskOnSuccess the id of the task to run automatically on success, or -1 for none, and 0 to run the task itself again. 
	 * @param runTaskOnFailure the id of the task to run automatically on failure, or -1 for none, and 0 to run the task itself again.
	 * @param offset offset time in ms to add to schedule fire time
	 * @param actions ScheduledActions object containing collections of CSMActions to run according to the schedule.
	 * @return The new ScheduledTask stored in the repository.
	 * @throws CSMException if the task cannot be created.
	 */
	public ScheduledTaskInfo createTask(String name, String description, TaskSchedule schedule, boolean logOnFailure, int offset, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) throws CSMException {
		return ScheduleManager.getScheduleManager().createTask(name, description, schedule, logOnFailure, offset, runTaskOnSuccess, runTaskOnFailure, actions);		
	}

	/**
	 * Modifies a previously existing scheduled task.
	 * @param taskid The ID of the scheduled task to modify.
	 * @param name New name of the scheduled task, but specifying the same name as the task to modify will not cause a conflict.
	 * @param description New description of the scheduled task.
	 * @param schedule New TaskSchedule object containing Date and iteration information.
	 * @param logOnFailure If true and run splitter fails this schedule will record session history log
	 * @param runTaskOnSuccess the id of the task to run automatically on success, or -1 for none, and 0 to run the task itself again. 
	 * @param runTaskOnFailure the id of the task to run automatically on failure, or -1 for none, and 0 to run the task itself again.
	 * @param actions New ScheduledActions object containing collections of CSMActions to run according to the schedule.
	 * @return The ScheduledTaskInfo stored in the repository.
	 * @throws CSMException if the task does not exist.
	 */
	public ScheduledTaskInfo modifyTask(int taskid, String name, String description, TaskSchedule schedule, boolean logOnFailure, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) throws CSMException {
		DualControlManager dcMgr = DualControlManager.getDualControlManager();
		// With dual control enabled, an external caller only files a pending request. Internal
		// callers change the task directly.
		if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
			return modifyTaskWithDualControl(dcMgr, taskid, name, description, schedule, logOnFailure, runTaskOnSuccess, runTaskOnFailure, actions);
		}
		return ScheduleManager.getScheduleManager().modifyTask(taskid, name, description, schedule, logOnFailure, runTaskOnSuccess, runTaskOnFailure, actions);
	}

	/**
	 * Modifies a previously existing scheduled task - version for dual control.
	 * @param event The DCEvent containing properties of the scheduled task to modify.
	 * @return CmdResult indicating the result.
	 */
	public CmdResult modifyTask(ModifyTaskDCEvent event) {
		if (!DualControlManager.getDualControlManager().verifyPermissionForTask(event, true))
			return new CmdResult("IWNR4000E", new String[0]);
		// A dual-control change is applied only while the task is still marked pending approval.
		// Otherwise IWNR2699E is returned.
		boolean pendingApproval = ScheduleManager.getScheduleManager().getTask(event.getTaskID()).isPendingApproval();
		if (pendingApproval)
			return ScheduleManager.getScheduleManager().modifyTask(event.getTaskID(), event.getName(), event.getDescription(), event.getSchedule(), event.isLogOnFailure(), true, event.getRunTaskOnSuccess(), event.getRunTaskOnFailure(), event.getScheduledActions());
		else
			return new CmdResult("IWNR2699E", new String[0]);
	}

	/**
	 * Modifies a pre-existing scheduled task, but if dual control enabled this will be an asynchronous call
	 * and will create a pendingRequest.
	 * @param dcMgr The DualControlManager used to implement this change
	 * @param taskId The ID of the scheduled task to modify.
	 * @param newName New name of the scheduled task, but specifying the same name as the task to modify will not cause a conflict.
	 * @param description New description of the scheduled task.
	 * @param schedule New TaskSchedule object containing Date and iteration information.
	 * @param logOnFailure If true and run splitter fails this schedule will record session history log
	 * @param runTaskOnSuccess the id of the task to run automatically on success, or -1 for none, and 0 to run the task itself again. 
	 * @param runTaskOnFailure the id of the task to run automatically on failure, or -1 for none, and 0 to run the task itself again.
	 * @param actions New ScheduledActions object containing collections of CSMActions to run according to the schedule.
	 * @return The ScheduledTaskInfo stored in the repository or an error message.
	 */
	private ScheduledTaskInfo modifyTaskWithDualControl(DualControlManager dcMgr, int taskId, String newName, String description, TaskSchedule schedule, boolean logOnFailure, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
		final String METHOD = "startTaskWithDualControl";
		Log.entry(this, METHOD);
		
		// find the task to modify
		ScheduledTaskInfo taskInfo = ScheduleManager.getScheduleManager().getTask(taskId);
		// An id of -1 marks a missing task or a failed step, and such taskInfo objects are
		// returned unchanged to the caller.
		if (taskInfo.getId() != -1) {
			List<String> sessions = taskInfo.getAffectedSessions();
			ModifyTaskDCEvent dcEvent = new ModifyTaskDCEvent(sessions.toArray(new String[sessions.size()]), dcMgr.getCurrentUser(), taskId, taskInfo.getName(), newName, description, schedule, logOnFailure, runTaskOnSuccess, runTaskOnFailure, actions);
			DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
			if (!addResult.isError()) {
				taskInfo = ScheduleManager.getScheduleManager().setTaskPendingApproval(taskId, TaskActionDCEvent.TaskActionType.MODIFY);
				// When the pending mark cannot be set, the request just added is rejected. This
				// keeps a request from being approved for a task not marked pending.
				if (taskInfo.getId() == -1) {
					Log.warning(this, METHOD, "pending approval could not be set in task " + taskId + ". Event is being rejected.");
					dcMgr.rejectRequest(addResult.getEvents()[0].getId(), "Internal Error setting pending approval");
				} else {
					Log.message(this, METHOD, addResult);  // success, just log the results
				}
			} else {  // error, just fill in the result
				taskInfo = new ScheduledTaskInfo(-1, addResult.getMsgKey(), addResult.getInserts());
			}
		}
		Log.message(this, METHOD, taskInfo);
		Log.exit(this, METHOD);
		return taskInfo;
	}

	/**
	 * Removes a previously existing scheduled task.
	 * @param id The ID of the scheduled task to remove.
	 * @return The result of the operation.
	 * @throws CSMException if the task does not exist.
	 */
	public CmdResult removeTask(int id) throws CSMException {
		DualControlManager dcMgr = DualControlManager.getDualControlManager();
		// Same dual-control routing as modifyTask.
		if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
			return removeTaskWithDualControl(dcMgr, id);
		}
		return ScheduleManager.getScheduleManager().removeTask(id);
	}
	
	/**
	 * Removes a previously existing scheduled task - version for dual control.
	 * @param event The DCEvent containing indicating which task to remove.
	 * @return CmdResult indicating the result.
	 */
	public CmdResult removeTask(TaskActionDCEvent event) {
		if (!DualControlManager.getDualControlManager().verifyPermissionForTask(event, true))
			return new CmdResult("IWNR4000E", new String[0]);
		// Removal through dual control happens only while the task is pending approval.
		boolean pendingApproval = ScheduleManager.getScheduleManager().getTask(event.getTaskID()).isPendingApproval();
		if (pendingApproval)
			return ScheduleManager.getScheduleManager().removeTask(event.getTaskID());
		else
			return new CmdResult("IWNR2699E", new String[0]);
	}


    /**
     * Helper method for remove Task
     * @param dcMgr
     * @param taskId
     * @return
     */
    @SuppressWarnings("unchecked")
    private CmdResult removeTaskWithDualControl (DualControlManager dcMgr,
            int taskId)
    {
        // Returns the ScheduledTaskInfo as the CmdResult. An id of -1 marks failure throughout: an
        // unknown task is returned as fetched, with no request queued.
        final String METHOD = "removeTaskWithDualControl";
        Log.entry(this, METHOD);

        DualControlEventInfo addResult;
        ScheduledTaskInfo taskInfo = ScheduleManager.getScheduleManager().getTask(taskId);

        if ( taskInfo.getId() != -1 )
        {
            List<String> sessions = taskInfo.getAffectedSessions();

            TaskActionDCEvent dcEvent =
                new TaskActionDCEvent (sessions.toArray(new String[sessions.size()]),
                                       dcMgr.getCurrentUser(),
                                       TaskActionDCEvent.TaskActionType.REMOVE,
                                       taskId,
                                       taskInfo.getName(),
                                       null);
            // The event lists every session the task affects, so one approval covers all of them.
            // The null is the start time, which a removal does not pass on.
            addResult = dcMgr.addRequest(dcEvent);

            if ( !addResult.isError() )
            {
                // There was no error adding task to dual control.
                taskInfo = ScheduleManager.getScheduleManager().setTaskPendingApproval(taskId, TaskActionDCEvent.TaskActionType.REMOVE);
                
                if ( taskInfo.getId() == -1 )
                {
                    // There was an error setting the task to pending approval. Reject the action.
                    Log.trace(this, METHOD, "pending approval could not be set in task " + taskId + ". Event is being rejected.");
                    // Only the request is withdrawn here. The result still returned carries id -1
                    // from setTaskPendingApproval, so the caller sees the failure rather than a
                    // queued request. The first event in the add result is the one rejected.
                    dcMgr.rejectRequest(addResult.getEvents()[0].getId(),
                                        "Internal Error setting pending approval");
                }
                else
                {
                    Log.message(this, METHOD, addResult);
                }
            }
            else
            {
                // There was an error adding task to dual control. Just return it. 
                taskInfo = new ScheduledTaskInfo(-1, addResult.getMsgKey(), addResult.getInserts());
            }
        }
        
        Log.message(this, METHOD, taskInfo );
        Log.exit(this, METHOD);

        return taskInfo;
    }

    
   /**
    * run the task configured by the id. 
    *  
    * @param id
    * @return A <code>ScheduledTaskInfo</code> that will hold the updated status of the task.
    * @throws CSMException 
    */
   public ScheduledTaskInfo runTaskNow(int id) throws CSMException 
   {
       // Defaults to an asynchronous run.
       return runTaskNow(id, false);
   }


   /**
    * run the task configured by the id. 
    *  
    * @param id
    * @return A <code>ScheduledTaskInfo</code> that will hold the updated status of the task.
    * @throws CSMException 
    */
   public ScheduledTaskInfo runTaskNow(int id, boolean synchronous) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       // Both conditions must hold for a request to be queued. With dual control off, or for the
       // internal server principal, the action runs at once.
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.RUN,
                   null,
                   synchronous);
       }
       else
       {
           return ScheduleManager.getScheduleManager().runTaskNow(id, synchronous);
       }
   }


   public CmdResult runTaskNow(TaskActionDCEvent event)
   {
       if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
       {
           // A permission failure returns a fixed message key with no inserts and changes nothing
           // on the task.
           return new CmdResult("IWNR4000E", new String[0]);
       }

       // Clears the pending-approval mark before acting. If that fails the task is not run, and
       // the failure result is returned instead.
       ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
       
       if ( result.isSuccessful() )
       {
           return ScheduleManager.getScheduleManager().runTaskNow(event.getTaskID(), event.getSynchronous());
       }
       else
       {
           return result;
       }
   }


    /**
     * Helper method for run, start, and pause actions that routes event to
     * dual control
     *
     * @param dcMgr
     * @param taskId
     * @param action
     * @param startAt
     * @return
     */
    private ScheduledTaskInfo taskActionWithDualControl (DualControlManager dcMgr,
                                                     int taskId,
                                                     TaskActionDCEvent.TaskActionType action,
                                                     Date startAt)
    {
        // Overload for actions with no synchronous option; it always passes false.
        return taskActionWithDualControl(dcMgr, taskId, action, startAt, false);
    }


    /**
     * Helper method for run, start, and pause actions that routes event to
     * dual control
     *
     * @param dcMgr
     * @param taskId
     * @param action
     * @param startAt
     * @param synchronous
     * @return
     */
    @SuppressWarnings("unchecked")
    private ScheduledTaskInfo taskActionWithDualControl (DualControlManager dcMgr,
                                                     int taskId,
                                                     TaskActionDCEvent.TaskActionType action,
                                                     Date startAt,
                                                     boolean synchronous)
    {
        // Same flow as removeTaskWithDualControl, but the action type, start time and synchronous
        // flag are carried in the event. The task is marked pending with that action.
        final String METHOD = "taskActionWithDualControl";
        Log.entry(this, METHOD);

        DualControlEventInfo addResult;
        ScheduledTaskInfo taskInfo = ScheduleManager.getScheduleManager().getTask(taskId);

        if ( taskInfo.getId() != -1 )
        {
            List<String> sessions = taskInfo.getAffectedSessions();

            TaskActionDCEvent dcEvent =
                new TaskActionDCEvent (sessions.toArray(new String[sessions.size()]),
                                       dcMgr.getCurrentUser(),
                                       action, taskId,
                                       taskInfo.getName(),
                                       startAt,
                                       synchronous);
            addResult = dcMgr.addRequest(dcEvent);

            if ( !addResult.isError() )
            {
                // There was no error adding task to dual control.
                taskInfo = ScheduleManager.getScheduleManager().setTaskPendingApproval(taskId, action);
                
                if ( taskInfo.getId() == -1 )
                {
                    // There was an error setting the task to pending approval. Reject the action.
                    Log.trace(this, METHOD, "pending approval could not be set in task " + taskId + ". Event is being rejected.");
                    // If the task cannot be marked pending, the queued request is rejected so that
                    // no request is left waiting for a task that is not shown as pending.
                    dcMgr.rejectRequest(addResult.getEvents()[0].getId(),
                                        "Internal Error setting pending approval");
                }
                else
                {
                    Log.message(this, METHOD, addResult);
                }
            }
            else
            {
                // There was an error adding task to dual control. Just return it. 
                taskInfo = new ScheduledTaskInfo(-1, addResult.getMsgKey(), addResult.getInserts());
            }
        }
        
        Log.message(this, METHOD, taskInfo );
        Log.exit(this, METHOD);

        return taskInfo;
    }

    
   /**
    * enable the task configured by the id. 
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo startTask(int id) throws CSMException 
   {
       // A null start time is passed through unchanged to the schedule manager.
       return startTask(id, null);
   }


   /**
    * enable the task configured by the id. 
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo startTask(int id, Date startAt) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.ENABLE,
                   startAt);
       }
       else
       {
           return ScheduleManager.getScheduleManager().startTask(id, startAt);
       }
   }


   public ScheduledTaskInfo startTask(TaskActionDCEvent event)
   {
       if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
       {
           return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
       }

       // As in runTaskNow(TaskActionDCEvent), the pending mark is cleared first. The start time
       // comes from the approved event, not from a new request.
       ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
       
       if ( result.isSuccessful() )
       {
           return ScheduleManager.getScheduleManager().startTask(event.getTaskID(), event.getStartAt());
       }
       else
       {
           return result;
       }
   }


   /**
    * A task is deactivated, or paused.  It is set to a disabled state so it will not run based on it's schedule.  
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo pauseTask(int id) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.DISABLE,
                   null);
       }
       else
       {
           return ScheduleManager.getScheduleManager().pauseTask(id);
       }
   }


    public ScheduledTaskInfo pauseTask(TaskActionDCEvent event)
    {
        if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
        {
            return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
        }

        ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
        
        if ( result.isSuccessful() )
        {
            return ScheduleManager.getScheduleManager().pauseTask(event.getTaskID());
        }
        else
        {
            return result;
        }
    }


   /**
    * All scheduled tasks are deactivated, or paused.  They are set to disabled states so they will not run based on their set schedules.  
    *  
    * @return
    * @throws CSMException 
    */
   public RMCmdResult pauseAllTasks() throws CSMException 
   { 
      // Not routed through dual control; it runs directly for any caller.
      return ScheduleManager.getScheduleManager().pauseAll(); 
   }
   

   /**
    * Retrieve all the configured tasks
    * @return
    * @throws CSMException 
    */
   public List<ScheduledTaskInfo> getTasks() throws CSMException{ return ScheduleManager.getScheduleManager().getTasks();}
   
   
   /**
    * retrieve a parent task
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo getTask(int id) throws CSMException{ return ScheduleManager.getScheduleManager().getTask(id);}

   
   /**
    * Retrieve all the tasks containing at least session with the given ID as one of it's holdings.
    * @param sessionName - the name of a session that is affected by each of the tasks returned on this list.
    * @return
    * @throws CSMException 
    */
   public List<ScheduledTaskInfo> getTask(String sessionName) throws CSMException { return ScheduleManager.getScheduleManager().getTask(sessionName); }

   
   /**
    * Determine whether or not the caller is the internal server principal,
    * which is allowed to bypass Dual Control.
    *
    * @return true: if the caller is internal
    */
   private boolean isInternalCaller()
   {
       // Both the principal type and the exact, case-sensitive name must match; a type 3 principal
       // with any other name still goes through dual control.
       final String server = "Server";
       CSMPrincipal user = CSMAccessController.getCurrentUser();
       // principal type 3 denotes an internal caller
       if ( 3 == user.getType())
       {
           if (server.equals(user.getName()) )
           {
               return true;
           }
       }
       return false;
   }


    /************************************************************
     *
     * Volume Relationship Summary Methods
     *
     ***********************************************************/
    public VolumeRelationshipSummary getVolumeRelationshipSummary()
    {
        // The summary methods delegate to the repository with no dual control or caller check.
        return Repository.pair.getVolumeRelationshipSummary();
    }


    public VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes()
    {
        return Repository.pair.getVolumeRelationshipSummaryForAllKnownVolumes();
    }


    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(String boxID)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenBox(boxID);
    }

    
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(String lssOrIOgroup)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenSubBox(lssOrIOgroup);
    }

    
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(String boxType)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenBoxType(boxType);
    }

}
