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

	
}
