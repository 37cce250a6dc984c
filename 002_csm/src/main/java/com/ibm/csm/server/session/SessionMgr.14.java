package com.ibm.csm.server.session;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.events.ModifyTaskDCEvent;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.driver.gm.GMSharedMasterLock;
import com.ibm.csm.server.session.schedule.ScheduleManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

	/** Limit for run splitter thread pool: Maximum size */
	private static final int MAX_RUNSPLITTER_THREADPOOL_SIZE = Math.max(16, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.max_runsplitter_threadpool_size", 64));
	/** Limit for run splitter thread pool: Minimum core size */
	private static final int CORE_RUNSPLITTER_THREADPOOL_SIZE = Math.max(1, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.core_runsplitter_threadpool_size", 1));
	/** Limit for run splitter thread pool: Timeout */
	private static final long RUNSPLITTER_THREADPOOL_TIMEOUT = Math.max(5000, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.runsplitter_threadpool_timeout", 5000L));
	/** Run splitter executor */
	private static ThreadPoolExecutor runSplitterExecutorService = null;
	/** Limit for suspend thread pool: Maximum size */
	private static final int MAX_SUSPEND_THREADPOOL_SIZE = Math.max(4, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.max_suspend_threadpool_size", 16));
	/** Limit for suspend thread pool: Minimum core size */
	private static final int CORE_SUSPEND_THREADPOOL_SIZE = Math.max(1, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.core_suspend_threadpool_size", 1));
	/** Limit for suspend thread pool: Timeout */
	private static final long SUSPEND_THREADPOOL_TIMEOUT = Math.max(5000, CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.suspend_threadpool_timeout", 5000L));
	/** Suspend executor */
	private static ThreadPoolExecutor suspendExecutorService = null;
	
	/** GM session ids in use (map<sessionName, map<boxName, set<sessionId>>>) */
	private static HashMap<String, HashMap<String, Set<Integer>>> GMSessionIdsInUse = null;
	
    /** GM shared master lock objects */
	private static HashMap<String, GMSharedMasterLock> gmMasterLocks = new HashMap<String, GMSharedMasterLock>();
	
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
		Sequence seq = (Sequence) rules.getSequences().get(sequenceName);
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
	 * Class to contain arguments validated for the session, sequence, and dates used to 
	 * generate an export of GM recovery points and RPO constraints.
	 */
	private class ExportHistoryArguments {
		private SessionLocal session = null;
		private Date startDate = null;
		private Date endDate = null;
		
		public SessionLocal getSession() {
			return session;
		}
		public void setSession(SessionLocal session) {
			this.session = session;
		}
		public Date getStartDate() {
			return startDate;
		}
		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}
		public Date getEndDate() {
			return endDate;
		}
		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}		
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
			throw new BadArgumentException(new CmdResult("IWNR1267E", new String[] { startTime, "yyyy-MM-dd" }));
		}
		try {
			args.setEndDate(parseDate(endTime));
		} catch (ParseException pe) {
			Log.exception(this, METHOD, pe);
			throw new BadArgumentException(new CmdResult("IWNR1268E", new String[] { endTime, "yyyy-MM-dd" }));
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
	 * Thrown to signal a problem with the command's arguments. The CmdResult field is already filled
	 * with appropriate information.
	 */
	static class BadArgumentException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		private final CmdResult result;
		
		public BadArgumentException(CmdResult result) {
			super();
			this.result = result;
		}
		/**
		 * @return the CSM command result object for this bad argument.
		 */
		public CmdResult getCmdResult() {
			return result;
		}
	}
}
