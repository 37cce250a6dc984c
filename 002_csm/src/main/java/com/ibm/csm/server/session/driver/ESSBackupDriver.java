/*
 * Takes, expires, recovers and queries Safeguarded Copy backups for one role pair of a session.
 * Each operation groups the pair source volumes by box, SSID and LSS, wraps each group in a
 * DriverSplitter, runs the splitters on a shared thread pool and merges their results. backup()
 * runs its stages in a fixed order: prepare CCWs, reserve, wait for reservation scans, then
 * checkin and thaw (or one combined query/checkin/thaw call when a z/OS system is associated),
 * withdrawing reservations on failure and recording the outcome through ESSBackupMgr.
 * synchBackupsWithHardware queries the hardware and reconciles the stored backups: it assimilates
 * unknown ones, marks missing or invalid volumes, and invalidates or expires backups that rolled
 * off. Commands set hwCmdInProgress so that background state checks skip their query while a
 * command drives the hardware, and backupMgr.lastTimeBackupsChanged lets a query discard results
 * that raced with a change.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.BackupRetentionExpireFailureEvent;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSSGCConsistencyGroup;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.BackupExpireOnAutoRollOption;
import com.ibm.csm.common.options.BackupFrequencyOption;
import com.ibm.csm.common.options.BackupRetentionOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;
import com.ibm.csm.common.policy.status.PreparingBackupMessage;
import com.ibm.csm.common.policy.status.TerminatingRolePairMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.BackupVolume;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.DriverHasNoPairsException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Represents a CSM ESS Safeguarded Copy (SGC) Consistency Group
 */
public class ESSBackupDriver extends ESSBaseDriver {

	private static final long serialVersionUID = 1L;

	/**
	 * Lower bound applied to both configured pool sizes, so a configured size of 0 or 1 still
	 * gives a pool of two threads.
	 */
	private static final int MINIMUM_MAX_SPLITTER_THREADPOOL_SIZE  = 2;
	/**
	 * Size of the main splitter pool when the property is not set; every action except queries
	 * runs there.
	 */
	private static final int DEFAULT_MAX_SPLITTER_THREADPOOL_SIZE  = 64;
	/**
	 * Size of the query pool when its property is not set; QUERY_BACKUPS splitters and the
	 * asynchronous SYNCH_WITH_HW task run there.
	 */
	private static final int DEFAULT_MAX_SPLITTER_QUERY_THREADPOOL_SIZE = 4;

    /**
     * Selects which driver method DriverSplitter.call() runs. The same splitter objects move
     * through several stages by resetting this value between passes, and executeAllAndWait picks
     * the query pool only when the first non-null action is QUERY_BACKUPS.
     */
    public enum BackupAction {
        PREPARE_CCWS,			/* create all CCWs		*/
        RESERVATION,			/* reserve				*/
        CHECKIN,				/* checkin 				*/
        THAW,					/* thaw					*/
        REMOVE_RESERVATION,		/* remove reservation	*/
        INVALIDATE_CG,			/* invalidate CG 		*/
        REMOVE_CG,				/* remove CG			*/
        RECOVER,				/* recover volumes		*/
        TERM_RECOVERY,			/* terminate recovery relationship		*/
        QUERY_BACKUPS,			/* query cgs		*/
        ASSIMILATE_PAIRS,		/* bring pairs into existing backups			*/
        SYNCH_WITH_HW,  	 	/* query cgs and update db appropriately		*/
        ZOS_CHECKIN_THAW
    };

	/**
	 * Read once when the class loads, so a changed property takes effect only after a restart.
	 * Math.max keeps the floor: a configured 1 becomes 2, and an unset property gives 64.
	 */
	private static final int MAX_SPLITTER_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_SPLITTER_THREADPOOL_SIZE,
			CSMConfiguration.get("com.server.session.options.ESSBackupDriver.max_splitter_threadpool_size", DEFAULT_MAX_SPLITTER_THREADPOOL_SIZE));
	private static final int MAX_SPLITTER_QUERY_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_SPLITTER_THREADPOOL_SIZE,
			CSMConfiguration.get("com.server.session.options.ESSBackupDriver.max_splitter_query_threadpool_size", DEFAULT_MAX_SPLITTER_QUERY_THREADPOOL_SIZE));

	/**
	 * Idle time in milliseconds before pool threads exit; because core threads are allowed to time
	 * out, an idle driver eventually holds no threads.
	 */
	private static final long DEFAULT_SPLITTER_THREADPOOL_TIMEOUT  = 1000*5;
	private static final long MINIMUM_SPLITTER_THREADPOOL_TIMEOUT = 1000*5;
	/**
	 * The configured timeout never goes below 5000 ms; for example, a configured 1000 still yields
	 * 5000.
	 */
	private static final long SPLITTER_THREADPOOL_TIMEOUT = Math.max(MINIMUM_SPLITTER_THREADPOOL_TIMEOUT,
			CSMConfiguration.get("com.server.session.options.ESSBackupDriver.splitter.threadpool_timeout", DEFAULT_SPLITTER_THREADPOOL_TIMEOUT));

    /**
     * Divisor that turns the command time in milliseconds into whole seconds for the backup ID;
     * 12,345 ms gives ID 12.
     */
    private static final long SEC_IN_MS = 1000;

	/**
	 * Hex strings matched against hardware results. The four-digit code is compared with the
	 * zero-filled reason code built in getHwErrors and with message inserts; the two-digit values
	 * are compared with sense byte nine or with later inserts.
	 */
	private static final String HW_ERR_0FB6_CMD_NOT_ALLOWED = "0fb6";
	private static final String HW_ERR_0FB6_REASON_1C_SEQNUM_NOTEXIST = "1c";
	private static final String HW_ERR_0FB6_REASON_20_LONGBUSY_TIMEOUT = "20";
	private static final String HW_ERR_0FB6_REASON_25_ACTIVE_BACKUP = "25";
	private static final String HW_ERR_0FB6_REASON_24_RECOVERY_REL = "24";

	/**
	 * Number of CCW groups sent per LSS in the combined z/OS call; one group is dropped when the
	 * query is bypassed. Example: 5 LSS groups give 15 CCWs with the query and 10 without.
	 */
	private static final int NUMBER_GROUPS = 3;				/* number of command types: query, checkin, thaw */

    /**
     * Holds the stored backup list, volume records and backup info. It is transient, so startup
     * rebuilds it when it comes back null after deserialization.
     */
    private transient ESSBackupMgr backupMgr = null;
    /**
     * Name of the related sequence whose FlashCopy drivers perform recover and terminate-recovery,
     * and whose pairs are checked for shadowing.
     */
    private String backupRecoverySeq = null;

    /**
     * Both pools are transient and created lazily by initDriverSplitterThreadPool; they are null
     * after deserialization until startup runs.
     */
    private transient ThreadPoolExecutor driverSplitterExecutorService = null;
    private transient ThreadPoolExecutor driverQuerySplitterExecutorService = null;
    /**
     * Static and shared by every instance. It holds one entry, the millisecond stamp of the most
     * recent hardware query, so consecutive queries across all drivers never reuse a stamp.
     */
    private static HashMap<String, Long> lastQueryTime = new HashMap<String, Long>(1);

    /**
     * True while a command such as backup or expire is driving the hardware.
     * synchBackupsWithHardware called with isCmdCaller false returns early while it is set,
     * leaving the reconciliation to the command.
     */
    private AtomicBoolean hwCmdInProgress = new AtomicBoolean(false);

    /**
     * Source IDs of the pairs this driver owns, stored as both key and value. The hardware
     * reconciliation ignores query results for any volume not in this map. It is filled in startup
     * and createPairs and trimmed in deletePairs.
     */
    private transient ConcurrentHashMap<String, String> volumesManagedByDriver = new ConcurrentHashMap<String, String>();

	/**
	 * Resolves the recovery sequence from this sequence's related sequences in the copy rules, so
	 * the sequence must exist there. It then builds the manager and pools so the driver is usable
	 * before startup.
	 */
	public ESSBackupDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
		Sequence thisSeq = getStateMgr().getCopyRules().getSequence(sequenceName);
		backupRecoverySeq = thisSeq.relatedSequences.get("BACKUP_RECOVERY_RELATIONSHIP");
		backupMgr = new ESSBackupMgr(this);
		volumesManagedByDriver = new ConcurrentHashMap<String, String>();
		hwCmdInProgress = new AtomicBoolean(false);
		initDriverSplitterThreadPool();
	}

	/**
	 * Rebuilds the transient state after a restart: the manager if absent, its initialization, the
	 * pools, a cleared in-progress flag and the managed-volume map from the stored pairs. Any
	 * exception is only logged, so startup can finish with part of this state unset.
	 */
	@Override
	public void startup() {

		Log.entry(this, "startup");

		super.startup();

		try {
			if (backupMgr == null) {
				backupMgr = new ESSBackupMgr(this);
			}
			backupMgr.initialize();
			initDriverSplitterThreadPool();
			// A fresh false flag drops any in-progress marker carried over from before the
			// restart.
			hwCmdInProgress = new AtomicBoolean(false);

			Collection<PairLocal> driverPairs = SessionDBCmdHandler.findPairsByDriver(driverName, sessionName, sequenceName);
			volumesManagedByDriver = new ConcurrentHashMap<String, String>();
			// Only source IDs are tracked, since reconciliation matches query results by source
			// volume.
			for (PairLocal p : driverPairs) {
				volumesManagedByDriver.put(p.getSourceID(), p.getSourceID());
			}
		} catch (Exception e) {
			Log.exception(this, "startup", e);
		}

		Log.exit(this, "startup");
	}

	/**
	 * Stops only the main pool. ThreadPoolExecutor.shutdown lets tasks already queued finish, but
	 * accepts no new ones.
	 */
	@Override
	public void shutdown() {

		shutdownDriverSplitterThreadPool();

	}

	/**
	 * Stops the main pool and deletes this driver's backup records from the database. The empty
	 * list means no hardware command is issued.
	 */
	@Override
	public Collection<CmdResult> destroy() {

		shutdownDriverSplitterThreadPool();
		backupMgr.deleteBackupInfoFromDB();
		return new ArrayList<CmdResult>();
	}

	/**
	 * Creates each pool only when it is null, so the calls from the constructor and from startup
	 * do not leak pools. Each pool has a fixed size with an unbounded queue, so extra splitters
	 * wait rather than being rejected.
	 */
	private synchronized void initDriverSplitterThreadPool() {

		Log.trace(this, "initDriverSplitterThreadPool", "thread pool is being initialized");
		if (driverSplitterExecutorService == null) {
			driverSplitterExecutorService = new ThreadPoolExecutor(MAX_SPLITTER_THREADPOOL_SIZE, MAX_SPLITTER_THREADPOOL_SIZE, SPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			driverSplitterExecutorService.allowCoreThreadTimeOut(true);
		}

		if (driverQuerySplitterExecutorService == null) {
			driverQuerySplitterExecutorService = new ThreadPoolExecutor(MAX_SPLITTER_QUERY_THREADPOOL_SIZE, MAX_SPLITTER_QUERY_THREADPOOL_SIZE, SPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			driverQuerySplitterExecutorService.allowCoreThreadTimeOut(true);
		}

		return;
	}

	/**
	 * Nulls the main pool after shutting it down, so a later non-query executeAllAndWait gets
	 * IllegalStateException, turned into RMOperationFatalException, until
	 * initDriverSplitterThreadPool runs again. The query pool is left running.
	 */
	private synchronized void shutdownDriverSplitterThreadPool() {

		Log.trace(this, "shutdownDriverSplitterThreadPool", "thread pool is being shutdown");
		if (driverSplitterExecutorService != null) {
			driverSplitterExecutorService.shutdown();
		}

		driverSplitterExecutorService = null;
		return;
	}

	/**
	 * A null action, as from an empty splitter list, selects the main pool.
	 */
	private synchronized ExecutorService getDriverSplitterExecutorService(final BackupAction action) {

		if ((action != null) && (action == BackupAction.QUERY_BACKUPS)) {
			if (driverQuerySplitterExecutorService == null) {
				throw new IllegalStateException("Executor Service is null");
			}
			return driverQuerySplitterExecutorService;
		} else {
			if (driverSplitterExecutorService == null) {
				throw new IllegalStateException("Executor Service is null");
			}
			return driverSplitterExecutorService;
		}
	}

	/**
	 * Issue a command to backup this consistency group.
	 *
	 * @param flags The CSM protocol flags for the command.
	 * @return An array of result messages
	 * @throws ControlException If errors occured during the backup.
	 */
	public CmdResult[] backup(CmdFlags flags, String timestamp) throws ControlException {

		final String METHOD = "backup";

		Log.entry(this, METHOD);

		// The parsed command time drives the frequency check, the backup ID and the time stamped
		// on every BackupVolume and result.
		Date cmdResultTimestamp = RMUtil.parseFormattedDate(timestamp);

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		boolean backupFailure = false;
		boolean thawFailure = false;
		boolean thawTimeoutFailure = false;
		boolean setPairsConsistent = false;

		boolean resetCmdInProgress = true;

		// Pairs are read once; the same collection feeds CCW grouping and every resynchronization
		// on the failure paths.
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

		String backupStr = getCmdFlagOptionParms(flags);

		// The frequency limit applies only when no option parameter is present. A flag that
		// carries a parameter, as when recoverBackup passes its own flags into a nested backup,
		// skips the check.
		if (backupStr == null) { /* in of itself, there are no parms */

			int backupFrequency = getFrequencyOption();
			// When the last backup is too recent for the configured frequency, IWNR2802E is
			// returned before any hardware call and before hwCmdInProgress is set.
			if (!backupMgr.isBackupAllowed(backupFrequency, cmdResultTimestamp)) {
				CmdResult errorResult = new CmdResult("IWNR2802E", new String[]{sessionName, Integer.toString(backupFrequency),backupMgr.getBackupInfo().getLastBackupTime()}, cmdResultTimestamp);
				Log.exit(this, METHOD, "Backup is not allowed in this timeframe for session " + sessionName);
				return new CmdResult[]{errorResult};
			}
		}

		try {
			// Set before the first hardware step so background state checks stand aside. The
			// finally block clears it unless the asynchronous query took over that duty.
			hwCmdInProgress.set(true);

			// When the count is at its maximum, the backup at the highest position is expired
			// first. bypassStateCheck true keeps expireBackup from touching the in-progress flag
			// this method already holds.
			if (backupMgr.maxBackupsReached()) {

				BackupResult backupAtMaxPos = backupMgr.findBackupAtMaxPos();
				Log.info(this,  METHOD, "A new backup will exceed the max number of backups allowed for session " + sessionName  + ". The oldest backup will be expired");
				boolean expireSuccess = expireBackup(backupAtMaxPos.getBackupID(), new CmdFlags(), timestamp,additionalMessages, true);
				RMCmdResult msgResult = new RMCmdResult("IWNR2808W", new String[]{sessionName, backupAtMaxPos.getBackupTime()}, cmdResultTimestamp);
				msgResult.setSession(sessionName);

				// If that expiry fails, no new backup is taken: the stored state is resynchronized
				// and IWNR2809E is returned alongside the warning.
				if (!expireSuccess) {
					synchBackupsWithHardware(pairs, false, true);
					hwCmdInProgress.set(false);
					msgResult.setMsgKey("IWNR2809E");
					msgResult.setInserts(new String[]{backupAtMaxPos.getBackupTime(), sessionName});
					additionalMessages.add(msgResult);
					Log.exit(this, METHOD, "failure expiring the oldest backup, backupID = " + backupAtMaxPos.getBackupID());
					return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
				} else {
					Log.trace(this, METHOD, "BackupID = " + backupAtMaxPos.getBackupID() + "was succesfully expired.");
					Log.message(this, METHOD, msgResult);
				}
			}

			// use the timestamp in seconds as the backupID
			int backupID = (int)(cmdResultTimestamp.getTime() / SEC_IN_MS);

			// Recomputed from the ID so every stored time is whole seconds. A command time of
			// 12,345 ms gives ID 12, and this date is built from 12 seconds.
			Date backupID_date = BackupResult.getDateFromBackupID(backupID);
			String backupTimestamp = RMUtil.getFormattedDateNoMsWithTZ(backupID_date);
			Log.info(this, METHOD, "about to create backup for session " + sessionName + " with backupID = " + backupID);

			// Each group gets a fresh BackupVolume per pair, stamped with the backup date; these
			// objects later collect the per-volume messages set by the stages.
			Collection<BoxLSSVolumes> boxlssList = buildBoxLSSBackupVolumes(pairs, backupID_date);
			// An empty list means no pair could be grouped, so IWNR2999E is returned before any
			// hardware call; the finally block still clears the in-progress flag.
			if (boxlssList.size() == 0) {		/* means that no pairs are part of this session & CG */
				CmdResult errorResult = new CmdResult("IWNR2999E", new String[]{}, cmdResultTimestamp);
				Log.exit(this, METHOD, "no volumes found for driver " + driverName);
				return new CmdResult[]{ errorResult };
			}

			// One splitter per group. The same objects run every stage, so the CCW buffers
			// prepared in the first pass and the accumulated results stay with their group.
			Collection<DriverSplitter> splitters = new ArrayList<DriverSplitter>(boxlssList.size());

			for (BoxLSSVolumes volList : boxlssList) {
				DriverSplitter ds = new DriverSplitter(backupID, volList, flags, timestamp, sessionName);
				ds.setAction(BackupAction.PREPARE_CCWS);
				splitters.add(ds);
			}

			Log.keyEvent(this, METHOD, "******starting " + splitters.size() + " threads with action=PREPARE_CCWS and backupID=" + backupID + " for session " + sessionName + ", role pair " + sequenceName, sessionName);
			// All four CCW buffers are built for every group before any group is reserved, so a
			// build failure aborts before the hardware is changed.
			executeAllAndWait(splitters);
			backupFailure = anySplitterError(splitters);
			if (backupFailure) {			/* CCWs could not be prepared so exit here */
				additionalMessages = getAllSplitterResults(splitters);
				synchBackupsWithHardware(pairs, false, true);
				hwCmdInProgress.set(false);
				Log.exit(this, METHOD,  "errors preparing CCWs for a backup." );
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
			}

			// Reservation runs for all groups in parallel and is timed only for logging.
			setSplitterAction(splitters, BackupAction.RESERVATION);				/* start reservation */
			Log.keyEvent(this, METHOD, "******starting " + splitters.size() + " threads with action=RESERVATION and backupID=" + backupID + " for session " + sessionName + ", role pair " + sequenceName, sessionName);
			Date beforeReservation = new Date();
			executeAllAndWait(splitters);
			Date afterReservation = new Date();
			long resTimeMillis = afterReservation.getTime() - beforeReservation.getTime();
			Log.keyEvent(this, METHOD, "reservation executed in approximately " + resTimeMillis/1000 + " secs (" + resTimeMillis + " milliseconds)", sessionName);

			backupFailure = anySplitterError(splitters);
			// Any reservation error withdraws the reservation on every group, including the groups
			// that succeeded, before resynchronizing and returning all splitter results.
			if (backupFailure) {				/* reservations must be withdrawn */
				setSplitterAction(splitters, BackupAction.REMOVE_RESERVATION);			/* start withdraws */
				Log.keyEvent(this, METHOD, "RESERVATION FAILURE - starting " + splitters.size() + " threads with action=REMOVE_RESERVATION and backupID=" + backupID + "for session " + sessionName + ", role pair " + sequenceName, sessionName);
				executeAllAndWait(splitters);
				additionalMessages = getAllSplitterResults(splitters);
				synchBackupsWithHardware(pairs, false, true);
				hwCmdInProgress.set(false);
				Log.exit(this, METHOD,  "errors with backup reservation." );
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
			}

			/* Verify that all volume reservation scans have completed before proceeding to checkin */
			if (!getZosAssociation()) {

				// The return value is not needed here because the separate checkin pass never
				// includes a query.
				waitBeforeCheckin(splitters);

				setSplitterAction(splitters, BackupAction.CHECKIN);
				Log.keyEvent(this, METHOD, "******starting " + splitters.size() + " threads with action=CHECKIN and backupID=" + backupID + " for session " + sessionName + ", role pair " + sequenceName, sessionName);
				Date beforeCheckin = new Date();
				executeAllAndWait(splitters);
				Date afterCheckin = new Date();
				long checkinTimeMillis = afterCheckin.getTime() - beforeCheckin.getTime();
				Log.keyEvent(this, METHOD, "checkin executed in approximately " + checkinTimeMillis/1000 + " secs (" + checkinTimeMillis +" milliseconds", sessionName);
				// A checkin error is recorded but thaw still runs. Each splitter passes its own
				// isError into invokeThawCCW, so a thaw error is not reported for a group whose
				// checkin already failed.
				backupFailure = anySplitterError(splitters);

				// Optional per-session delay between checkin and thaw; the default of 0 skips it.
				waitBeforeThaw();

				setSplitterAction(splitters, BackupAction.THAW);					/* start thaw */
				Log.keyEvent(this, METHOD, "******starting " + splitters.size() + " threads with action=THAW and backupID=" + backupID + "for session " + sessionName + ", role pair " + sequenceName, sessionName);
				Date beforeThaw = new Date();
				executeAllAndWait(splitters);
				Date afterThaw = new Date();

				long thawTimeMillis = afterThaw.getTime() - beforeThaw.getTime();
				Log.keyEvent(this, METHOD, "thaw executed in approximately " + thawTimeMillis/1000 + " secs (" + thawTimeMillis +  " milliseconds)" , sessionName);
				// The frozen interval is measured from the start of checkin to the end of thaw.
				long frozenTimeMillis = afterThaw.getTime() - beforeCheckin.getTime();
				Log.keyEvent(this, METHOD, "******approximate time volumes were frozen " + frozenTimeMillis/1000 + " secs (" + frozenTimeMillis + " milliseconds)" , sessionName);
				thawFailure = anySplitterError(splitters);
				thawTimeoutFailure = wereThereAnyThawTimeoutFailures(splitters);
				// Splitter results accumulate across stages, so this collects prepare,
				// reservation, checkin and thaw messages together.
				additionalMessages = getAllSplitterResults(splitters);
			} else {		/* session is associated with one or more ZOS system(s) */

				// True means this method already waited or polled for the scans, which removes the
				// query group from the combined call below.
				boolean waitOrQueryComplete = waitBeforeCheckin(splitters);

				// This splitter is never executed. It only carries the checkinFailed and
				// thawFailedDueToTimeout flags out of invokeCheckinThawOnZos.
				DriverSplitter zosSplitter = new DriverSplitter();
				Collection<DriverSplitter> oneSplitter = new ArrayList<DriverSplitter>(1);
				oneSplitter.add(zosSplitter);

				Date beforeCheckinThaw = new Date();
				additionalMessages = invokeCheckinThawOnZos(boxlssList, backupID, zosSplitter, waitOrQueryComplete);
				Date afterCheckinThaw = new Date();
				long checkinThawTimeMillis = afterCheckinThaw.getTime() - beforeCheckinThaw.getTime();
				Log.keyEvent(this, METHOD, "Query/Checkin/thaw executed in approximately " + checkinThawTimeMillis/1000 + " secs (" + checkinThawTimeMillis +" milliseconds" , sessionName);

				// In the z/OS path the backup fails only through the checkin flag; with checkin
				// good, any returned message counts as a thaw failure.
				backupFailure = zosSplitter.isCheckinFailed();
				if (!backupFailure) {
					thawFailure = !additionalMessages.isEmpty();
					thawTimeoutFailure = wereThereAnyThawTimeoutFailures(oneSplitter);
				}
			}
			Log.info( this, METHOD,  "backup ID = " + backupID + " : backup failed = "  + backupFailure + ", thaw failed = " + thawFailure);

			/*
			 * Query or checkin failed - do a withdraw now on all volumes involved in the backup
			 */
			if (backupFailure) {				/* withdraw must be issued (best effort)  */
				// The splitters still hold RESERVATION or THAW at this point, so the action is
				// switched before the withdraw pass; the withdraw messages are appended to the
				// existing ones.
				setSplitterAction(splitters, BackupAction.REMOVE_RESERVATION);			/* start withdraws */
				Log.keyEvent(this, METHOD, "QUERY or CHECKIN FAILURE - starting " + splitters.size() + " threads with action=REMOVE_RESERVATION and backupID=" + backupID + "for session " + sessionName + ", role pair " + sequenceName, sessionName);
				executeAllAndWait(splitters);
				additionalMessages.addAll(getAllSplitterResults(splitters));
			}

			BackupResult backupResult = null;

			// A failed backup is still recorded with IWNR2801E and left invalid, so its per-volume
			// results can be inspected.
			if (backupFailure) {
				backupResult = new BackupResult("IWNR2801E", new String[]{sessionName}, backupID_date);

				// A log package is forced by default; the property turns that off.
				boolean disableAutoLogPackage = CSMConfiguration.get("csm.server.session.options.backup.disableLogPackageOnFailure",false);
				if(!disableAutoLogPackage) {
					Log.keyEvent(this, METHOD,"*************************** Backup failed...forcing log package *********************",sessionName);
					CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
					Log.keyEvent(this, METHOD,"*************************** Backup failed...forcing log package complete *********************",sessionName);
				}
			} else {
				// A thaw failure still yields a valid backup, since checkin succeeded. Only the
				// timeout variant forces a log package, and inside its own try so a failure there
				// cannot stop the backup from being recorded.
				if (thawFailure) {
					if (thawTimeoutFailure) {
						backupResult = new BackupResult("IWNR2823E", new String[]{sessionName, backupTimestamp}, backupID_date);
						try {
							Log.keyEvent(this, METHOD,"*************************** Backup failed...forcing log package *********************",sessionName);
							CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
							Log.keyEvent(this, METHOD,"*************************** Backup failed...forcing log package complete *********************",sessionName);
						} catch (Exception e) {
							Log.exception(this, METHOD, e);
						}
					} else {
						backupResult = new BackupResult("IWNR2824E", new String[]{sessionName, backupTimestamp}, backupID_date);
					}
				} else {
					backupResult = new BackupResult("IWNR2800I", new String[]{sessionName, backupTimestamp, String.valueOf(backupID)}, backupID_date);
				}
				// Every branch without a checkin failure, including thaw failures, marks the
				// backup valid and the pairs consistent.
				backupResult.setAllVolumesBackedUp(true);
				backupResult.setValid(true);
				setPairsConsistent = true;
			}
			// Collected after all stages, so each volume carries whatever message checkin or
			// getHwErrors set on it.
			Collection<BackupVolume> backupVolumes = buildMasterBackupVolList(boxlssList);

			backupResult.setSession(sessionName);
			backupResult.setBackupID(backupID);
			backupResult.setBackupTime(backupTimestamp);
			backupResult.setNumCopySets(backupVolumes.size());

			try {
				// A database failure here becomes IWNR2999E; the hardware backup exists at that
				// point, but no record of it is stored.
				backupMgr.addBackup(backupResult, backupVolumes);
			} catch (CSMDBException | SQLException e) {
				Log.exception(this, METHOD, e);
                throw new ControlException("IWNR2999E", new String[]{});
			}

			// On failure the stored state is resynchronized, and the record is removed again if
			// every volume failed, which also cancels the consistency update.
			if (backupFailure) {
				synchBackupsWithHardware(pairs, false, true);
				hwCmdInProgress.set(false);
				if (backupMgr.allBackupVolsFailed(backupID)) {		/* check to see if need to remove the backup */
					backupMgr.removeBackupResult(backupID);
					setPairsConsistent = false;
				}
			} else {				/* backup was successful so synch the backups with the hardware */
				// After success a query confirms the new backup unless disabled. It runs blocking,
				// or asynchronously on the query pool, in which case
				// synchBackupsWithHardwareCmdThread clears the in-progress flag when it ends.
				if(!CSMConfiguration.get("csm.server.safeguarded.disable_query_after_backup", false)) {
					boolean disableAsyncQuery = CSMConfiguration.get("csm.server.session.options.backup.disable_async_query", false);
					if (disableAsyncQuery) {
						synchBackupsWithHardware(pairs, false, true);
					} else {
						resetCmdInProgress = false;	/* query routine will reset the inprogress var */
						synchBackupsWithHardwareNoWait(pairs);
					}
				}
			}
			if (setPairsConsistent) {		/* we know we've had a successful backup so update database as consistent */
				pairsSetIsConsistent(pairs, true);
			}
			// Failures return the collected messages; success returns an empty array, and the
			// success result is only logged.
			if (backupFailure || thawFailure || thawTimeoutFailure) {
				Log.exit(this, METHOD, "Backup " + backupID + " failed for session " + sessionName + ", role pair " + sequenceName);
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
			}
			Log.message(this, METHOD, backupResult);
			Log.exit(this, METHOD, "Backup " + backupID + " successful for session " + sessionName + ", role pair " + sequenceName);
			return new CmdResult[]{};
		} catch (RMOperationFatalException e) {
            // Raised by executeAllAndWait when a pool is unavailable; it becomes the generic
            // IWNR2999E control error.
            Log.exception(this, METHOD, e);
            throw new ControlException("IWNR2999E", new String[]{});
		} finally {
			// Skipped only when the asynchronous query now owns clearing the flag.
			if (resetCmdInProgress) {
				hwCmdInProgress.set(false);
			}
		}
	}



    /**
     * Submits one SYNCH_WITH_HW splitter to the query pool and returns without waiting. The
     * splitter runs synchBackupsWithHardwareCmdThread, which clears hwCmdInProgress when it ends.
     */
    private void synchBackupsWithHardwareNoWait(final Collection<PairLocal> pairs) throws RMOperationFatalException {
    	final String METHOD = "syncBackupsWithHardwareNoWait";

        DriverSplitter thread = new DriverSplitter();
        thread.setPairList(pairs);
        thread.setAction(BackupAction.SYNCH_WITH_HW);

		try {
			getDriverSplitterExecutorService(BackupAction.QUERY_BACKUPS).submit(thread);
		} catch (IllegalStateException ise) {
	    	Log.exception(this, METHOD, ise);
			throw new RMOperationFatalException();
		}
    }


    /**
     * True as soon as one splitter flagged a thaw timeout; the order of the splitters does not
     * matter.
     */
    private boolean wereThereAnyThawTimeoutFailures(final Collection<DriverSplitter> splitters) {

    	final String METHOD = "wereThereAnyThawTimeoutFailures";

		for (DriverSplitter splitter : splitters) {
			if (splitter.isThawFailedDueToTimeout()) {
				Log.exit(this, "wereThereAnyThawTimeoutFailures", Boolean.valueOf(true));
				return true;
			}
		}
		Log.exit(this, "wereThereAnyThawTimeoutFailures", Boolean.valueOf(false));
		return false;
    }

	/**
	 * Issue a command to expire a backup operation on this consistency group.
	 *
	 * @param flags The CSM protocol flags for the command.
	 * @return An array of result messages
	 * @throws ControlException If errors occured during the expire.
	 */
	public CmdResult[] expire(CmdFlags flags, String timestamp) throws ControlException {

		final String METHOD = "expire";

		Log.entry(this, METHOD);

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		// The backup ID comes only from the option parameter. A missing parameter returns
		// IWNR2818E and a non-numeric one returns IWNR2812E, both before any lookup.
		String backupStr = getCmdFlagOptionParms(flags);
		int backupID = 0;

		if (backupStr == null) { /* in of itself, there are no parms */

			Log.exit(this, METHOD, "backupID not specified");
			additionalMessages.add(new CmdResult("IWNR2818E", new String[]{}));
            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
		} else {
			try {
				backupID = Integer.parseInt(backupStr);
				Log.info(this, METHOD, "backup ID = " + backupID + " for session " + sessionName + ", sequence " + sequenceName);

			} catch (NumberFormatException e) {
				Log.exception(this, METHOD, e);
				Log.exit(this, METHOD, "Invalid backup");
				additionalMessages.add(new CmdResult("IWNR2812E", new String[]{backupStr}));
                return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
            }
		}

		// Read before expiring so the success message carries the backup time. For an unknown ID
		// the insert stays "unknown time", and expireBackup itself reports IWNR2812E.
		BackupResult br = backupMgr.getBackup(backupID);
		String backupTime = "unknown time";
		if (br != null) {
			backupTime = br.getBackupTime();
		}

		// bypassStateCheck false makes expireBackup set and clear the in-progress flag around the
		// hardware work.
		boolean success = expireBackup(backupID, flags, timestamp, additionalMessages, false);

		if (success) {
			RMCmdResult msgResult = new RMCmdResult("IWNR2829I", new String[]{backupTime, String.valueOf(backupID), sessionName}, RMUtil.parseFormattedDate(timestamp));
			msgResult.setSession(sessionName);
			Log.message(this, METHOD, msgResult);
		}

		/* if there are no backups, the pairs are no longer consistent */
		if (backupMgr.getBackupInfo().getTotalNumBackups() == 0) {
			// When the last backup is gone, no restore point remains, so every pair of this driver
			// is marked not consistent.
			pairsSetIsConsistent(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), false);
		}

		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {

		Collection<CmdResult> additionalMessages;
		final String METHOD = "terminate";
		Log.entry(this, METHOD);

		additionalMessages = new ArrayList<CmdResult>();

		// The most recent backup ID is the target; 0 means there are no backups, and the method
		// returns with no messages.
		int backupID = backupMgr.getLastBackupID();
		if (backupID == 0) {
			Log.exit(this, METHOD, "There are no backups for session " + sessionName + " sequence " + sequenceName);
			return new CmdResult[]{};
		}
		// The terminate variant selects the volumes of the current pairs and always goes to the
		// hardware, even for a backup already marked IWNR2830E.
		boolean success = expireBackup(backupID, flags, timestamp, additionalMessages, false, true);

		if (success) {
			// Pairs lose their consistent flag only when the terminate expiry succeeded.
			pairsSetIsConsistent(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), false);
		}

		Log.exit(this, METHOD);
		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

	public CmdResult[] recoverBackup(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "recoverBackup";

		Log.entry(this, METHOD);
		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		// Without a parameter, only the initiate-background-copy option is accepted. It reuses the
		// last recovered backup ID and skips terminating the recovery relationships.
		String backupStr = getCmdFlagOptionParms(flags);
		int backupID = 0;
		boolean initBGC = false;
		if (backupStr == null) {

			// without a backupID only an initiate background copy request is allowed
			if (!isInitiateBackgroundCopy(flags)) {
				Log.exit(this, METHOD, "backupID not specified");
				additionalMessages.add(new CmdResult("IWNR2818E", new String[]{}));

	            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
			} else {
				Log.trace(this, METHOD, "This is an initiate background copy request");
				backupID = getBackupInfo().getLastRecoveredBackupID();
				backupStr = String.valueOf(backupID);
				initBGC = true;
			}
		} else {
			try {
				backupID = Integer.parseInt(backupStr);
				Log.info(this, METHOD, "backup ID = " + backupID + " for session " + sessionName + ", sequence " + sequenceName);
			} catch (NumberFormatException e) {
				Log.exception(this, METHOD, e);
				Log.exit(this, METHOD, "Invalid backup");
				additionalMessages.add(new CmdResult("IWNR2812E", new String[]{backupStr}));
	            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	        }
		}

		// An unknown ID gives IWNR2812E, an invalid backup gives IWNR2825E, and a backup with no
		// volumes gives IWNR2812E with the numeric ID, all before any hardware call.
		BackupResult backup = backupMgr.getBackup(backupID);
		if (backup == null) {
			Log.exit(this, METHOD, "Invalid backup");
			additionalMessages.add(new CmdResult("IWNR2812E", new String[]{backupStr}));
            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
        }
		if (!backup.isValid()) {
			Log.exit(this, METHOD, "Invalid backup");
			additionalMessages.add(new CmdResult("IWNR2825E", new String[]{backupStr, sessionName}));
            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
        }

		Collection<BackupVolume> volumesInBackup = backupMgr.getBackupVolumeList(backupID);
		if ((volumesInBackup == null) || (volumesInBackup.size() == 0)) {
			Log.exit(this, METHOD, "no volumes to recover");
			additionalMessages.add(new CmdResult("IWNR2812E", new String[]{String.valueOf(backupID)}));
            return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
        }

		try {
			/* the recovery relationships are only terminated first if this is not an initiate background copy request */

			Collection<DriverSplitter> splitters = createRecoveryFCDriverSplitters(BackupAction.TERM_RECOVERY, backupID, flags, timestamp);
			// One splitter is built per ESSFCDriver of the recovery sequence. They first terminate
			// the existing recovery relationships and are then reused for RECOVER; any termination
			// error ends the request with those results.
			if (!initBGC) {
				Log.info(this, METHOD,  "starting " + splitters.size() + " threads with action=TERM_RECOVERY for session " + sessionName + ", role pair " + backupRecoverySeq );
				executeAllAndWait(splitters);
				boolean failure = anySplitterError(splitters);
				if (failure) {
					additionalMessages = getAllSplitterResults(splitters);
					Log.exit(this, METHOD,  "errors removing the recovery relationships" );
	                return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
				}
			}

			/*
			 * Now issue the recovery
			 */
			setSplitterAction(splitters, BackupAction.RECOVER);
			// RECOVER runs on the same splitters, so their results accumulate with the termination
			// results.
			Log.info(this, METHOD,  "starting " + splitters.size() + " threads with action=RECOVER for session " + sessionName + ", role pair " + backupRecoverySeq );

			executeAllAndWait(splitters);
			boolean failure = anySplitterError(splitters);
			additionalMessages = getAllSplitterResults(splitters);
			RMCmdResult msgResult;
			if (failure) {
				// The recovered marker is cleared before any retry so a failed recover never
				// leaves an old marker behind.
				backupMgr.recoveredToBackup(0);
				Log.error(this, METHOD,  "errors recovering to backup ID " + backupID );

				// Reason 25 under code 0fb6 in an IWNR2114E result triggers one retry, but only
				// when the target is the newest recoverable backup: a fresh backup is taken first.
				if (didCmdFailWithSpecificReason(additionalMessages.toArray(new CmdResult[additionalMessages.size()]), HW_ERR_0FB6_REASON_25_ACTIVE_BACKUP)) {
					msgResult = new RMCmdResult("IWNR2828E", new String[]{sessionName, backup.getBackupTime()});
					Log.info(this, METHOD, "recovering to last backup - another backup is required");

					/* take a new backup and retry the recover */
					if (backupMgr.getBackupInfo().getLastRecoverableBackup().getBackupID() == backupID) {

						// The nested backup receives this command's flags. Because they carry the
						// backup ID as a parameter, its frequency check is skipped, and it sets
						// and clears hwCmdInProgress on its own.
						CmdResult[] result = backup(flags, timestamp);

						// The new backup counts as failed only when it returned messages and the
						// newest recoverable backup is still the same one, meaning no newer backup
						// was added.
						if ((result.length != 0) && (backupMgr.getBackupInfo().getLastRecoverableBackup().getBackupID() == backupID)) {

							Log.exit(this, METHOD,  "Backup failed prior to recover" );
							RMCmdResult backupCR = new RMCmdResult("IWNR2801E", new String[]{sessionName}, result);
							backupCR.setSession(sessionName);
							Log.message(this, METHOD, backupCR);

							additionalMessages.add(new CmdResult("IWNR2825E", new String[]{backupStr, sessionName}));

							additionalMessages.add(msgResult);
							Log.exit(this, METHOD,  "Backup failed prior to recover" );
			                return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
						} else {
							// Fresh splitters are built for the retry because the first set still
							// holds their error results and flags; the retry results replace the
							// earlier messages.
							Collection<DriverSplitter> retrySplitters = createRecoveryFCDriverSplitters(BackupAction.RECOVER, backupID, flags, timestamp);
							Log.info(this, METHOD,  "starting " + retrySplitters.size() + " threads with action=RECOVER for session " + sessionName + ", role pair " + backupRecoverySeq );
							executeAllAndWait(retrySplitters);
							failure = anySplitterError(retrySplitters);
							additionalMessages = getAllSplitterResults(retrySplitters);
						}
					}
				}
			}
			// On success the recovered ID is stored and the auto-backup monitor is told about the
			// recover; a failure in that notification is only logged.
			if (!failure) {
				backupMgr.recoveredToBackup(backupID);
				Log.info(this, METHOD,  "Recovered to backupID " + backupID );
				msgResult = new RMCmdResult("IWNR2814I", new String[]{sessionName, backup.getBackupTime()});

				try {
					getStateMgr().autoBackupEventOccurredforSession(AutoBackupMonitor.BackupOrRefreshEvent.SGC_RECOVER);		// record that a recover was performed
				}
				catch (Exception e) {
					Log.exception(this, METHOD, e);
				}
			} else {
				backupMgr.recoveredToBackup(0);
				Log.error(this, METHOD,  "errors recovering to backup ID " + backupID );
				msgResult = new RMCmdResult("IWNR2815E", new String[]{sessionName, backup.getBackupTime()});
			}
			msgResult.setSession(sessionName);
			Log.message(this, METHOD, msgResult);
			// Runs for both outcomes, so the last-recovered ID names the most recent attempt even
			// after a failed recover cleared the recovered marker.
			backupMgr.setLastRecoveredBackupID(backupID);
		} catch (RMOperationFatalException | CSMDBException | SQLException e) {

			Log.exception(this, METHOD, e);
            throw new ControlException("IWNR2999E", new String[]{});
		}

		Log.exit(this, METHOD);
		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

    public String getBackupRecoverySequence() {
        return backupRecoverySeq;
    }



    /**
     * Non-terminate form, used by expire, backup's max-count path and retention expiry.
     */
    private boolean expireBackup(int backupID, CmdFlags flags, String timestamp, Collection<CmdResult> additionalMessages, boolean bypassStateCheck) throws ControlException {
    	return expireBackup(backupID, flags, timestamp, additionalMessages, bypassStateCheck, false);
    }

	private boolean expireBackup(int backupID, CmdFlags flags, String timestamp, Collection<CmdResult> additionalMessages, boolean bypassStateCheck, boolean isTerminate) throws ControlException {
		final String METHOD = "expireBackup";

		boolean success = false;
		Date cmdTimestamp = RMUtil.parseFormattedDate(timestamp);

		Log.entry(this, METHOD);
		BackupResult backup = backupMgr.getBackup(backupID);

		if (backup == null) {
			Log.exit(this, METHOD, "Invalid backupID");
			additionalMessages.add(new CmdResult("IWNR2812E",new String[] {String.valueOf(backupID)}, cmdTimestamp));
        	return false;
        }

		/* verify that the backup does not belong to an active recovery relationship - takes into account if the target is available */
		int recoveredBackupID = backupMgr.getBackupInfo().getLastRecoveredBackupID();
		// The expiry is refused when the session is Target Available, a recover is recorded, this
		// backup is at or after the recovered one, and a recovery pair is shadowing. Example: with
		// recovered ID 1000, IDs 1000 and 1200 are refused and 900 is allowed.
		if (isTargetAvailableState() &&  (recoveredBackupID != 0) && (backupID >= recoveredBackupID) && isH1R1Shadowing() ) {
			Log.exit(this, METHOD, "backup is part of an active recovery relationship.");
			additionalMessages.add(new CmdResult("IWNR2822E",new String[] {backup.getBackupTime(), String.valueOf(backupID), sessionName}, cmdTimestamp));
			return false;
		}

		try {
			// Callers that already hold the flag or the session lock pass bypassStateCheck true,
			// so the flag is neither set nor cleared here.
			if (!bypassStateCheck) {
				hwCmdInProgress.set(true);
			}
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			HashMap<Integer, Collection<BackupVolume>> volsByBackupID = null;

			// The map keys are hardware IDs, so one expiry may target several of them. The
			// terminate path limits the volumes to the current pairs.
			if (isTerminate) {
				volsByBackupID = backupMgr.getVolumesToExpireByBackupID(backupID, pairs);
			} else {
				volsByBackupID = backupMgr.getVolumesToExpireByBackupID(backupID);
			}

			// IWNR2830E is the key processHwAutoRoll stores after it has already removed the
			// backup on the hardware, so it is treated as done without another hardware call.
			if (!isTerminate && backup.isMessage("IWNR2830E")) {		/* if the expiration has already been complete, just treat as a successful expire */
				success = true;
			} else {
				success = expireBackupOnHW(backup, flags, timestamp, volsByBackupID, additionalMessages);
			}

			if (success) {
				// The stored record is expired only after the hardware step succeeded; on failure
				// it stays and IWNR2809E is added.
				backupMgr.expireBackup(backupID);
			} else {
				RMCmdResult errorMsg = new RMCmdResult("IWNR2809E", new String[]{backup.getBackupTime(), sessionName}, cmdTimestamp);
				errorMsg.setSession(sessionName);
				additionalMessages.add(errorMsg);
			}
			if (!bypassStateCheck) {

				// A failed expiry may have removed some groups but not others, so the stored state
				// is resynchronized unless disabled.
				if (!success) {
					if(!CSMConfiguration.get("csm.server.safeguarded.disable_query_after_expire", false)) {
						synchBackupsWithHardware(pairs, false, true);
					}
				}

				hwCmdInProgress.set(false);
			}

		} finally {
			if (!bypassStateCheck) {
				hwCmdInProgress.set(false);
			}
		}

		Log.exit(this, METHOD);
		return success;
	}

	private boolean expireBackupOnHW(BackupResult backup, CmdFlags flags, String timestamp, HashMap<Integer, Collection<BackupVolume>> volsByBackupID, Collection<CmdResult> additionalMessages) throws ControlException {
		final String METHOD = "expireBackupOnHw";

		Log.entry(this, METHOD);
		Collection <DriverSplitter> splitters = new ArrayList<DriverSplitter>();
		boolean failure = true;

		// Volumes are regrouped per hardware backup ID and box/LSS, and each group gets a
		// REMOVE_CG splitter. All groups for all IDs run in a single parallel pass.
		for (Map.Entry<Integer, Collection<BackupVolume>> set : volsByBackupID.entrySet()) {
			Collection<BoxLSSVolumes> boxlssList = buildBoxLSSList(set.getValue());
			int backupIDForHW = set.getKey();

			for (BoxLSSVolumes volList : boxlssList) {
				DriverSplitter ds = new DriverSplitter(backupIDForHW, volList, flags, timestamp, sessionName);
				ds.setAction(BackupAction.REMOVE_CG);
				splitters.add(ds);
			}
		}
		try {
			executeAllAndWait(splitters);
			failure = anySplitterError(splitters);
			if (failure) {
				additionalMessages.addAll(getAllSplitterResults(splitters));
			}
		} catch (RMOperationFatalException e) {
			Log.error(this, METHOD, "ERROR" );
            throw new ControlException("IWNR2999E", new String[]{});
		}

		// An empty map creates no splitters, so nothing reports an error and the expiry counts as
		// successful.
		return !failure;
	}

	public void pairsSetIsConsistent(Collection<PairLocal> pairs, boolean isConsistent) {

		final String METHOD = "pairsSetIsConsistent";

		Log.info(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName + ", isConsistent = " + isConsistent);

		/* if no pairs are passed in, collect the pairs from the valid backups */
		if ((pairs == null) && (isConsistent)) {
			// A null list with isConsistent true is replaced by the pairs behind every valid
			// backup's volumes, looked up with the volume ID as both source and target. With
			// isConsistent false the list must not be null.
			pairs = new ArrayList<PairLocal>();
			for (BackupResult bu : backupMgr.getAllBackups()) {
				if (bu.isValid()) {
					Collection<BackupVolume> backupVols = backupMgr.getBackupVolumeList(bu.getBackupID());
					for (BackupVolume vol : backupVols) {
						PairLocal pair = Repository.pair.findPair(vol.getVolumeID(), vol.getVolumeID(), sessionName);
						if (!pairs.contains(pair)) {
							pairs.add(pair);
						}
					}
				}
			}
		}

		Collection<PairExtended> pairsEx = new ArrayList<PairExtended>(pairs.size());
		for (PairLocal p : pairs) {

			/* we only need to update the db if the state of the is consistent flag needs to be changed */
			if (p.getIsConsistent() != isConsistent) {
				// Only pairs whose flag actually changes are written, so repeated calls cost no
				// database updates.
				PairExtended pair = new PairExtended(p);
				pair.setNewIsConsistent(isConsistent);
				pairsEx.add(pair);
			}
		}
		updatePairsInDB(pairsEx);

	}

	private boolean waitBeforeCheckin(final Collection<DriverSplitter> splitters) {

		String METHOD = "waitBeforeCheckin";
		Log.entry(this, "waitBeforeCheckin");

		boolean waitComplete = false;
		// The fixed wait defaults to 300 seconds; a per-session property of 0 or more overrides
		// it, and -1 means no override.
		int waitTimeSeconds = CSMConfiguration.get("csm.server.session.options.backup.default_cg_create_delay", 300);

		int sessionOverride = CSMConfiguration.get("csm.server.session.options.backup.waitInSeconds." + this.sessionName, -1);
		// Choose between a fixed sleep and query polling; polling is capped at
		// maxWaitCacheScanQuery seconds, 600 by default.
		boolean disableCacheScanQuery = CSMConfiguration.get("csm.server.options.backup.disableCacheScanQuery",false);
		boolean disableZosQuery = CSMConfiguration.get("csm.server.session.options.backup.disableZOSCacheScanQuery",false);
		int maxWaitCacheScanQuery = CSMConfiguration.get("csm.server.options.backup.maxWaitForCacheScanQuery",600);

		boolean zosAssoc = getZosAssociation();

		StateMgr sm = getStateMgr();
		PreparingBackupMessage pbm = new PreparingBackupMessage(this.sequenceName);

		try {

			// Fixed-sleep mode never queries the hardware; a value of 0 skips the sleep. An
			// interrupt only shortens the wait.
			if (disableCacheScanQuery) {
				sm.addStatusMessage(pbm);

				waitComplete = true;
				if (sessionOverride >= 0) {
					waitTimeSeconds = sessionOverride;
				}
				Log.keyEvent(this, "backup", "waiting " + waitTimeSeconds + " for reservation scans to complete.", this.sessionName);
				if (waitTimeSeconds > 0) {
					try {
						Thread.sleep(waitTimeSeconds * 1000);
					} catch (InterruptedException e) {
						Log.exception(this, "backup", e);
					}
				}
			} else {
				// Polling runs here unless a z/OS system is associated and its query is not
				// disabled. In that case nothing happens here and false is returned, so the
				// combined z/OS call performs the query instead.
				if (!zosAssoc || disableZosQuery) {
					waitComplete = true;
					sm.addStatusMessage(pbm);

					/* wait for the cg cache scan to complete, using queries */
					Log.keyEvent(this, "backup", "waiting for reservation scan queries to complete", this.sessionName);

					boolean scansComplete = false;
					boolean scansFailedToCompleteInTime = false;
					Date beforeQueries = new Date();

					// Clones carry the same volume groups without the action or results of the
					// originals, so polling cannot overwrite the state the later checkin pass
					// relies on.
					Collection<DriverSplitter> clonedSplitters = cloneSplitters(splitters);

					int i = 1;
					// Queries run back to back with no pause between rounds; the loop ends when no
					// queried volume is in state 1 or when the time limit passes.
					while (!scansComplete && !scansFailedToCompleteInTime) {
						Date newQueryTime = new Date();
						long timePassed = newQueryTime.getTime() - beforeQueries.getTime();
						// The limit is multiplied as a long; with 600 seconds, polling stops once
						// 600,000 ms have passed since the first query.
						if (timePassed < maxWaitCacheScanQuery * 1000L) {

							Log.debug(this, "waitBeforeCheckin", "query number for cache scan completion on session " + this.sessionName + ": " + i);
							// Results from the previous round are dropped so each round judges
							// only fresh answers.
							clearSplitterResults(clonedSplitters);			/* remove the previous query results */
							try {
								// An exception in one round is logged and polling continues until
								// the time limit.
								if (!areAnyVolumesInGivenSGCRelationshipState(clonedSplitters, 1)) {
									scansComplete = true;
								}
							} catch (Exception e) {
								Log.exception(this, "waitBeforeCheckin", e);
							}
						} else {
							Log.keyEvent(this, "waitBeforeCheckin", "cache scan queries took longer than the max time of " + maxWaitCacheScanQuery + " seconds allowed)", this.sessionName);
							scansFailedToCompleteInTime = true;
						}
						i++;
					}
					Date afterQueries = new Date();

					long resTimeMillis = afterQueries.getTime() - beforeQueries.getTime();
					Log.keyEvent(this, "waitBeforeCheckin", "cache scan queries executed in approximately " + resTimeMillis/1000 + " secs (" + resTimeMillis + " milliseconds)", this.sessionName);
				}
			}
		} catch (Throwable e) {
			Log.exception(this, "waitBeforeCheckin", e);
		} finally {
			// The status message is removed even when polling threw.
			sm.removeStatusMessage(pbm);
		}

		Log.exit(this, "waitBeforeCheckin", "wait bypassed = " + !waitComplete);

		// True means this method waited or polled; false means the wait was left to the combined
		// z/OS call.
		return waitComplete;
	}

	private Collection<DriverSplitter> cloneSplitters(final Collection<DriverSplitter> splitters) {

		// Copies only the constructor arguments; actions, results and flags start empty in each
		// copy.
		ArrayList<DriverSplitter> clonedList = new ArrayList<DriverSplitter>(splitters.size());
		for (DriverSplitter splitter : splitters) {
			clonedList.add(splitter.clone());
		}
		return clonedList;
	}

	private void clearSplitterResults(final Collection<DriverSplitter> splitters) {

		for (DriverSplitter splitter : splitters) {
			splitter.clearResults();
		}
	}

	/**
	 * Return-code string compared in areAnyVolumesInGivenSGCRelationshipState: an IWNH1002E volume
	 * error with this return code is not counted as a volume still in the polled state.
	 */
	public static String FIRST_RESERVATION_SENSE = "00000000-00000000-00000000-00000000-00000000-00000000-00000000-00000000";
	/*
	 * Queries the volumes of the splitters and returns whether any volume is still in the given SGC relationship state.
	 * Splitters without such a volume are removed from the collection.
	 */
	private boolean areAnyVolumesInGivenSGCRelationshipState(final Collection<DriverSplitter> splitters, int safeguardedCopyVolumeRelationshipState) throws RMOperationFatalException {

		String METHOD = "areAllVolumesInGivenSGCRelationshipState";

		Log.entry(this, "areAllVolumesInGivenSGCRelationshipState");

		// Every remaining splitter is switched to a query, which also routes the pass to the query
		// pool.
		setSplitterAction(splitters, BackupAction.QUERY_BACKUPS);
		executeAllAndWait(splitters);

		boolean anyVolumesInGivenState = false;
		Iterator<DriverSplitter> splitterIterator = splitters.iterator();
		while (splitterIterator.hasNext()) {
			DriverSplitter splitter = splitterIterator.next();

			boolean anyInGivenStateInSplitter = false;
			for (CmdResult result : splitter.allResults) {
				// Errors and other result types are mostly ignored, but an error query result
				// whose volume reports IWNH1002E with a different return code keeps its group in
				// the polling set.
				if ((result == null) || (result.isError()) || !(result instanceof QuerySGCVolumesResult)) {
					if ((result != null) && (result.isError()) && (result instanceof QuerySGCVolumesResult)) {
						QuerySGCVolumesResult[] theQueryResults = ((QuerySGCVolumesResult) result).getTheResults();
						if ((theQueryResults != null) && (theQueryResults.length != 0)) {
							for (QuerySGCVolumesResult volResult : theQueryResults) {
								if ((volResult != null) && (volResult.isError()) && ("IWNH1002E".equals(volResult.getMsgKey()))
										&& !FIRST_RESERVATION_SENSE.equals(volResult.getStringReturnCode()) ) {
									anyVolumesInGivenState = true;
									anyInGivenStateInSplitter = true;
									break;
								}
							}
						}
					}
				} else {
					// A successful query marks its group as still in the state when any non-error
					// volume has the given relationship state; one such volume ends the scan of
					// that group.
					QuerySGCVolumesResult[] theQueryResults = ((QuerySGCVolumesResult) result).getTheResults();

					if ((theQueryResults == null) || (theQueryResults.length == 0)) {
						continue;
					} else {
						for (QuerySGCVolumesResult volResult : theQueryResults) {

							if ((volResult == null) || (volResult.isError())) {
								continue;
							}

							if (volResult.getSgcRelationshipState() == safeguardedCopyVolumeRelationshipState) {
								Log.debug(this, "areAllVolumesInGivenSGCRelationshipState", "Found volume " + volResult.getVolume().getElementID() + " was still in a cache scan in progress state for session " + this.sessionName);
								anyVolumesInGivenState = true;
								anyInGivenStateInSplitter = true;
								break;
							}
						}
					}
				}
			}		/* for all sg results loop */
			// Groups that are done are dropped, so the next round queries only groups still
			// scanning. Example: with four groups and two still scanning, round two sends two
			// queries.
			if (!anyInGivenStateInSplitter) { 			/* if no volumes found in this splitter, no need to query again */
				Log.debug(this, METHOD, "Removing splitter from list to query as no volumes are in the given state: " + splitter.toString());
				splitterIterator.remove();
			}
		}

		Log.exit(this, "areAllVolumesInGivenSGCRelationshipState", "found volumes in the given state: " + anyVolumesInGivenState);
		return anyVolumesInGivenState;
	}

	private void waitBeforeThaw() {
		// Per-session delay before thaw, default 0; only positive values sleep, and an interrupt
		// only shortens the wait.
		int waitTimeSeconds = CSMConfiguration.get("csm.server.session.options.backupThaw.waitInSeconds." + this.sessionName, 0);
		if (waitTimeSeconds > 0) {
			try {
				Log.keyEvent(this, "backup", "waiting " + waitTimeSeconds + " before issuing thaw", this.sessionName);
				Thread.sleep( waitTimeSeconds * 1000);
			} catch (InterruptedException e) {
				Log.exception(this, "backup", e);
			}
		}
	}


	private void executeAllAndWait(final Collection<DriverSplitter> splitters) throws RMOperationFatalException {

		final String METHOD = "executeAllAndWait";
		// If invokeAll is interrupted, this list stays empty and the method returns without
		// waiting; the interrupt flag is restored for the caller.
		List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();

		try {
			// The pool comes from the first splitter with a non-null action, so one call must not
			// mix query splitters with other actions.
			BackupAction action = getSplitterAction(splitters);
			ExecutorService eService = getDriverSplitterExecutorService(action);
			// invokeAll blocks until every splitter has returned or thrown. The get calls below
			// only surface unchecked exceptions, which are logged and not turned into splitter
			// errors.
			splitterFutures = eService.invokeAll(splitters);
		} catch (InterruptedException ie) {
			Log.exception(this, "runOperation", ie);
			Thread.currentThread().interrupt();
		} catch (IllegalStateException ise) {
	    	Log.exception(this, METHOD, ise);
			throw new RMOperationFatalException();
		}

		for (Future<Void> future : splitterFutures) {
			try {
				future.get();
			} catch (InterruptedException ie) {
				Log.exception(this, "runOperation", ie);
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				Log.exception(this, "runOperation", e);
			}
		}
	}

	/**
	 * Returns null for a null or empty collection, or when no splitter has an action set.
	 */
	private BackupAction getSplitterAction(final Collection<DriverSplitter> splitters) {

		if (splitters != null) {
			for (DriverSplitter splitter : splitters) {
				if (splitter.getAction() != null) {
					return (splitter.getAction());
				}
			}
		}
		return null;
	}

	/**
	 * A splitter counts as an error when it reports an error or failure, or when it is not skipped
	 * and has not finished; warnings never count.
	 */
	private boolean anySplitterError(final Collection<DriverSplitter> splitters) {


		boolean isError = false;
		for (DriverSplitter splitter : splitters) {
			if (!splitter.skip && !splitter.isFinished()) {
				isError = true;
				Log.trace(this, "getAllSplitterErrors", "A backup thread has not yet finished but we are attempting to read results from it!");
			}
			if (splitter.isError || splitter.isFailed ) {
				isError = true;
			}
		}
		return isError;
	}

	private void setSplitterAction(final Collection<DriverSplitter> splitters, BackupAction next) {

		for (DriverSplitter splitter : splitters) {
			splitter.setAction(next);
		}
	}

	/**
	 * Each splitter's results accumulate across stages unless cleared, so this returns every
	 * message since the splitters were built.
	 */
	private Collection<CmdResult> getAllSplitterResults(final Collection<DriverSplitter> splitters) {
		Collection<CmdResult> allResults = new ArrayList<CmdResult>();
		for (DriverSplitter splitter : splitters) {
			allResults.addAll(splitter.allResults);
		}
		return allResults;
	}

	/**
	 * Only FlashCopy drivers of the recovery sequence get a splitter; they carry no volume group,
	 * because the FC driver chooses its own volumes.
	 */
	private Collection<DriverSplitter> createRecoveryFCDriverSplitters(final BackupAction action, int backupID, CmdFlags flags, String timestamp) {

		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(backupRecoverySeq, sessionName);
		Collection<DriverSplitter> splitters = new ArrayList<DriverSplitter>();

		for (DriverLocal dl : drivers) {
			DriverControl dc = dl.getCgInfo();
			if (dc instanceof ESSFCDriver) {				/* only FC driver is needed for this command */
				DriverSplitter ds = new DriverSplitter(backupID, null, flags, timestamp, sessionName);
				ds.setAction(action);
				ds.setFcDriver((ESSFCDriver) dc);
				splitters.add(ds);
			}
		}
		return splitters;
	}

	private Collection<BackupVolume> buildMasterBackupVolList(final Collection<BoxLSSVolumes> boxlssList) {

		Collection<BackupVolume> masterList = new ArrayList<BackupVolume>();
		for (BoxLSSVolumes boxlss : boxlssList) {
			masterList.addAll(boxlss.getBackupVolumes());
		}
		return masterList;
	}

	/**
	 * Builds four CCW buffers for one group, in this order: reservation, query, checkin, thaw. The
	 * first non-INFO preparation result ends the method and is returned as its only message. A
	 * result of the wrong type throws IWNR2999E, and a CSMException becomes a message with the
	 * translated ID.
	 */
	private CmdResult[] prepareBackupCCWs(int backupID, CmdFlags flags, BoxLSSVolumes sourceInfo) throws ControlException, DriverHasNoPairsException {

		final String METHOD = "prepareBackupCCWs";
		String sBox = sourceInfo.getSourceBox();
		int sLSS = sourceInfo.getSourceLSS();
		int sSSID = sourceInfo.getSourceSSID();
		int[] sCCAs = sourceInfo.getSrcCCAs();

		Log.entry(this, "prepareBackupCCWs");
		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

        // An empty group throws DriverHasNoPairsException, which DriverSplitter.call() records as
        // noPairs rather than as an error.
        if (sCCAs.length == 0) {
    		Log.exit(this, "prepareBackupCCWs");
            throw new DriverHasNoPairsException();
        }
		try{
			ESSMgrInterface proxy = hwGetProxy();

			/*
			 * Reservation CCW
			 */
			FCFlags reserveFlags = buildFCFlags(1, flags);
			reserveFlags.addOption(11);

			reserveFlags.addOption(15);

			Log.info(this, METHOD, "Prepping FC reservation command for session " + sessionName + " with the following parameters:",
				buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, reserveFlags));
			CommandResult hwResult = proxy.prepFCCommand(backupID, reserveFlags, sBox, sLSS, sCCAs, 0, null);

			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());

			if (hwResult.getResultType() != CmdResult.INFO) {
				additionalMessages.add(hwResult);
				Log.exit(this, METHOD,  "error building reservation ccw" );
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);		//something went wrong
			}
			// Only a CCWBufferResult carries a buffer; the stored buffer is sent later without
			// being rebuilt.
			if (hwResult instanceof CCWBufferResult) {
				sourceInfo.setReservationCCW(((CCWBufferResult) hwResult).getCcwBuffersLocal());
			} else {
			    Log.exit(this, METHOD,  "error retrieving CCW" );
			    throw new ControlException("IWNR2999E", new String[]{});
			}

			/*
			 * Query CCW
			 */
			Log.info(this, METHOD, "Prepping query command for session " + sessionName + " with the following parameters:",
				 buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs));
			// The query CCW is used only in the combined z/OS call; the separate path queries
			// through hwQueryVolumes.
			hwResult = proxy.prepQuerySGCVolumesCommand(sBox, sLSS, sCCAs);
			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());

			if (hwResult.getResultType() != CmdResult.INFO) {
				additionalMessages.add(hwResult);
				Log.exit(this, METHOD,  "error building query ccw" );
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);			//something went wrong
			}
			if (hwResult instanceof CCWBufferResult) {
				sourceInfo.setQueryCCW(((CCWBufferResult) hwResult).getCcwBuffersLocal());
			} else {
			    Log.exit(this, METHOD,  "error retrieving CCW" );
			    throw new ControlException("IWNR2999E", new String[]{});
			}

			/*
			 * Checkin CCW
			 */
			SGCFlags checkinFlags = buildSGCFlags(1, flags);

			// The bitmap option depends on the same property that invokeCheckinCCW reads, so the
			// prepared and sent flags agree while the property is unchanged.
			if (CSMConfiguration.get("com.ibm.csm.client.CSMClientConfig.ESSBackupCmdFlagOption.ENABLE_BITMAP", true)) {
				checkinFlags.addOption(18);
				Log.info(this, METHOD, "bitmap used for checkin of backup "+ backupID + " in session " + sessionName);

			}

			Log.info(this, METHOD, "Prepping FC checkin command for session " + sessionName + " with the following parameters:",
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, checkinFlags));
			hwResult = proxy.prepCheckinCommand(backupID, checkinFlags, sBox, sLSS, sCCAs);

			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());

			if (hwResult.getResultType() != CmdResult.INFO) {
				additionalMessages.add(hwResult);
				Log.exit(this, METHOD,  "error building checkin ccw" );
				return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);			//something went wrong
			}
			if (hwResult instanceof CCWBufferResult) {
				sourceInfo.setCheckinCCW(((CCWBufferResult) hwResult).getCcwBuffersLocal());
			} else {
			    Log.exit(this, METHOD,  "error retrieving CCW" );
			    throw new ControlException("IWNR2999E", new String[]{});
			}

            /*
             * Thaw CCW
             */
            FreezeThawFlags thawFlags = new FreezeThawFlags(2);
			 // The prepared thaw buffer carries option 13 in addition to 67 and 9; invokeThawCCW
			 // sends the buffer with only 67 and 9 in its flag object.
			 thawFlags.addOption(67);
			 thawFlags.addOption(9);
			 thawFlags.addOption(13);

			Log.info(this, METHOD, "Prepping thaw command for session " + sessionName + " with the following parameters:",
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, thawFlags));
            // Thaw is addressed by SSID rather than by volume list.
            hwResult = proxy.prepFreezeThawCommand(backupID, thawFlags, sBox, sLSS, sSSID);

            Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());
            if (hwResult.getResultType() != CmdResult.INFO) {
                additionalMessages.add(hwResult);
                Log.exit(this, METHOD,  "error building thaw ccw" );
                return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);			//something went wrong
            }
            if (hwResult instanceof CCWBufferResult) {
                sourceInfo.setThawCCW(((CCWBufferResult) hwResult).getCcwBuffersLocal());
            } else {
                Log.exit(this, METHOD,  "error retrieving CCW" );
                throw new ControlException("IWNR2999E", new String[]{});
            }

		} catch(CSMException e) {
	    	// The hardware exception is turned into a result carrying only its message ID, so the
	    	// splitter's error count marks the group failed.
	    	HWException hwe = hwProxyException(e);
	    	Log.exception(this, METHOD, hwe);
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);
	        return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
    	}

		Log.exit(this, "prepareBackupCCWs");

        return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}



	/**
	 * Packs the CCWs into flat parallel arrays grouped by stage: all queries, then all checkins,
	 * then all thaws. It sends them in one synchronous call and reads the results back by the same
	 * offsets. Example with three groups and a query: indexes 0–2 are queries, 3–5 checkins and
	 * 6–8 thaws; without the query, 0–2 are checkins and 3–5 thaws.
	 */
	private Collection<CmdResult> invokeCheckinThawOnZos(Collection<BoxLSSVolumes> boxlssList,
			int backupID, DriverSplitter resultsSplitter, boolean bypassQuery) throws ControlException {

		final String METHOD = "invokeCheckinThawOnZos";

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		Log.entry(this, "invokeCheckinThawOnZos");

		int numLss = boxlssList.size();
		int numGroups = NUMBER_GROUPS;
		if (bypassQuery) {
			numGroups--;
		}
		int numCCWs = numLss * numGroups;
		// Stays 0 when the query is bypassed; with the query it becomes maxWaitForCacheScanQuery
		// seconds, 600 by default.
		int timeout = 0;
		CCWBuffer[] ccwGroups = new  CCWBuffer[numCCWs];
		String[] boxNames = new String[numCCWs];
		int[] lss = new int[numCCWs];
		int[][] volIDs = new int[numCCWs][];
		BoxLSSVolumes[] boxlss = new BoxLSSVolumes[numCCWs];
		CommandResult[] hwResult = null;
		StringBuffer traceInfo = new StringBuffer();
		int i = 0;

		if (!bypassQuery) {

			for (BoxLSSVolumes entry : boxlssList) {  				/* stuff the query ccws into the ccw array */
				ccwGroups[i] = entry.getQueryCCW();
				boxNames[i] = entry.getSourceBox();
				lss[i] = entry.getSourceLSS();
				volIDs[i] = entry.getSrcCCAs();
				// The parallel boxlss entry lets each result index find its group's volume map
				// when errors are decoded.
				boxlss[i] = entry;			/* for future message hw error handling */
				traceInfo.append(" box:").append(boxNames[i]).append(", lss:").append(lss[i]).append(" | ");
				i++;
			}

			timeout = CSMConfiguration.get("csm.server.options.backup.maxWaitForCacheScanQuery", 600);

			Log.info(this, METHOD, "invoking query ccw  with a timeout of " + timeout + " for session " + sessionName + " for " + traceInfo.toString() );
			traceInfo = new StringBuffer();
		}

		for (BoxLSSVolumes entry : boxlssList) {  				/* stuff the checkin ccws into the ccw array */
			ccwGroups[i] = entry.getCheckinCCW();
			boxNames[i] = entry.getSourceBox();
			lss[i] = entry.getSourceLSS();
			volIDs[i] = entry.getSrcCCAs();
			boxlss[i] = entry;			/* for future message hw error handling */
			traceInfo.append(" box:").append(boxNames[i]).append(", lss:").append(lss[i]).append(" | ");
			i++;
		}
		Log.info(this, METHOD, "invoking checkin ccw for session " + sessionName + " for " + traceInfo.toString() );
		traceInfo = new StringBuffer();

		for (BoxLSSVolumes entry : boxlssList) {  				/* stuff the thaw ccws into the ccw array */
			ccwGroups[i] = entry.getThawCCW();
			boxNames[i] = entry.getSourceBox();
			lss[i] = entry.getSourceLSS();
			// Thaw entries carry no volume IDs because the thaw addresses the whole SSID.
			volIDs[i] = null;						/* no volids needed in the thaw ccw */
			boxlss[i] = entry;			/* for future message hw error handling */
			traceInfo.append(" box:").append(boxNames[i]).append(", lss:").append(lss[i]).append(" | ");
			i++;
		}
		Log.info(this, METHOD, "invoking thaw ccw for session " + sessionName + " for " + traceInfo.toString() );

		try{
			ESSMgrInterface proxy = hwGetProxy();
			Log.keyEvent(this, METHOD, "******issuing Query/Checkin/Thaw to IOS for session " + sessionName, sessionName);
			hwResult = proxy.invokeSyncPITCopyFreezeThawCommand(ccwGroups, boxNames, lss, volIDs, timeout);
			Log.keyEvent(this, METHOD, "******completed Query/Checkin/Thaw to IOS for session " + sessionName, sessionName);
			boolean checkinFailed = false;

			int numResults = hwResult.length;		// should be the same number as CCWs

			// A result count that does not match the CCW count cannot be mapped back to groups, so
			// the backup fails with IWNR2836E plus every raw result.
			if (numResults != numCCWs) {			/* internal error since the number of results should be the same as the number of CCWs sent */
				resultsSplitter.setCheckinFailed(true);
				Log.info(this, METHOD, String.valueOf(numResults) + " results received. This is less than expected. An internal error must have occurred");
				CmdResult zError = new CmdResult("IWNR2836E", new String[]{sessionName});
				additionalMessages.add(zError);
				for (CommandResult result : hwResult) {
					additionalMessages.add(result);
				}
				Log.exit(this, METHOD,  "Backup failed" );
				return additionalMessages;
			}

			i = 0;
			int endOfGroupResults = numLss;
			if (!bypassQuery) {
				Collection<CmdResult> queryCmdResults = new ArrayList<CmdResult>();
				// Any failed query stops processing. Checkin was never reached, so only the
				// query's per-volume results, or its overall result when there are none, are
				// returned and checkin is marked failed.
				for (i = 0; i < endOfGroupResults; i++) {

					Log.info(this, METHOD, "Query Command result: " + hwResult[i].getMsgKey() + ", session: " + sessionName + ", box " + boxNames[i] + " and lss " + lss[i]);

					/* if the query failed, the checkin was never reached */
					if ((hwResult != null) && (!hwResult[i].isSuccessful())) {
 						// Per-volume results are preferred so the messages name the volumes that
 						// were still scanning.
 						CommandResult[] volumeResults = hwResult[i].getTheResults();
						if (volumeResults != null) {
							for (CommandResult volResult : volumeResults) {
								queryCmdResults.add(volResult);
							}
						} else {
							queryCmdResults.add(hwResult[i]);
						}
						resultsSplitter.setCheckinFailed(true);
						Log.keyEvent(this, METHOD, "Query for Cache Scan Complete FAILED for session ", sessionName);
						Log.exit(this, METHOD,  "Query for cache scan complete failed" );
						return queryCmdResults;
					}
				}
				endOfGroupResults = endOfGroupResults + numLss;		/* end of checkin results */
			}

			/*
			 * Process the checkin
			 */
			int checkinIndex = i;
			// Checkin results occupy the slots after the queries, or the first slots when the
			// query was bypassed.
			Collection<CmdResult> checkinCmdResults = new ArrayList<CmdResult>();

			for (i = checkinIndex; i < endOfGroupResults; i++) {

				Log.info(this, METHOD, "Checkin Command result: " + hwResult[i].getMsgKey() + ", session: " + sessionName + ", box " + boxNames[i] + " and lss " + lss[i]);

				// checkinBitMapUsed is true here, so each INFO volume gets IWNR2805E; when the
				// whole group succeeds, setVolumeResults then replaces those keys with IWNR2819I.
				Collection<CmdResult> messages = getHwErrors(hwResult[i], boxlss[i].getSourceIDMap(), true, false, null, true);
				checkinCmdResults.addAll(messages);
				if (messages.isEmpty()) {
					setVolumeResults(boxlss[i].getBackupVolumes(), "IWNR2819I", backupID);
				} else {
					checkinFailed = true;
				}
				// Runs for failed groups too, marking only the volumes whose result holds no
				// error.
				setCheckInSuccessful(boxlss[i].getBackupVolumes());
			}
			Log.info(this, METHOD, "Checkin failed " + checkinFailed);
			// One flag covers all groups, so a checkin failure on any LSS suppresses thaw errors
			// for every LSS below.
			resultsSplitter.setCheckinFailed(checkinFailed);

			int thawIndex = i;
			Collection<CmdResult> thawCmdResults = new ArrayList<CmdResult>();
			for (i = thawIndex; i < numCCWs; i++) {

				Log.info(this, METHOD, "Thaw Command result: " + hwResult[i].getMsgKey() + ", session: " + sessionName + ", box " + boxNames[i] + " and lss " + lss[i]);

				// A thaw error is reported as IWNR2753E plus the raw result only when no checkin
				// failed.
				if ((hwResult != null) && (!hwResult[i].isSuccessful())) {		/* did the thaw fail */

					if (!checkinFailed ) {			/* if the checkin was marked as failure, ignore the thaw error */

						// The LSS is shown in hex, so LSS 26 appears as 0x1a.
						String lssInHex = "0x" + Integer.toHexString(lss[i]);
						CmdResult failureResult = new CmdResult("IWNR2753E", new String[]{sessionName, lssInHex});
						Log.info(this, METHOD, "Thaw failed for " + sessionName + " driver = "  + driverName + " on box "  + boxNames[i] + " and lss " + lss[i]);
						thawCmdResults.add(failureResult);
						thawCmdResults.add(hwResult[i]);		// add thaw failure result
					} else {
						String hwError = hwResult[i] != null ?  hwResult[i].toString() : null;
						Log.info(this, METHOD, "The thaw for " + sessionName + " driver = "  + driverName + " on box "  + boxNames[i] + " and lss " + lss[i]
								+ " failed but the checkin was marked as failed so ignoring error: " + hwError);
					}
				} else {
					Log.info(this, METHOD, "Thaw was successful for " + sessionName + " driver = "  + driverName + " on box "  + boxNames[i] + " and lss " + lss[i]);
				}

				/* if the thaw failure is because of a timeout, we must set a different backup result */
				if (resultsSplitter.didThawFailDueToTimeout(thawCmdResults.toArray(new CmdResult[thawCmdResults.size()]))) {
					// The check reruns on all thaw errors gathered so far; once a timeout is found
					// the flag stays set.
					resultsSplitter.setThawFailedDueToTimeout(true);
				}
			}
			additionalMessages.addAll(checkinCmdResults);		/* add checkin failure msgs if any */
			additionalMessages.addAll(thawCmdResults);			/* add thaw failure msgs if any */

		} catch(CSMException e) {
				HWException hwe = hwProxyException(e);
				Log.exception(this, METHOD, hwe);

				CmdResult cr = new CmdResult();
				cr.setMsgKey(hwe.msgID);
				additionalMessages.add(cr);
				// A failure of the call itself marks checkin failed, which makes backup() withdraw
				// the reservations.
				resultsSplitter.setCheckinFailed(true);
				return  additionalMessages;
		}
		Log.exit(this, "invokeCheckinThawOnZos");

		return  additionalMessages;
	}


	/**
	 * Sends the stored reservation buffer for one group. Per-volume errors are set on the group's
	 * BackupVolumes through getHwErrors, and any exception becomes a single message with the
	 * translated ID.
	 */
	private CmdResult[] invokeReservationCCW(int backupID, CmdFlags cmdFlags, BoxLSSVolumes volumeListInfo) throws ControlException {

		final String METHOD = "invokeReservationCCW";

		Log.entry(this, METHOD);

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
		try {
			String sBox =volumeListInfo.sourceBox;
			int sLSS = volumeListInfo.sourceLSS;
			int sSSID = volumeListInfo.sourceSSID;
			int []sCCAs = volumeListInfo.getSrcCCAs();
			// Rebuilt to match the flags used when the buffer was prepared.
			FCFlags flags = buildFCFlags(1, cmdFlags);
			flags.addOption(11);
			flags.addOption(15);

			CommandResult hwResult = new CommandResult();

			ESSMgrInterface proxy = hwGetProxy();

			Log.trace(this, METHOD, "Invoking reservation ccw for session " + sessionName + " with the following parameters:",
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, flags));
			hwResult = proxy.invokeFCCommand(backupID, volumeListInfo.getReservationCCW(), flags, sBox, sLSS, sCCAs);
			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());

			additionalMessages = getHwErrors(hwResult, volumeListInfo.getSourceIDMap(), true, false, null, false);
		} catch(Exception e) {
	    	HWException hwe = hwProxyException(e);
	    	Log.exception(this, METHOD, hwe);

	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);

		}

		Log.exit(this, METHOD);
		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}


	/**
	 * Sends the stored checkin buffer. When every volume succeeds, the volumes receive IWNR2819I;
	 * when some fail, the successful ones keep IWNR2805E if the bitmap was used. Every volume
	 * without an error is marked checked in.
	 */
	private CmdResult[] invokeCheckinCCW(int backupID, CmdFlags cmdFlags, BoxLSSVolumes volumeListInfo) throws ControlException {

		final String METHOD = "invokeCheckinCCW";
		Log.entry(this, METHOD);
		Collection<CmdResult> 	additionalMessages = new ArrayList<CmdResult>();
		CommandResult hwResult = new CommandResult();
		boolean bitmapUsed = false;
		try{
			String sBox =volumeListInfo.sourceBox;
			int sLSS = volumeListInfo.sourceLSS;
			int []sCCAs = volumeListInfo.getSrcCCAs();

			ESSMgrInterface proxy = hwGetProxy();
			SGCFlags checkinFlags = buildSGCFlags(1, cmdFlags);

			// Must agree with the property read in prepareBackupCCWs; it also tells getHwErrors
			// whether to mark successful volumes.
			if (CSMConfiguration.get("com.ibm.csm.client.CSMClientConfig.ESSBackupCmdFlagOption.ENABLE_BITMAP", true)) {
				checkinFlags.addOption(18);
				bitmapUsed = true;
			}

			Log.info(this, METHOD, "invoking checking ccw for session " + sessionName + " with the following parameters:" ,
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, checkinFlags));
			hwResult = proxy.invokeCheckinCommand(backupID, volumeListInfo.getCheckinCCW(), checkinFlags, sBox, sLSS, sCCAs);

			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());
			additionalMessages = getHwErrors(hwResult, volumeListInfo.getSourceIDMap(), true, false, null, bitmapUsed);
			if (additionalMessages.isEmpty()) {
				setVolumeResults(volumeListInfo.getBackupVolumes(), "IWNR2819I", backupID);
			}
			setCheckInSuccessful(volumeListInfo.getBackupVolumes());

		} catch(Exception e) {
	    	HWException hwe = hwProxyException(e);
	    	Log.exception(this, METHOD, hwe);
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);
		}
		Log.exit(this, METHOD);
		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

	/**
	 * didCheckinFail is the splitter's isError, which is true after any earlier error in this
	 * group. The method returns an empty array, a pair of the IWNR2753E message and the raw
	 * result, or one translated exception message.
	 */
	private CmdResult[] invokeThawCCW(int backupID, CmdFlags cmdFlags, BoxLSSVolumes volumeListInfo, boolean didCheckinFail) throws ControlException {

		final String METHOD = "invokeThawCCW";
		Log.entry(this, "invokeThawCCW");
		CommandResult hwResult = new CommandResult();
		try{
			String sBox =volumeListInfo.sourceBox;
			int sLSS = volumeListInfo.sourceLSS;
			int sSSID = volumeListInfo.sourceSSID;
			int []sCCAs = volumeListInfo.getSrcCCAs();
	        FreezeThawFlags thawFlags = new FreezeThawFlags(2);
			 thawFlags.addOption(67);
			 thawFlags.addOption(9);

			ESSMgrInterface proxy = hwGetProxy();

            Log.info(this, METHOD, "invoking thaw ccw for session " + sessionName + " with the following parameters:",
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, thawFlags));
	        hwResult = proxy.invokeFreezeThawCommand(backupID, volumeListInfo.getThawCCW(),  thawFlags, sBox, sLSS, sSSID);
	        Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());
			// Only a thaw that fails after a clean checkin produces messages; a thaw failure after
			// a failed checkin is logged and dropped.
			if ((hwResult != null) && (!hwResult.isSuccessful()) && !didCheckinFail) {		/* the thaw failed and the checkin did not */
				String lssInHex = "0x" + Integer.toHexString(sLSS);
				CmdResult failureResult = new CmdResult("IWNR2753E", new String[]{sessionName, sBox, lssInHex});
                Log.exit(this, METHOD,  "Thaw failed for " + sessionName + " driver = "  + driverName + " on box "  + sBox + " and lss " + sLSS);
				return new CmdResult[]{ failureResult, hwResult };			/* must add thaw failure result */
			}
			if (didCheckinFail) {			/* if the checkin was marked as failure, ignore the thaw error */
				String hwError = hwResult != null ?  hwResult.toString() : null;
				Log.exit(this, METHOD,  "The thaw for " + sessionName + " driver = "  + driverName + " on box "  + sBox + " and lss " + sLSS
						+ " failed but the checkin was marked as failed so ignoring error: " + hwError);
			} else {
                 Log.exit(this, METHOD,  "Thaw was successful for " + sessionName + " driver = "  + driverName );
			}
			return new CmdResult[0];
		} catch(Exception e) {
	    	HWException hwe = hwProxyException(e);
	    	Log.exception(this, METHOD, hwe);
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
            Log.exit(this, METHOD,  "error" );
            return new CmdResult[]{ cr };
		}
	}

	/**
	 * Withdraws a reservation using option 257 plus the 11 added in hwWithdrawCmd. A hardware
	 * error result is only logged; only a thrown HWException yields a returned message, so this
	 * stage rarely marks a splitter in error.
	 */
	private CmdResult[] removeReservation(int backupID, CmdFlags flags, BoxLSSVolumes sourceInfo) throws ControlException {

		final String METHOD = "removeReservation";

		Log.entry(this, "removeReservation", "session = " + sessionName + ", backupID = " + backupID);

		CommandResult hwResult = null;
		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
		FCFlags withdrawFlags = new FCFlags(2);
		withdrawFlags.addOption(257);
		try{
			hwResult = hwWithdrawCmd(backupID, withdrawFlags, sourceInfo);
			if (hwResult.isError()) {
				Log.error(this, METHOD, "Failed for " + sessionName);
            }
        } catch(HWException hwe) {
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);
		}

		Log.exit(this, "removeReservation");

		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}


	/**
	 * Same shape as removeReservation with option 259; hardware error results are logged, not
	 * returned.
	 */
	private CmdResult[] invalidateConsistencyGroup(int backupID, CmdFlags flags, BoxLSSVolumes sourceInfo) throws ControlException {

		final String METHOD = "invalidateBackup";

		Log.entry(this, "invalidateBackup", "session = " + sessionName + ", backupID = " + backupID);

		CommandResult hwResult = null;
		Collection<CmdResult> 	additionalMessages = new ArrayList<CmdResult>();
		FCFlags withdrawFlags = new FCFlags(2);
		withdrawFlags.addOption(259);

		try{
			hwResult = hwWithdrawCmd(backupID, withdrawFlags, sourceInfo);
			if (hwResult.isError()) {
				Log.info(this, METHOD, "Invalidate failed for " + sessionName + " sequence " + sequenceName);
			}
		} catch(HWException hwe) {
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);
		}
		Log.exit(this, "invalidateBackup");

		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

	/**
	 * Removes a backup from one group with option 258. Errors go through getHwErrors with 0fb6 and
	 * byte nine 1c ignored, so a volume reporting that reason is not an error, and volume records
	 * are left unchanged.
	 */
	private CmdResult[] removeConsistencyGroup(int backupID, CmdFlags cmdFlags, BoxLSSVolumes volumeListInfo) throws ControlException {
		final String METHOD = "removeConsistencyGroup";

		Log.entry(this, "removeConsistencyGroup", "session = " + sessionName + ", backupID = " + backupID);

		CommandResult hwResult = null;
		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
		FCFlags withdrawFlags = new FCFlags(2);
		withdrawFlags.addOption(258);

		try{
			hwResult = hwWithdrawCmd(backupID, withdrawFlags, volumeListInfo);
			if (hwResult.isError()) {
				Log.info(this, METHOD, "remove CG failed for 1 or more volumes in session " + sessionName);
				additionalMessages = getHwErrors(hwResult, volumeListInfo.getSourceIDMap(), false, true, HW_ERR_0FB6_REASON_1C_SEQNUM_NOTEXIST, false);
			}
		} catch(HWException hwe) {
	    	CmdResult cr = new CmdResult();
	    	cr.setMsgKey(hwe.msgID);
	    	additionalMessages.add(cr);
		}
		Log.exit(this, "removeConsistencyGroup");

		return  additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}


	/**
	 * Adds option 11 to the caller's flag object, then sends the command with no prepared buffer.
	 * Any exception from the proxy is rethrown as an HWException.
	 */
	private CommandResult hwWithdrawCmd(int backupID, FCFlags flags, BoxLSSVolumes boxLssVols) throws HWException {

		final String METHOD = "hwWithdrawCmd";
		String sBox =boxLssVols.sourceBox;
		int sLSS = boxLssVols.sourceLSS;
		int sSSID = boxLssVols.sourceSSID;
		int []sCCAs = boxLssVols.getSrcCCAs();

		flags.addOption(11);
		ESSMgrInterface proxy = hwGetProxy();

		CommandResult hwResult = new CommandResult();
		try {
			Log.info(this, "hwWithdrawCmd", "Sending FlashCopy command for session " + sessionName + " with the following parameters:",
					buildCmdTraceInfo(backupID, sBox, sLSS, sCCAs, flags));
			hwResult = proxy.invokeFCCommand(backupID, null, flags, sBox, sLSS, sCCAs);
			Log.info(this, "hwWithdrawCmd", "Command result: " + hwResult.getMsgKey());
			return hwResult;
		} catch(Exception e) {
	    	throw hwProxyException(e);
		}
	}

	/**
	 * Body of the asynchronous SYNCH_WITH_HW task. It queries as a command caller and clears
	 * hwCmdInProgress in finally, ending the command that handed the flag over. Every failure is
	 * logged and an empty array is returned.
	 */
	public  CmdResult[] synchBackupsWithHardwareCmdThread(Collection<PairLocal> pairs) {

		final String METHOD = "synchBackupsWithHardwareCmdThread";

		try {
			boolean success = synchBackupsWithHardware(pairs, false, true);
			if (!success) {
				Log.trace(this, METHOD, "synch backups returned with a failure");
			}
		} catch (Throwable t) {
			Log.exception(this, METHOD, t);
		} finally {
			hwCmdInProgress.set(false);
		}
		return new CmdResult[]{};
	}
	/**
	 * Runs retention expiry and then a state check. The cutoff is the retention-relevant backup's
	 * time, truncated to the hour, minus the retention period in minutes; only the newest backup
	 * at or before the cutoff is passed to expireBackup. stateCheck runs in every case, including
	 * retention 0 and no recoverable backup.
	 */
	public void expireOldBackupsAndStateCheck()
	{

		final String METHOD = "expireOldBackups()";
		Date currTime = new Date();
		String timestamp = RMUtil.getFormattedDate(currTime);
		Log.entry(this, "expireOldBackups()", "session = " + sessionName);

		int MinutesInHour = 60;
		// A per-session property overrides the copy-rules retention; a retention of 0 disables
		// expiry.
		int retentionPeriod = CSMConfiguration.get("csm.server.session.options.backup.retention." + sessionName, getRetentionOption());
		// When set, recovery relationships are terminated so that backups tied to a recover can
		// still expire.
		boolean termRecovery = CSMConfiguration.get("csm.server.session.options.backup.term_recovery_if_expire", false);
		StringBuffer traceBuf = new StringBuffer();

		TreeMap <Integer, BackupResult> backupsToExpire = new TreeMap<Integer, BackupResult>();

		if (retentionPeriod == 0) {
			Log.info( this, METHOD, "Retention period is set to 0");

		} else {
			BackupResult lastRecoverableBackup = backupMgr.getBackupInfo().getRecoverableBackupForRetention();

			if( lastRecoverableBackup == null )
			{
				Log.info( this, "expireOldBackups()", "There are no recoverable backups for session " + sessionName + " so there is nothing to expire.");
			}
			else
			{
			 	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
				LocalDateTime ldt_recoverableBackup = LocalDateTime.parse(lastRecoverableBackup.getBackupTime(), formatter);
				// Truncation drops minutes and seconds. Example: a backup at 14:37 with retention
				// 120 gives 14:00, so the cutoff is 12:00, and backups taken at or before 12:00
				// qualify.
				LocalDateTime backupTimeTruncated = ldt_recoverableBackup.truncatedTo(ChronoUnit.HOURS);
				LocalDateTime backupTimeToExpire = backupTimeTruncated.minusMinutes(retentionPeriod);
				Log.info( this, "expireOldBackups()", "session = " + sessionName +  ", retention period = " + retentionPeriod/MinutesInHour +" hours, " +
													 "last recoverable backup for retention " + lastRecoverableBackup.getBackupTime() + ", " +
													 "backupTime rounded up = " + backupTimeTruncated.toString());
				String trace_time = backupTimeToExpire.toString();
				Log.info( this, "expireOldBackups()",
						"Looking for backups taken " + trace_time + " or earlier");
				for (BackupResult br : backupMgr.getAllBackups())
				{
					LocalDateTime backupToCompare = LocalDateTime.parse(br.getBackupTime(), formatter);
					if(backupToCompare.compareTo(backupTimeToExpire) <= 0)
					{
						backupsToExpire.put(br.getBackupID(), br);
						traceBuf.append(br.getBackupID() + ", ");
					}
				}

				int idToExpire = 0;
				if( backupsToExpire.isEmpty() ) {
					Log.info( this, "expireOldBackups()", "No backups were found to be older than " + trace_time + ". " +
											"Now running state check to look for rolled backups. ");

				}
				else
				{
					// The TreeMap is keyed by ID, which grows with time, so the last entry is the
					// newest qualifying backup.
					BackupResult backup = backupsToExpire.lastEntry().getValue();
					int recoveredBackupID = backupMgr.getBackupInfo().getLastRecoveredBackupID();
					idToExpire = backup.getBackupID();
					// Same recovery conflict test as expireBackup, except that shadowing is
					// checked below so termination can happen first.
					if( isTargetAvailableState() &&  (recoveredBackupID != 0) && (backup.getBackupID() >= recoveredBackupID) )
					{
						if (termRecovery) {
							Collection<DriverSplitter> splitters = createRecoveryFCDriverSplitters(BackupAction.TERM_RECOVERY, recoveredBackupID, new CmdFlags(), timestamp);
							Log.info(this, "expireOldBackups()",  "starting " + splitters.size() + " threads with action=TERM_RECOVERY for session " + sessionName + ", role pair " + backupRecoverySeq );

							TerminatingRolePairMessage termMsg = new TerminatingRolePairMessage(getBackupRecoverySequence());
							StateMgr sm = getStateMgr();
							boolean termFailure;
							try {
								sm.addStatusMessage(termMsg);
								executeAllAndWait(splitters);
								termFailure = anySplitterError(splitters);
							} catch (RMOperationFatalException e) {
						    	Log.exception(this, "expireOldBackups()", e);
						    	termFailure = true;
							} finally {
								sm.removeStatusMessage(termMsg);
							}
							if (termFailure) {
								Log.info(this, "expireOldBackups()",  "terminate recovery relationship failed for session " + sessionName );
							}
						}

						// Without termination, the newest candidate below the recovered ID is
						// chosen, and every skipped candidate gets a failure event and IWNR2822E.
						// Example: candidates 800, 900 and 1000 with recovered ID 950 give an
						// event for 1000 and expire 900.
						if (isH1R1Shadowing() && !termRecovery) {					/* the backup belongs to an active recovery relationship */
							Log.info( this, "expireOldBackups()", "backup " + backup.getBackupID() + "is part of an active recovery relationship.");

							idToExpire = 0;
							for(Integer id: backupsToExpire.descendingKeySet()) {

								if (id < recoveredBackupID) {
									idToExpire = id;
									break;
								} else {
									String backupTime = backupsToExpire.get(id).getBackupTime();
									EventService.postEvent(new BackupRetentionExpireFailureEvent(id, backupTime, sessionName));
									RMCmdResult msg = new RMCmdResult("IWNR2822E", new String[]{backupTime, String.valueOf(id), sessionName});
									msg.setSession(sessionName);
									Log.message(this, "expireOldBackups()", msg);
								}
							}
						}
					}
					if (idToExpire != 0) {

						Log.info( this, "expireOldBackups()", "The following backups are older than " + trace_time + " and will be expired: " + traceBuf.toString());
						Collection<CmdResult> results = new ArrayList<CmdResult>();
						boolean lockObtained = false;
						StateMgr stateMgr = getStateMgr();

						try {
							Log.info(this, "expireOldBackups()", "get lock on the session before expiring a backup on the hardware");
							// The session lock and EXPIRE_BACKUPS running command bracket the
							// expiry; bypassStateCheck true below keeps expireBackup from touching
							// hwCmdInProgress.
							stateMgr.getSessionLock().lockSession();
							lockObtained = true;
							stateMgr.addRunningCommand(StateMgr.Command.EXPIRE_BACKUPS);

							backup = backupsToExpire.get(idToExpire);
							boolean success = expireBackup(idToExpire, new CmdFlags(), timestamp,results, true);

							if (success) {
								Log.info(this, "expireOldBackups()", "BackupID = " + idToExpire + " was succesfully expired.");

								RMCmdResult msgResult = new RMCmdResult("IWNR2816I", new String[]{sessionName, backup.getBackupTime()});
								msgResult.setSession(sessionName);
								Log.message(this, "expireOldBackups()", msgResult);
							} else {

								Log.info(this, "expireOldBackups()", "BackupID = " + backup + "experienced errors during expire.");
								CmdResult[] resultsArray = results.toArray(new CmdResult[results.size()]);
								RMCmdResult msgResult = new RMCmdResult("IWNR2817E", new String[]{sessionName, backup.getBackupTime()});
								msgResult.setSession(sessionName);
								msgResult.setResults(resultsArray);
								Log.message(this, "expireOldBackups()", msgResult);

								// Reason 24 under 0fb6 in an IWNR2114E result also posts a
								// retention failure event.
								if (didCmdFailWithSpecificReason(resultsArray, HW_ERR_0FB6_REASON_24_RECOVERY_REL)) {
									EventService.postEvent(new BackupRetentionExpireFailureEvent(idToExpire, backup.getBackupTime(), sessionName));
								}
							}
						} catch (ControlException e) {
					    	Log.exception(this, "expireOldBackups()", e);
						} finally {
							if (lockObtained) {
								stateMgr.getSessionLock().unlockSession();
							}
							// The running command is removed even when the lock was not obtained.
							stateMgr.removeRunningCommand(StateMgr.Command.EXPIRE_BACKUPS);
						}

					}
				}
			}
		}

		// Runs whether or not anything expired, so rolled backups are still detected.
		stateCheck();

		Log.exit(this, "expireOldBackups()");
	}

	/**
	 * Background reconciliation. It passes isCmdCaller false, so it does nothing while a command
	 * holds the flag, and it evaluates backup validity and sends the state event only when the
	 * query results were processed.
	 */
	@Override
	public void stateCheck() {

		final String METHOD = "stateCheck()";

		Log.entry(this, "stateCheck()");

		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver( driverName, sessionName, sequenceName );
		boolean processedQuery = synchBackupsWithHardware( pairs, false, false );
		if( processedQuery )
		{
			checkForValidBackups( true );
		}

		Log.exit(this, "stateCheck()");
	}

	/**
	 * Reconciles with assimilateOnly true, so new backups and volumes are added but missing ones
	 * are not invalidated, then refreshes the state manager.
	 */
	private CmdResult[] assimilatePairs(Collection<PairLocal> pairs) {

		final String METHOD = "assimilatePairs";

		Log.entry(this, "assimilatePairs");

		StateMgr stateMgr = getStateMgr();
		synchBackupsWithHardware(pairs, true, false);
		stateMgr.updateStateMgrInformation(true, true);

		Log.exit(this, "assimilatePairs");

		return new CmdResult[]{};

	}

	/**
	 * Queries every group, then under backupsLock walks each managed volume's CGs to add unknown
	 * backups or volumes, update volume messages and collect backups to invalidate. After a clean,
	 * full query it also treats backups whose volumes were not found as rolled off. Returns true
	 * only when the results were applied.
	 */
	private boolean synchBackupsWithHardware(Collection<PairLocal> pairs, boolean assimilateOnly, boolean isCmdCaller) {

		final String METHOD = "synchBackupsWithHardware()";

		Collection<CmdResult> allResults = new ArrayList<CmdResult>();
		Log.entry( this, "synchBackupsWithHardware()" );

		boolean resultsProcessed = false;
		// Debug tracing of the CG IDs per volume is on unless the property turns it off.
		boolean debug = CSMConfiguration.get("server.enhanced.sgc.debug.enabled", true);
		Long beforeQueryTimeBackupsChanged = null;
		// The change stamp is taken before the query and compared after it, so a backup change
		// made while the query ran discards the results.
		synchronized(backupMgr.backupsLock)  {
			beforeQueryTimeBackupsChanged = backupMgr.lastTimeBackupsChanged;
		}

		/* do nothing if not the command performing the query and a command is running */
		if ((!isCmdCaller) && (hwCmdInProgress.get())) {
			// First bailout: a background caller does not query while a command owns the hardware.
			Log.exit(this, "synchBackupsWithHardware()", "Bypass checking hw - a command is in progress that will invoke this method upon completion. ");
			return (resultsProcessed);
		}

		Date timestamp;
		long timeInMS;
		// Each query's millisecond stamp is written to every volume it finds, and roll detection
		// treats any other stamp as "not found". A repeated stamp is therefore avoided with a 1 ms
		// sleep, under a lock shared by all drivers.
		synchronized(lastQueryTime) {

			timestamp = new Date();
			timeInMS = timestamp.getTime();
			if (lastQueryTime.containsValue(timeInMS)) {
				try {
					Thread.sleep(1);		/* only time can differentiate messages */
				} catch (InterruptedException e) {
			    	Log.exception(ESSBackupDriver.class.getName(), "synchBackupsWithHardware()", e);
				}
				timestamp = new Date();
				timeInMS = timestamp.getTime();
			}
			lastQueryTime.put("lastQueryTime", timeInMS);
		}

		String timeString = RMUtil.getFormattedDate(timestamp);

		// The BackupVolumes built here only serve to group the CCAs; they are never stored.
		Collection<BoxLSSVolumes> boxlssList = buildBoxLSSBackupVolumes(pairs, timestamp);

		try {

			Collection<DriverSplitter> splitters = new ArrayList<DriverSplitter>(boxlssList.size());

			for (BoxLSSVolumes volList : boxlssList) {
				// Backup ID 0 and null flags are enough, since the query needs neither.
				DriverSplitter ds = new DriverSplitter(0, volList, null, timeString, sessionName);
				ds.setAction(BackupAction.QUERY_BACKUPS);
				splitters.add(ds);
			}

			Date before = new Date();
			Log.info(this, "synchBackupsWithHardware()",  "starting " + splitters.size() + " threads with action=QUERY for session " + sessionName + ", role pair " + sequenceName );
			executeAllAndWait(splitters);

			allResults = getAllSplitterResults(splitters);
			Date after = new Date();
			long numMilliseconds = after.getTime() - before.getTime();
			Log.info(this, "synchBackupsWithHardware()",  "exited " + splitters.size() + " threads with action=QUERY for session " + sessionName + ", role pair " + sequenceName + " ,total time=" + numMilliseconds);

			List<BackupResult> backupsToInvalidate = new ArrayList<BackupResult>();
			backupMgr.getAllBackups().size();
			boolean backupsAssimilated = false;
			boolean hwErrors = false;

			/* do nothing if not the command performing the query and a command is running */
			if ((!isCmdCaller) && (hwCmdInProgress.get())) {
				// Second bailout: a command may have started while the query was running.
				Log.exit(this, "synchBackupsWithHardware()", "Bypass processing hw results - a command is in progress that will invoke this method upon completion. ");
				return (resultsProcessed);
			}

			synchronized(backupMgr.backupsLock)  {
				// A changed stamp means the stored backups moved during the query, so the results
				// are dropped and false is returned.
				if (beforeQueryTimeBackupsChanged != backupMgr.lastTimeBackupsChanged) {		/* the backup information changed during the query, so the results are not processed */
					Log.exit( this, "synchBackupsWithHardware()" );
					return(resultsProcessed);
				}

				for (CmdResult result : allResults) {

					// A missing or non-query result sets hwErrors, which later turns off roll
					// detection for this pass.
					if ((result == null) || !(result instanceof QuerySGCVolumesResult)) {
						hwErrors = true;
						continue;
					}

					/* iterate thru the backups returned for each volume */
					QuerySGCVolumesResult[] theQueryResults = ((QuerySGCVolumesResult) result).getTheResults();
					if ((theQueryResults == null) || (theQueryResults.length == 0)) {
						hwErrors = true;
						continue;
					} else {
						for (QuerySGCVolumesResult volResult : theQueryResults) {

							ESSVolumeIdentification vol = volResult.getVolume();
							String volID = ESSVolumeIdentification.buildElementID(vol.getBoxName(), vol.getLss(), vol.getVolumeID());

							// Volumes not owned by this driver, such as pairs deleted meanwhile,
							// are skipped entirely.
							if (!volumesManagedByDriver.containsValue(volID)) {
								continue;
							}

							if ((volResult == null) || (!volResult.isSuccessful())) {			/* something strange has occurred */
								hwErrors = true;
							} else if (volResult.isSgcRelationshipFailedState()) {

								// A volume in the failed relationship state taints every backup
								// that contains it: the volume record gets IWNR2832E and the
								// backup is invalidated with IWNR2831E unless it already has that
								// key.
								for (BackupResult br : backupMgr.getAllBackups()) {
									Integer bID = br.getBackupID();
									backupMgr.getBackupVolume(bID, volID);
									BackupVolume backupVol = backupMgr.getBackupVolume(br.getBackupID(), volID);
									if (backupVol != null) {
										backupVol.setMsgKey("IWNR2832E");
										backupVol.setInserts(new String[]{backupVol.getVolumeID()});
										SessionDBCmdHandler.updateBackupVolume(sessionName, sequenceName, bID, backupVol.getVolumeID(), backupVol);
										if (!"IWNR2831E".equals(br.getMsgKey())) {
											backupMgr.invalidateBackup(bID, "IWNR2831E", new String[]{br.getBackupTime(), bID.toString()} , false);
										}
									}
								}

							} else if (volResult.isSgcRelationship()) {
								// The CG sequence number is the backup ID; these IDs are kept only
								// for the debug trace.
								ArrayList<Integer> cgsForTrace = new ArrayList<Integer>();

								for (ESSSGCConsistencyGroup cg : volResult.getTheConsistencyGroups()) {
									// Sequence number 0 cannot match any stored backup, so such
									// CGs are skipped.
									if ((cg == null) || (cg.getSequenceNumber() == 0)) {							/* ignore cgs that have a 0 sequence number thus cannot be found on the backup result list by a backupID */
										continue;
									}

									cgsForTrace.add(cg.getSequenceNumber());

									int backupIDForThisCG = cg.getSequenceNumber();
									Date backup_date = BackupResult.getDateFromBackupID(backupIDForThisCG);
									String backup_time = RMUtil.getFormattedDateNoMsWithTZ(backup_date);
									BackupResult backupForThisCG = backupMgr.getBackup(backupIDForThisCG);

									if (backupForThisCG == null) {								/* backup not found - need to add to db - only valid backups are added though */
										// Only a valid CG with checkin complete creates a backup,
										// starting with this one volume. Later volumes of the same
										// CG in this pass find it and take the add-volume branch.
										if (!cg.isCGInvalid() && cg.isCGCheckInComplete()) {
											Log.info(this, "synchBackupsWithHardware()", "new backup found with ID " + backupIDForThisCG +
													" found on volume " + volID + ". The backup is being assimilated into the session.");
											BackupResult newBackup = new BackupResult("IWNR2800I", new String[]{sessionName, backup_time, String.valueOf(backupIDForThisCG)}, backup_date);
											newBackup.setValid(true);
											newBackup.setSession(sessionName);
		        							newBackup.setBackupID(backupIDForThisCG);
		        							newBackup.setBackupTime(backup_time);
		        							newBackup.setNumCopySets(1);						/* add one copy set for the volume that was returned from the hardware */

		        							// The pair is looked up with the volume ID as both
		        							// source and target to get its nickname.
		        							PairLocal pair = Repository.pair.findPair(volID, volID, sessionName);
		        							BackupVolume newVolume = new BackupVolume("IWNR2826I", new String[] {backup_time, String.valueOf(backupIDForThisCG), volID}, backup_date, volID,
		        									pair.getSourceNickname(), backupIDForThisCG);
		        							newVolume.setCheckinSuccess(true);
		        							newVolume.setLastFoundOnHardware(timeInMS);
		        							Collection<BackupVolume> backupVolumes = new ArrayList<BackupVolume>();
		        							backupVolumes.add(newVolume);
		        							try {
												backupMgr.addBackup(newBackup, backupVolumes);
		        								backupsAssimilated = true;
											} catch (CSMDBException | SQLException e) {
												Log.exception(this, "synchBackupsWithHardware()", e);
											}
										}
									} else {
										// A known backup whose CG the hardware reports invalid is
										// queued for invalidation only while it is still
										// successful or a warning; each backup is queued once.
										if (cg.isCGInvalid() &&
												(backupForThisCG.isSuccessful() || backupForThisCG.isWarning())) {
											if (!backupsToInvalidate.contains(backupForThisCG)) {
												backupsToInvalidate.add(backupForThisCG);
											}
										}

										BackupVolume volumeResultForThisBackup = backupMgr.getBackupVolume(backupIDForThisCG, volID);
										if (volumeResultForThisBackup == null) {
											// A volume missing from a known backup is added only
											// when its CG is valid and checked in.
											if (!cg.isCGInvalid() && cg.isCGCheckInComplete()) {	/* if not in db and successful, add to db */
												Log.info(this, "synchBackupsWithHardware()", "cg with ID " + backupIDForThisCG + " found on volume " + volID +
														". The volume is being assimilated into the backup.");
												PairLocal pair = Repository.pair.findPair(volID, volID, sessionName);
												BackupVolume newVolume = new BackupVolume("IWNR2826I", new String[] {backup_time, String.valueOf(backupIDForThisCG), volID}, backup_date, volID,
			        									pair.getSourceNickname(), backupIDForThisCG);
												newVolume.setCheckinSuccess(true);
												newVolume.setLastFoundOnHardware(timeInMS);
												try {
													backupMgr.addBackupVolume(backupIDForThisCG, newVolume);
													backupsAssimilated = true;
												} catch (CSMDBException | SQLException e) {
													Log.exception(this, "synchBackupsWithHardware()", e);
												}
											}
										} else {
											// The stamp marks the volume as found in this pass,
											// which keeps it out of roll detection.
											volumeResultForThisBackup.setLastFoundOnHardware(timeInMS);
											if (!cg.isCGInvalid() && cg.isCGCheckInComplete() ) {
												// A volume whose checkin the hardware now shows
												// complete is upgraded to IWNR2819I and marked
												// checked in.
												if (!volumeResultForThisBackup.isCheckinSuccess()) {
													Log.info(this, "synchBackupsWithHardware()", "Checkin was found to be complete on the hardware for volume " + volumeResultForThisBackup.getVolumeID());
													volumeResultForThisBackup.setMsgKey("IWNR2819I");
													volumeResultForThisBackup.setInserts(new String[]{backupForThisCG.getBackupTime(), String.valueOf(backupIDForThisCG), volumeResultForThisBackup.getVolumeID()});
													volumeResultForThisBackup.setCheckinSuccess(true);
													SessionDBCmdHandler.updateBackupVolume(sessionName, sequenceName, backupIDForThisCG, volumeResultForThisBackup.getVolumeID(), volumeResultForThisBackup);
												}

											} else if (cg.isCGInvalid()) {
													// An invalid CG sets IWNR2827E on this volume's
													// record.
													volumeResultForThisBackup.setMsgKey("IWNR2827E");
													volumeResultForThisBackup.setInserts(new String[]{backupForThisCG.getBackupTime(), String.valueOf(backupIDForThisCG), volumeResultForThisBackup.getVolumeID()});
													SessionDBCmdHandler.updateBackupVolume(sessionName, sequenceName, backupIDForThisCG, volumeResultForThisBackup.getVolumeID(), volumeResultForThisBackup);

											}
											// A CG blocking expansion sets IWNR2835I on the
											// volume. The backup is flagged once, and its message
											// changes to IWNR2834I only while it is successful.
											if (cg.isCgBlockingExpansion()) {

												volumeResultForThisBackup.setMsgKey("IWNR2835I");
												volumeResultForThisBackup.setInserts(new String[]{volumeResultForThisBackup.getVolumeID()});
												SessionDBCmdHandler.updateBackupVolume(sessionName, sequenceName, backupIDForThisCG, volumeResultForThisBackup.getVolumeID(), volumeResultForThisBackup);
												if (!backupForThisCG.isBlockingExpansion()) {
													backupForThisCG.setBlockingExpansion(true);
													if (backupForThisCG.isSuccessful()) {	/* update the backup result in the db if not invalid or in error */
														backupForThisCG.setMsgKey("IWNR2834I");
														backupForThisCG.setInserts(new String[]{backup_time, String.valueOf(backupIDForThisCG), sessionName});
														SessionDBCmdHandler.updateBackupResult(backupForThisCG, sessionName, sequenceName);
													}
												}
											}
										}
									}
								}
								if (debug) {
									Log.info(this, "synchBackupsWithHardware()",  "volume " + vol.toString() + " - backups returned from hw: " + cgsForTrace.toString());
								}
							} else {				/* no CGs being returned by hardware */
								Log.trace(this, "synchBackupsWithHardware()",  "volume " + vol.toString() + " no backups returned from hw");
							}
						}
					}
				}

				/*
				 * Don't rely on information available from a query with errors as it can lead to invalid backups and/or pairs
				 */
				if ((assimilateOnly) || (hwErrors)) {
					// An assimilate-only pass or a query with errors skips roll detection, since a
					// partial answer would make present volumes look missing.
					Log.debug(this, "synchBackupsWithHardware()", "Assimilate only or hw errors occurred during the query. Not checking for rolled backups.");
				} else {

					for (BackupResult backup : backupMgr.getAllBackups()) {
						for (BackupVolume backupVol : backupMgr.getBackupVolumeList(backup.getBackupID()) ) {
							// Volumes in the failed state are absent from the query, and volumes
							// found in this pass carry this pass's stamp; both are skipped. Every
							// other volume was not found. Example: backup 500 holds A and B and
							// only A is returned, so B is treated as missing.
							if (( "IWNR2832E".equals(backupVol.getMsgKey())) ||
								(backupVol.getLastFoundOnHardware() == timeInMS)) {
								continue;		/* volume in failed state is not included in query results thus will not have a found on hw timestamp - volume is ignored therefore */
							}
							Log.trace(this, "synchBackupsWithHardware()",  "volume" + backupVol.getVolumeID() + " - backup ID " + backup.getBackupID() + " not found on the hardware.");

							// Only volumes that had succeeded or checked in are rewritten to
							// IWNR2811E and lose their checkin flag.
							if (backupVol.isSuccessful() || backupVol.isCheckinSuccess()) {		/* the volume was successful or its checkin succeeded, so it was on the hardware */
								backupVol.setMsgKey("IWNR2811E");
								backupVol.setInserts(new String[]{String.valueOf(backup.getBackupID()), backupVol.getVolumeID()});
								backupVol.setCheckinSuccess(false);
								SessionDBCmdHandler.updateBackupVolume(sessionName, sequenceName, backup.getBackupID(), backupVol.getVolumeID(), backupVol);
							}
							// The backup holding a missing volume is queued once, and only while
							// it is successful or a warning.
							if (!backupsToInvalidate.contains(backup)) {
								if (backup.isSuccessful() || backup.isWarning()) {
									backupsToInvalidate.add(backup);
								}
							}
						}
					}

					// The queued backups are either expired or invalidated by processHwAutoRoll,
					// depending on the expire-on-autoroll option.
					if (!backupsToInvalidate.isEmpty()) {									/* go see if we need to expire backups that were auto-rolled off the hardware */
						processHwAutoRoll(backupsToInvalidate, timeString, isCmdCaller);
					}
				}

				// Runs on both paths so backups with only some volumes present are re-evaluated.
				backupMgr.validateSuccessfulBackups();		// discover partial backups

				if (backupsAssimilated) {
					RMCmdResult msgResult = new RMCmdResult("IWNR2820I", new String[]{sessionName});
					msgResult.setSession(sessionName);
					Log.message(this, "synchBackupsWithHardware()", msgResult);
					// New backups make the pairs behind every valid backup consistent; the null
					// list tells pairsSetIsConsistent to collect them.
					pairsSetIsConsistent(null, true);
				}
				// Reached only when processing finished inside the lock; any exception is logged
				// and false is returned.
				resultsProcessed = true;
			}
		} catch (Exception e) {
	    	Log.exception(this, "synchBackupsWithHardware()", e);
		}
		Log.exit( this, "synchBackupsWithHardware()" );
		return resultsProcessed;
	}

	/**
	 * Sends NO BACKUPS EXIST when the list is empty, ALL BACKUPS INVALID when every backup is an
	 * error, and AT LEAST ONE SUCCESSFUL BACKUP otherwise. Pairs are marked not consistent in the
	 * first two cases, and in the third when no backup is valid. The event is processed only when
	 * asked, and is always returned.
	 */
	public StateChangeEvent checkForValidBackups(boolean processEvent) {

		final String METHOD = "checkForValidBackups";
		Log.entry(this, "checkForValidBackups");

		StateChangeEvent sce = null;

		if (backupMgr.getAllBackups().isEmpty()) {
			Log.warning(this, "checkForValidBackups", "Throwing event - No backups exist");
			pairsSetIsConsistent(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), false);
			sce = new StateChangeEvent("NO BACKUPS EXIST");
		} else {
			boolean allError = true;
			boolean atLeastOneRecoverable = false;
			for (BackupResult backup : backupMgr.getAllBackups()) {

				if (!backup.isError()) {
					allError = false;
				}

				if (backup.isValid()) {
					atLeastOneRecoverable = true;
				}
			}
			if (allError == true) {
				Log.warning(this, "checkForValidBackups", "Throwing event - all backups invalid");
				pairsSetIsConsistent(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), false);
				sce = new StateChangeEvent("ALL BACKUPS INVALID");
			} else {
				Log.warning(this, "checkForValidBackups", "Throwing event - at least one successful backup exists");
				sce = new StateChangeEvent("AT LEAST ONE SUCCESSFUL BACKUP");
				if (!atLeastOneRecoverable) {
					pairsSetIsConsistent(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), false);
				}
			}
		}
		if (processEvent && (sce != null)) {
			StateMgr statemgr = getSessionMgr().getSessionStateMgr(this.sessionName);
			statemgr.processEvent(sce);
		}
		return sce;
	}

	/**
	 * Always returns a one-element array. A hardware exception becomes an empty query result
	 * carrying the message ID, which reconciliation counts as a hardware error.
	 */
	public CmdResult[] queryBackups(BoxLSSVolumes volumeListInfo) throws ControlException {

		final String METHOD = "queryBackups";

		Log.entry(this, "queryBackups");

		QuerySGCVolumesResult hwResult = null;
		try {
			hwResult = hwQueryVolumes(volumeListInfo);
		} catch(HWException hwe) {
			hwResult = new QuerySGCVolumesResult();
			hwResult.setMsgKey(hwe.msgID);
		}

		Log.exit(this, "queryBackups");

		return new QuerySGCVolumesResult[] { hwResult };
	}

	/**
	 * Sorted by ID from newest to oldest. With the expire option, only one backup, normally the
	 * newest, is expired on the hardware and invalidated, and the others in the list are left for
	 * later passes. Without the option, every listed backup is invalidated with IWNR2810E.
	 */
	private void processHwAutoRoll(final List<BackupResult> backupsToInvalidate, String timestamp, boolean isCmdCaller) throws ControlException {

		final String METHOD = "processHwAutoRoll";
		Log.entry(this, "processHwAutoRoll", "session = " + sessionName);

		// The option comes from the copy rules, and the property can override it.
		boolean expire = CSMConfiguration.get( "csm.session.options.backup.expire_if_autoroll", getExpireOnAutoRollOption() );
		boolean termRecovery =  CSMConfiguration.get("csm.server.session.options.backup.term_recovery_if_expire", false);

		boolean expireSuccess = false;
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		Collections.sort(backupsToInvalidate, new BackupResultComparator());
		Collections.reverse(backupsToInvalidate);	/* sort largest backupID first - which indicates the youngest backups */

		if (expire) {
			boolean lockObtained = false;
			StateMgr stateMgr = getStateMgr();
			try {
				// A command caller already holds the session, so the lock and running command are
				// taken only for background callers.
				if (!isCmdCaller) {			/* a command lock is already obtained if isCmdCaller is true */
					Log.info(this, "processHwAutoRoll", "get lock on the session before expiring a backup on the hardware");
					stateMgr.getSessionLock().lockSession();
					lockObtained = true;
					stateMgr.addRunningCommand(StateMgr.Command.EXPIRE_BACKUPS);
				}
				Log.info(this, "processHwAutoRoll", "session.backup.options.backup.expire_if_autoroll set for session " + sessionName);

				BackupResult backupToExpire = backupsToInvalidate.get(0);
				int recoveredBackupID = backupMgr.getBackupInfo().getLastRecoveredBackupID();
				int idToExpire = backupToExpire.getBackupID();

				// Same recovery conflict handling as retention expiry, but the backups skipped for
				// being at or after the recovered ID are invalidated with IWNR2810E instead of
				// only raising an event.
				if (isTargetAvailableState() &&  (recoveredBackupID != 0) && (backupToExpire.getBackupID() >= recoveredBackupID) ) {

					if (termRecovery) {

						Collection<DriverSplitter> splitters = createRecoveryFCDriverSplitters(BackupAction.TERM_RECOVERY, recoveredBackupID, new CmdFlags(), timestamp);
						Log.info(this, "processHwAutoRoll",  "starting " + splitters.size() + " threads with action=TERM_RECOVERY for session " + sessionName + ", role pair " + backupRecoverySeq );
						TerminatingRolePairMessage termMsg = new TerminatingRolePairMessage(getBackupRecoverySequence());
						boolean termFailure;
						try {
							stateMgr.addStatusMessage(termMsg);
							executeAllAndWait(splitters);
							termFailure = anySplitterError(splitters);
						} catch (RMOperationFatalException e) {
					    	Log.exception(this, "processHwAutoRoll", e);
					    	termFailure = true;
						} finally {
							stateMgr.removeStatusMessage(termMsg);
						}
						if (termFailure) {
							Log.info(this, "processHwAutoRoll",  "terminate recovery relationship failed for session " + sessionName );
						}
					}
					if (isH1R1Shadowing() && !termRecovery) {
						Log.info( this, "processHwAutoRoll", "backup " + backupToExpire.getBackupID() + "is part of an active recovery relationship.");
						RMCmdResult msg = new RMCmdResult("IWNR2822E", new String[]{backupToExpire.getBackupTime(), String.valueOf(idToExpire), sessionName});
						msg.setSession(sessionName);
						Log.message(this,  "processHwAutoRoll", msg);
						idToExpire = 0;
						// The list is sorted newest first, so the first ID below the recovered one
						// is the newest that can be expired.
						for (BackupResult br1 : backupsToInvalidate) {
							if (br1.getBackupID() < recoveredBackupID) {
								idToExpire = br1.getBackupID();
								break;
							} else {
								backupMgr.invalidateBackup(br1.getBackupID(), "IWNR2810E", new String[]{br1.getBackupTime(), String.valueOf(br1.getBackupID()), sessionName}, false);

								RMCmdResult msgResult = new RMCmdResult("IWNR2810E", new String[]{br1.getBackupTime(), String.valueOf(br1.getBackupID()), sessionName});
								msgResult.setSession(sessionName);
								Log.message(this, "processHwAutoRoll", msgResult);
							}
						}
					}
				}
				if (idToExpire != 0) { 			/* a backup is left to expire */
					backupToExpire = backupMgr.getBackup(idToExpire);

					// Calls the hardware step directly, skipping expireBackup, so the record is
					// kept and marked instead of deleted.
					HashMap<Integer, Collection<BackupVolume>> volsByBackupID = backupMgr.getVolumesToExpireByBackupID(idToExpire);
					expireSuccess = expireBackupOnHW(backupToExpire, new CmdFlags(), timestamp,volsByBackupID,results);
					if (expireSuccess) {
						Log.info(this, "processHwAutoRoll", "BackupID = " + idToExpire + " was succesfully expired.");

						RMCmdResult expireResult = new RMCmdResult("IWNR2830E", new String[]{backupToExpire.getBackupTime(), String.valueOf(idToExpire), sessionName});
						expireResult.setSession(sessionName);
						Log.message(this, "processHwAutoRoll", expireResult);
						// IWNR2830E records that the hardware removal is done; a later expire then
						// succeeds without another hardware call.
						backupMgr.invalidateBackup(idToExpire, "IWNR2830E", new String[]{backupToExpire.getBackupTime(), String.valueOf(idToExpire), sessionName}, true);
					} else {
						Log.info(this, "processHwAutoRoll", "BackupID = " + idToExpire + "experienced errors during expire.");

						RMCmdResult expireResult = new RMCmdResult("IWNR2809E", new String[]{backupToExpire.getBackupTime(), String.valueOf(idToExpire), sessionName});
						expireResult.setSession(sessionName);
						expireResult.setResults(results.toArray(new CmdResult[results.size()]));
						Log.message(this, "processHwAutoRoll", expireResult);
						// On failure the backup is still invalidated, with IWNR2810E, since its
						// data rolled off the hardware.
						backupMgr.invalidateBackup(idToExpire, "IWNR2810E", new String[]{backupToExpire.getBackupTime(), String.valueOf(idToExpire), sessionName}, true);
					}
				}
			} catch (ControlException e) {
		    	Log.exception(this, "processHwAutoRoll", e);
			} finally {
				// The lock and running command are released only when this method took them.
				if (lockObtained) {
					stateMgr.getSessionLock().unlockSession();
					stateMgr.removeRunningCommand(StateMgr.Command.EXPIRE_BACKUPS);
				}
			}
		}

		if (!expire) {
			for (BackupResult br : backupsToInvalidate) {
				backupMgr.invalidateBackup(br.getBackupID(), "IWNR2810E", new String[]{br.getBackupTime(), (Integer.toString(br.getBackupID())), sessionName}, false);

				RMCmdResult msgResult = new RMCmdResult("IWNR2810E", new String[]{br.getBackupTime(), (Integer.toString(br.getBackupID())), sessionName});
				msgResult.setSession(sessionName);
				Log.message(this, "processHwAutoRoll", msgResult);
			}
		}
		Log.exit(this, "processHwAutoRoll");
	}

	private void reValidateBackup(BackupResult backup, String msgID) {

        Collection <PairLocal> pairsInBackup = new ArrayList<PairLocal>();

        for(PairLocal pair : Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName) )
        {
            if( backupMgr.isPairInBackup( pair, backup.getBackupID()) )
            {
            	pairsInBackup.add(pair);
            }
        }
		pairsSetIsConsistent(pairsInBackup, true);
	}

	/**
	 * Sends a direct query for one group's CCAs; any exception, including a failed proxy lookup
	 * inside the try, becomes an HWException.
	 */
	public QuerySGCVolumesResult hwQueryVolumes(BoxLSSVolumes boxLssVols) throws HWException {

		final String METHOD = "hwQueryVolumes";
		String sBox =boxLssVols.sourceBox;
		int sLSS = boxLssVols.sourceLSS;
		int []sCCAs = boxLssVols.getSrcCCAs();
		ESSMgrInterface proxy = hwGetProxy();
		try {
			Log.info(this, METHOD, "Sending Query command with the following parameters: " +
					"Source:          " + sBox + "   LSS 0x" + Integer.toHexString(sLSS) +
					"Source CCAs:     " +  intArrayToString(sCCAs));
			QuerySGCVolumesResult hwResult = proxy.querySGCVolumes(sBox, sLSS, sCCAs);
			Log.info(this, METHOD, "Command result: " + hwResult.getMsgKey());
			return hwResult;
		} catch(Exception e) {
	    	throw hwProxyException(e);
		}
	}

	/**
	 * Turns a hardware result into messages and, when asked, per-volume message keys. Each volume
	 * result is matched by storage identifier; an unknown one adds IWNR2999E. Non-INFO results are
	 * decoded from sense data, or from the return code when there is none. A null result throws
	 * IWNR2999E.
	 */
	private Collection<CmdResult> getHwErrors(CommandResult hwResult, Hashtable<String, BackupVolume> sourceIDMapToVolResults, boolean setBackupVolumeResult, boolean ignoreFB6, String ignoreReasonCode, boolean checkinBitMapUsed) throws ControlException {

		final String METHOD = "getHwErrors";

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
		if (hwResult == null) {
			Log.error(this, "gethwErrors", "ERROR: The result came back null. This is very bad.");
	    	throw new ControlException("IWNR2999E", new String[]{});
		}
		if (hwResult.getTheResults() != null) {

			int resultLength = hwResult.getTheResults().length;
			CommandResult[] theResults = hwResult.getTheResults();
			for (int i = 0; i<resultLength; i++) {
				StringBuffer text = new StringBuffer();
				text.append("Results for volume: ");
				text.append(theResults[i].getStorageIdentifier().toString()).append(" ");
				text.append(theResults[i].getMsgKey()).append(" ");
				text.append("rc = ").append(Integer.toString(theResults[i].getCommandReturnCode())).append(" ");
				text.append("inserts = ").append(Arrays.toString(theResults[i].getInserts()));
				Log.info(this, "getHwErrors", text.toString());
				// The key must equal the element ID used in BoxLSSVolumes.addSrcVol for the lookup
				// to find the volume.
				String key = theResults[i].getStorageIdentifier().toString();
				BackupVolume vol = sourceIDMapToVolResults.get(key);
				if (vol != null) {
					if (theResults[i].getResultType() != CmdResult.INFO) {

						boolean ignoreError = false;
						byte[] sense = theResults[i].getByteArrayReturnInfo();
						if (sense != null) {
							String hexStrCode = null;
							String hexStrByteNine = null;
							String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
							Log.debug(this, "getHwErrors", "Sense data was returned for this pair." + completeSenseStr );
							try {
								ControlUnitSense sd = new ControlUnitSense(sense);

								// The reason code is formatted as four lowercase hex digits for
								// comparison; for example, 0xfb6 becomes "0fb6".
								int code = sd.getReasonCode();
								hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
								hexStrCode = Integer.toHexString(code);
								hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);

								// An error is ignored only when ignoring is on, the code is 0fb6,
								// and either no reason filter is given or byte nine equals it.
								if (ignoreFB6) {
									if (HW_ERR_0FB6_CMD_NOT_ALLOWED.equals(hexStrCode)) {
										if (ignoreReasonCode != null) {
											if (ignoreReasonCode.equals(hexStrByteNine)) {
												ignoreError = true;
											}
										} else {
											ignoreError = true;
										}
									}
								}
							} catch (UnknownSenseFormatException e) {
								Log.exception(this, "getHwErrors", e);
								hexStrCode = completeSenseStr;
							} catch (IllegalArgumentException iae) {		 /* no valid reason code returned within the sense data */
								// Without a readable reason code, a sense string that begins with
								// this prefix contributes characters 9 to 16 as the code; any
								// other string is used whole.
								if (completeSenseStr.startsWith("ecfedcad")) {
									hexStrCode = completeSenseStr.substring(9, 17);
								} else {
									hexStrCode = completeSenseStr;
								}
							}

							// An ignored error neither adds a message nor changes the volume
							// record.
							if (!ignoreError) {
								additionalMessages.add(theResults[i]);
							}

							if (setBackupVolumeResult && !ignoreError) {
								// The volume message is chosen in order: IWNR2806E with code and
								// byte nine when byte nine exists, IWNR2807E for long busy, and
								// IWNR2803E with the code otherwise.
								if (null != hexStrByteNine) {
									vol.setMsgKey("IWNR2806E");
									vol.setInserts(buildVolMsgInserts(vol.buildVolInsert(), hexStrCode, hexStrByteNine));
								} else if (SenseHelper.isLongBusy(sense)) {
									vol.setMsgKey("IWNR2807E");
									vol.setInserts(buildVolMsgInserts(vol.buildVolInsert(), null, null));
								} else {
									vol.setMsgKey("IWNR2803E");
									vol.setInserts(buildVolMsgInserts(vol.buildVolInsert(), hexStrCode, null));
								}
							}
						} else {
							// Without sense data, the numeric command return code becomes the
							// IWNR2803E insert.
							Log.debug(this, "getHwErrors", "There was no sense data for the pair, using Command Return Code, which is " + theResults[i].getCommandReturnCode());
							additionalMessages.add(theResults[i]);
							if (setBackupVolumeResult) {
								vol.setMsgKey("IWNR2803E");
								vol.setInserts(buildVolMsgInserts(vol.buildVolInsert(), Integer.toString(theResults[i].getCommandReturnCode()), null));
							}
						}
					} else if (checkinBitMapUsed) {
						// A successful volume is still marked IWNR2805E when the bitmap was used.
						// It adds no message, and callers overwrite it with IWNR2819I when the
						// whole group succeeded.
						Log.info(this, "getHwErrors", "bitmap used for checkin; forcing error on volume " + vol.getVolumeID());
						vol.setMsgKey("IWNR2805E");
						vol.setInserts(new String[]{this.sessionName, vol.buildVolInsert()});
					}
				} else {
					Log.error(this, "getHwErrors", "ERROR: HWLayer returned an unknown pair.");
					additionalMessages.add(new CmdResult("IWNR2999E", new String[]{}));
				}

			}

		} else if (hwResult.getResultType() != CmdResult.INFO) {
			// With no per-volume results, a non-INFO overall result becomes one message with the
			// same key and inserts.
			additionalMessages.add(new CmdResult(hwResult.getMsgKey(),hwResult.getInserts()));
		}
		return additionalMessages;
	}

	/**
	 * Gives four inserts (session, volume, code, byte nine), three without byte nine, or only
	 * session and volume when there is no code.
	 */
	private String[] buildVolMsgInserts(String srcInsert, String hwCode, String byteNine)
	{
		if (hwCode != null) {
			ArrayList<String> inserts = new ArrayList<String>();
			inserts.add(getSessionName());
			inserts.add(srcInsert);
			inserts.add(hwCode);
			if (byteNine != null) {
				inserts.add(byteNine);
			}
			return inserts.toArray(new String[inserts.size()]);
		} else {
			String[] inserts = {super.getSessionName(), srcInsert};
			return inserts;
		}
	}

	private String getByteNine(String[] inserts) {
		if (inserts.length > 3) {
			return inserts[2];
		}
		return null;
	}

	private String getReturnCode(String[] inserts) {
		if (inserts.length > 1) {
			return inserts[1];
		}
		return null;
	}


	/**
	 * Volumes with an error result keep their current checkin flag.
	 */
	private void setCheckInSuccessful(Collection<BackupVolume> backupVolumes) {

		for (BackupVolume vol : backupVolumes) {
			if (!vol.isError()) {
				vol.setCheckinSuccess(true);
			}
		}
	}

	/**
	 * Looks only at IWNR2114E results and expects 0fb6 at insert 4 and the given reason at insert
	 * 6, compared case-insensitively. Example: inserts with "0FB6" and "25" match reason "25". A
	 * result with too few inserts throws inside the try and is skipped.
	 */
	private boolean didCmdFailWithSpecificReason(CmdResult[] results, String reasonCode) {
		final String METHOD = "didCmdFailForSpecificReason()";

		Log.entry(this, METHOD);
		for (CmdResult result : results) {
			try {

				if ((result == null) ||	!"IWNR2114E".equals(result.getMsgKey())) {
					continue;
				}
				String[] inserts = result.getInserts();
				if ((inserts == null) || (inserts.length == 0) || !HW_ERR_0FB6_CMD_NOT_ALLOWED.equalsIgnoreCase(inserts[4])
											  || !reasonCode.equalsIgnoreCase(inserts[6])) {
					Log.info(this, METHOD, "return code: " + inserts[0] + " reason code: " + inserts[2]);
					continue;
				} else {
					Log.exit(this, METHOD, "hw returned 0FB6 reason " + reasonCode);
					return true;
				}
			} catch (Exception e) {
		    	Log.exception(this, METHOD, e);
			}
		}
		Log.exit(this, METHOD);
		return false;
    }

    /**
     * Groups pairs by box, SSID and LSS, adding each pair's CCA and a new BackupVolume to its
     * group. Pairs whose key cannot be parsed are logged and left out, and the order of the
     * returned groups is unspecified.
     */
    private Collection<BoxLSSVolumes> buildBoxLSSBackupVolumes(Collection<PairLocal> pairs, Date date) {

    	HashMap<String, BoxLSSVolumes> map = new HashMap<String, BoxLSSVolumes>();
    	for (PairLocal p : pairs) {
    		try {
	    		ESSVolumeIdentification essVolID = new ESSVolumeIdentification(p.getSourceKey());
	    		String boxlssKey = generateBoxLSSKey(essVolID);
	    		BoxLSSVolumes boxlss = map.get(boxlssKey);
	    		if (boxlss == null) {
	    			boxlss = new BoxLSSVolumes(essVolID);
	    			map.put(boxlssKey, boxlss);
	    		}
	    		BackupVolume vol = new BackupVolume(p.getSourceID(), p.getSourceNickname(), date);
	    		boxlss.addSrcVol(essVolID.getVolumeID(),vol);
	    	} catch (VolumeBuildException e) {
		    	Log.exception(this, "backupCopyCmd", e);
	    	}
    	}
    	return map.values();
    }

    /**
     * Same grouping as buildBoxLSSBackupVolumes, but it reuses the BackupVolume objects passed in,
     * so message changes made by the stages land on those objects.
     */
    private Collection<BoxLSSVolumes> buildBoxLSSList(Collection<BackupVolume> backupVols) {
    	HashMap<String, BoxLSSVolumes> map = new HashMap<String, BoxLSSVolumes>();
    	for (BackupVolume vol : backupVols) {
    		try {
	    		ESSVolumeIdentification essVolID = new ESSVolumeIdentification(vol.getVolumeID());
	    		String boxlssKey = generateBoxLSSKey(essVolID);
	    		BoxLSSVolumes boxlss = map.get(boxlssKey);
	    		if (boxlss == null) {		/* if null, need to add this boxlss entry to the list */
	    			boxlss = new BoxLSSVolumes(essVolID);
	    			map.put(boxlssKey, boxlss);
	    		}
    			boxlss.addSrcVol(essVolID.getVolumeID(), vol);
	    	} catch (VolumeBuildException e) {
		    	Log.exception(this, "backupCopyCmd", e);
	    	}
    	}
    	return map.values();
    }

    /**
     * One entry per pair; a box shared by several pairs appears once for each of them.
     */
    public Collection<String> getSourceBoxes() {

    	ArrayList<String> srcBoxes = new ArrayList<String>();
    	Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(this.driverName, this.sessionName, this.sequenceName);
    	for (PairLocal pair : pairs) {
    		try {
	    		ESSVolumeIdentification essVolID = new ESSVolumeIdentification(pair.getSourceID());
	    		srcBoxes.add(essVolID.getBoxName());
	    	} catch (VolumeBuildException e) {
		    	Log.exception(this, "backupCopyCmd", e);
	    	}
    	}
    	return srcBoxes;
    }

    /**
     * Box, SSID and LSS in decimal, joined by colons; box "B" with SSID 256 and LSS 16 gives
     * "B:256:16".
     */
    private String generateBoxLSSKey(ESSVolumeIdentification volID) {
    	StringBuffer key = new StringBuffer(volID.getBoxName()).append(":");
    	key.append(Integer.toString(volID.getSsid())).append(":");
    	key.append(Integer.toString(volID.getLss()));
    	return key.toString();
    }

    /**
     * Each volume's insert uses its own base date, formatted without milliseconds, together with
     * the given backup ID.
     */
    private void setVolumeResults(Collection<BackupVolume> volumes, String msgID, int backupID) {

    	for (BackupVolume vol : volumes) {
			vol.setMsgKey(msgID);
			String backupTime = RMUtil.getFormattedDateNoMsWithTZ(vol.getBaseDate());
			vol.setInserts(new String[]{backupTime, String.valueOf(backupID), vol.getVolumeID()});
    	}
    }

    /**
     * Null command flags give no hardware options; otherwise the CSM flags supply them.
     */
    private SGCFlags buildSGCFlags(int command, CmdFlags rmFlags) {

    	if (rmFlags == null) {			/* currently no flags to be used */
    		return new SGCFlags(command, null);
    	} else {
    		return new SGCFlags(command, rmFlags.getHWCmdOptions());
    	}
    }

    private FCFlags buildFCFlags(int command, CmdFlags rmFlags) {

    	if (rmFlags == null) {			/* currently no flags to be used */
    		return new FCFlags(command, null);
    	} else {
                  return new FCFlags(command, rmFlags.getHWCmdOptions());
    	}
    }

	/**
	 * The option parameter is the backup ID for expire and recover, and null when the option is
	 * absent or carries no parameter.
	 */
	private String getCmdFlagOptionParms (CmdFlags cmdFlags) {

		return cmdFlags.getOptionParameter(ESSBackupCmdFlagOption.option);
	}

	private boolean isInitiateBackgroundCopy (CmdFlags cmdFlags) {

	    	if (cmdFlags.isOptionSet(ESSBackupCmdFlagOption.SGC_BACKGROUND_COPY)) {
	    		return true;
	    	}
	    	else {
	    		return false;
	     }

	}

	/**
	 * The frequency option is expected to exist in the copy rules; its value drives backup's
	 * isBackupAllowed check.
	 */
	private int getFrequencyOption() {

		CopyRules rules = getStateMgr().getCopyRules();
		BackupFrequencyOption freq = (BackupFrequencyOption) rules.options.get("Backup Frequency");
		return freq.getFrequency();
	}

	private int getRetentionOption() {

		CopyRules rules = getStateMgr().getCopyRules();
		BackupRetentionOption retention = (BackupRetentionOption) rules.options.get("Backup Retention");

		// A missing retention option counts as 0, which disables retention expiry.
		if (retention != null) {
			return retention.getRetentionPeriod();
		} else {
			return(0);
		}
	}

	/**
	 * The expire-on-autoroll option is expected to exist; processHwAutoRoll uses it only when its
	 * property override is absent.
	 */
	private boolean getExpireOnAutoRollOption() {
		CopyRules rules = getStateMgr().getCopyRules();
		BackupExpireOnAutoRollOption expire = (BackupExpireOnAutoRollOption) rules.options.get("Expire On AutoRoll");
		return expire.isSet();
	}

	/**
	 * True only when the option exists and names a sysplex or a system; it switches backup() to
	 * the combined z/OS call.
	 */
	private boolean getZosAssociation() {

		CopyRules rules = getStateMgr().getCopyRules();

		ZOSSysplexOrSystemName zosAssoc = (ZOSSysplexOrSystemName) rules.options.get("ZOSSysplexOrSystemName");

		if (zosAssoc == null) {
			return false;
		} else if (zosAssoc.isSysplex() || zosAssoc.isSystem()) {
			return true;
		}

		return false;
	}

	private boolean isH1R1Shadowing() {

		final String METHOD = "isH1R1Shadowing";

		Log.entry(this, "isH1R1Shadowing");

		/* determine if any recovery pair in the Target Available state is shadowing */

		Collection<PairLocal> h1r1Pairs = Repository.pair.findPairsBySequenceAndState(this.sessionName, this.backupRecoverySeq, "Target Available");
		// True when any recovery-sequence pair in Target Available is shadowing; with no such
		// pairs it is false.
		for (PairLocal pair : h1r1Pairs) {
			if (pair.getIsShadowing()) {
				Log.exit(this, "isH1R1Shadowing", "returning true");
				return true;
			}
		}
		Log.exit(this, "isH1R1Shadowing", "returning false");
		return false;
	}

    /**
     * Compares the session state, not a pair state, with Target Available.
     */
    private boolean isTargetAvailableState() {
        return  "Target Available".equals(getStateMgr().getState());
    }

	public BackupInfo getBackupInfo() {
		return backupMgr.getBackupInfo();
	}

	public BackupDetails getBackupDetails(int backupID) {
		return backupMgr.buildBackupDetails(backupID);
	}

	public void addScheduledTaskInfo(ScheduledTaskInfo info) {
		final String METHOD = "addScheduledTaskInfo";
		Log.info(this, METHOD, "adding backup task with ID " + info.getId() + " to backup info for session " + sessionName);
		backupMgr.getBackupInfo().addBackupTask(info);
	}

	public void removeScheduledTaskInfo(int id) {
		final String METHOD = "removeScheduledTaskInfo";
		Log.info(this, METHOD, "removing backup task with ID " + id + " from backup info for session " + sessionName);
		backupMgr.getBackupInfo().removeBackupTask(id);
	}

	/**
	 * Clears the recovered marker; database errors are only logged.
	 */
	public void clearLastRecoveredBackup() {
		try {
			backupMgr.recoveredToBackup(0);
		} catch (CSMDBException | SQLException e) {
			Log.exception(this, "clearLastRecoveredBackup", e);
		}
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		return null;
	}

	@Override
	public CmdResult[] setOptions() {
		return null;
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}

	/**
	 * Delegates to createPairs and returns the results stored under the same pair object.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		if (pair == null) {
			throw new IllegalArgumentException("pair cannot be null.");
		}
		Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(new PairLocal[]{pair}), flags, timestamp, null);
		return results.get(pair);
	}

	/**
	 * No hardware work is needed to add a pair. Each pair joins the managed-volume map, is marked
	 * IWNR2001I and written, and gets its own exit results.
	 */
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {

		final String METHOD = "createPairs";
		Log.entry(this, METHOD, Integer.valueOf(pairs.size()), flags);

		// Null flags are replaced so later code can read them.
		if (flags == null) {
			flags = new CmdFlags();
		}
		Date date = RMUtil.parseFormattedDate(timestamp);

		ArrayList<PairLocal> pLocals = new ArrayList<PairLocal>(pairs.size());
		ArrayList<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<T, PairExtended> tToPExMap = new HashMap<T, PairExtended>(pairs.size());
		for (T pair : pairs) {
			volumesManagedByDriver.put(pair.getSourceID(), pair.getSourceID());
			pLocals.add(pair);
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			tToPExMap.put(pair, pEx);
		}

		Log.debug(this, METHOD, "Do not need to establish this pair on HW.");
		for (PairExtended pEx : pExs) {
			pEx.setNewMsgID("IWNR2001I", date);
		}
		updatePairsInDB(pExs);

		Map<T, CmdResult[]> allResults = new HashMap<T, CmdResult[]>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = tToPExMap.get(pair);
			CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, null, date, true);
			allResults.put(pair, pairResults);
		}

		Log.exit(this, METHOD);
		return allResults;
	}

	/**
	 * Wraps one pair in a list for deletePairs.
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		Log.entry(this, "deletePair", pair.getSourceID() + "|" + pair.getTargetID());
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		return deletePairs(pairs, flags, timestamp);
	}

	/**
	 * Pairs leave the managed map first so a concurrent reconciliation ignores them. If backups
	 * exist, their CGs are removed from these volumes unless a soft delete bypasses the hardware.
	 * On failure, either force removal deletes the volume records or the pairs are put back as
	 * managed. With no backups, no records are touched.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) {

		final String METHOD = "deletePairs";
		Log.entry(this, METHOD, Integer.valueOf(pairs.size()));

		Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
		Collection<DriverSplitter> splitters = new ArrayList<DriverSplitter>();
		boolean failure = false;

		for (PairLocal p : pairs) {
			volumesManagedByDriver.remove(p.getSourceID(), p.getSourceID());
		}

		int backupID = backupMgr.getLastBackupID();
		if (backupID != 0) {
			// The selected volumes are limited to the pairs being deleted, grouped per hardware
			// backup ID and box/LSS.
			HashMap<Integer, Collection<BackupVolume>> volsByBackupID = backupMgr.getVolumesToExpireByBackupID(backupID, pairs);
			if (volsByBackupID != null && !bypassHardware(flags.getSoftDelete())) {
				for (Map.Entry<Integer, Collection<BackupVolume>> set : volsByBackupID.entrySet()) {
					Collection<BoxLSSVolumes> boxlssList = buildBoxLSSList(set.getValue());
					int backupIDForHW = set.getKey();

					for (BoxLSSVolumes volList : boxlssList) {
						DriverSplitter ds = new DriverSplitter(backupIDForHW, volList, flags, timestamp, sessionName);
						ds.setAction(BackupAction.REMOVE_CG);
						splitters.add(ds);
					}
				}
				try {
					executeAllAndWait(splitters);
				} catch (RMOperationFatalException e) {
					Log.exception(this, METHOD, e);
					Log.exit(this, METHOD, "error deleting pairs");
					return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
				}
			}
			// With the hardware bypassed, no splitters ran, so there is no failure and the records
			// are deleted.
			failure = anySplitterError(splitters);
			if (failure) {
				additionalMessages = getAllSplitterResults(splitters);
				if (flags.isOptionSet(ContinuousCmdOption.FORCE_REMOVE_PAIR)) {
					backupMgr.deleteVolumes(pairs);
				} else {
					/* the pairs stay managed by this driver */
					for (PairLocal p : pairs) {
						volumesManagedByDriver.put(p.getSourceID(), p.getSourceID());
					}
				}
			} else {
				backupMgr.deleteVolumes(pairs);
			}
		}

		Log.exit(this, METHOD);
		return additionalMessages.toArray(new CmdResult[additionalMessages.size()]);
	}

	/**
	 * The ignore-keep-on-HW property forces the hardware removal even for a soft delete.
	 */
	private boolean bypassHardware(boolean softDelete) {
		if (isIgnoreKeepOnHWPropertySet()) {
			return false;
		}
		return softDelete;
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) {
		return null;
	}

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState) {
		return null;
	}

	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener) {}

	/**
	 * One unit of parallel work, usually a volume group. call() dispatches on the current action
	 * and merges the outcome into allResults and the error, warning and failure flags. Nothing
	 * here resets those flags between stages, so an error in any stage stays visible to the stages
	 * after it.
	 */
	class DriverSplitter implements Callable<Void> {

        /**
         * -1 marks a splitter made by the no-argument constructor, which is never used for a
         * hardware command on a volume group.
         */
        private int backupID = -1;
        private BoxLSSVolumes volumeListInfo = null;
		private CmdFlags cmdFlags = null;
		private String cmdTimestamp = null;
        private BackupAction action = null;
        private ESSFCDriver fcDriver = null;
        private String sessionName = null;
        private Collection<PairLocal> pairs = null;
        /**
         * Results of the latest call only; allResults keeps every merged result since creation or
         * the last clearResults.
         */
        private CmdResult[] callResults = null;
        private ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();

        private boolean noPairs = false;
        private boolean isError = false;
        private boolean isWarning = false;
        private boolean isFailed = false;
        private boolean thawFailedDueToTimeout = false;
        private boolean checkinFailed = false;
        private boolean thawFailed = false;
        /**
         * Written by the pool thread and read by the calling thread after invokeAll, so visibility
         * comes from volatile.
         */
        private volatile boolean isFinished;
        private volatile boolean skip = false;

        /**
         * Carries the group, flags and timestamp needed by any action; the action itself is set
         * separately.
         */
        DriverSplitter(int bid, BoxLSSVolumes volumes, CmdFlags flags, String cmdTimestamp, String sessionName) {
            this.backupID = bid;
            this.volumeListInfo = volumes;
            this.cmdFlags = flags;
            this.cmdTimestamp = cmdTimestamp;
            this.sessionName = sessionName;

            initIsFinished();

        }

        /**
         * Used as a result holder for the z/OS path and as the carrier for the SYNCH_WITH_HW task.
         */
        DriverSplitter() {

        	initIsFinished();
        }

        /**
         * The copy has no action, results or flags; waitBeforeCheckin sets the query action before
         * running it.
         */
        @Override
        public DriverSplitter clone() {
        	return new DriverSplitter(this.backupID, this.volumeListInfo, this.cmdFlags, this.cmdTimestamp, this.sessionName);

        }

        /**
         * Replaces the list, so the error and warning flags set earlier stay as they were.
         */
        public void clearResults() {
        	this.allResults = new ArrayList<CmdResult>();
       }

        private synchronized void initIsFinished() {
        	this.isFinished = false;
        }

        private synchronized void finished() {
        	this.isFinished = true;
        }

        public synchronized boolean isFinished() {
        	return this.isFinished;
        }


		/**
		 * Synchronized so the action written by the caller is seen by the pool thread that runs
		 * call().
		 */
		public synchronized void setAction(BackupAction act) {
            this.action = act;
        }

        public synchronized void setBackupID(int backupId) {
        	this.backupID = backupId;
        }

        public void setFcDriver(ESSFCDriver fcDriver) {
            this.fcDriver = fcDriver;
        }

        public void setPairList(Collection<PairLocal> pairs) {
        	this.pairs = pairs;
        }

        public boolean isThawFailedDueToTimeout() {
        	return this.thawFailedDueToTimeout;
        }

		public void setThawFailedDueToTimeout(boolean thawFailedDueToTimeout) {
			this.thawFailedDueToTimeout = thawFailedDueToTimeout;
		}

		@Override
		public String toString() {
			StringBuilder strBuilder = new StringBuilder();
			try
			{
				if( volumeListInfo != null )
				{
					strBuilder.append(volumeListInfo.getSourceBox()).append(":0x").append(Integer.toHexString(volumeListInfo.getSourceLSS()));
				}
			}
			catch( Exception e ){}
			return strBuilder.toString();
		}

		@Override
        public Void call() {

			// A skipped splitter runs nothing but is still marked finished.
			if (!skip) {		// don't make CSM or Hardware calls if we have a flag set to skip

	            final String METHOD = "Call";
				try {
					Log.trace(this, METHOD, "action = " + this.action.toString() + " for session " + this.sessionName + " and splitter " + this.toString());
				    		switch (this.action) {
							case PREPARE_CCWS:
				    			this.callResults =  ESSBackupDriver.this.prepareBackupCCWs(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;
							case RESERVATION:
				    			this.callResults =  ESSBackupDriver.this.invokeReservationCCW(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;
							case CHECKIN:
				    			this.callResults =  ESSBackupDriver.this.invokeCheckinCCW(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;
							case THAW:
				        		// isError carries this group's earlier errors, so thaw errors are
				        		// suppressed after a failed checkin in the same group.
				        		this.callResults =  ESSBackupDriver.this.invokeThawCCW(this.backupID, this.cmdFlags, this.volumeListInfo, this.isError);
				        		// The timeout flag is recomputed from this thaw's results only.
				        		this.thawFailedDueToTimeout = didThawFailDueToTimeout(this.callResults);
			    				break;
							case REMOVE_RESERVATION:
				    			this.callResults =  ESSBackupDriver.this.removeReservation(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;
							case INVALIDATE_CG:
				    			this.callResults =  ESSBackupDriver.this.invalidateConsistencyGroup(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;
							case REMOVE_CG:
				    			this.callResults =  ESSBackupDriver.this.removeConsistencyGroup(this.backupID, this.cmdFlags, this.volumeListInfo);
				    			break;

							case RECOVER:
				    			this.callResults =  this.fcDriver.recoverBackup(this.backupID, this.cmdFlags, ESSBackupDriver.this.backupMgr, this.cmdTimestamp);
				    			// The FC driver's control state changed, so it is written back to
				    			// the driver repository.
				    			updateDriver(action.toString());
				    			break;
							case TERM_RECOVERY:
				    			this.callResults =  this.fcDriver.termRecoveryRelationship(this.cmdFlags, this.cmdTimestamp);
				    			updateDriver(action.toString());
				    			break;
	    					case QUERY_BACKUPS:
	    						this.callResults =  ESSBackupDriver.this.queryBackups(this.volumeListInfo);
	    						break;
	    					case ASSIMILATE_PAIRS:
	    						this.callResults = ESSBackupDriver.this.assimilatePairs(this.pairs);
	    						break;
	    					case SYNCH_WITH_HW:
	    						this.callResults = ESSBackupDriver.this.synchBackupsWithHardwareCmdThread(this.pairs);
	    						break;
							default:
	    						break;
				    		}

				        	// An error count marks the splitter in error; warnings count only when
				        	// there are no errors.
				        	ProcessorHelper.MergeResultCount mrc = ProcessorHelper.mergeResultsWithCounts(this.callResults, this.allResults);
				        	if( mrc.getNumError() > 0 )
				        	{
				        		isError = true;
				        	}
				        	else if( mrc.getNumWarning() > 0 )
				        	{
				        		isWarning = true;
				        	}
				        	Log.info(this, METHOD, "Error in the results returned from driver?: " + isError + " for session: " + this.sessionName );
				        	Log.info(this, METHOD, "Warning in the results returned from driver?: " + isWarning + " for session: " + this.sessionName );
				} catch (DriverHasNoPairsException dhnpe) {
		        	// A group with no pairs is recorded as noPairs and neither an error nor a
		        	// failure.
		        	this.noPairs = true;
				} catch (ControlException ce) {
			    	Log.exception(this, METHOD + ": error in driver call", ce);
			    	// A ControlException sets both failure and error, and adds a result built from
			    	// its message, inserts and timestamp followed by any results it carried.
			    	isFailed = true;
		        	CmdResult exceptionResult = new CmdResult(ce.getMessageID(), ce.getInserts(), RMUtil.parseFormattedDate(this.cmdTimestamp));
		        	this.allResults.add(exceptionResult);
		        	ProcessorHelper.mergeResults(ce.getCmdResults(), this.allResults);
		        	isError = true;
				}
			}
			// Reached after success and after the two handled exceptions; anySplitterError treats
			// an unfinished splitter as an error.
			finished();
            return null;
		}

        /**
         * Looks for IWNH1008E with 0fb6 in insert 0 and reason 20 in insert 2. Results with too
         * few inserts throw inside the try and are skipped.
         */
        public boolean didThawFailDueToTimeout(CmdResult[] results) {

        	final String METHOD = "didThawFailDueToTimeout";

    		for (CmdResult result : results) {
    			try {

    				if ((result == null) ||	!"IWNH1008E".equals(result.getMsgKey())) {
    					continue;
    				}
    				String[] inserts = result.getInserts();
    				if ((inserts == null) || (inserts.length == 0) || !HW_ERR_0FB6_CMD_NOT_ALLOWED.equalsIgnoreCase(inserts[0])
    											  || !HW_ERR_0FB6_REASON_20_LONGBUSY_TIMEOUT.equalsIgnoreCase(inserts[2])) {
    					Log.info(this, METHOD, "return code: " + inserts[0] + " reason code: " + inserts[2]);
    					continue;
    				} else {
    					Log.exit(this, METHOD, "hw returned 0FB6 reason 20 - thaw failed and may have timed out" );
    					return true;
    				}
    			} catch (Exception e) {
    		    	Log.exception(this, METHOD, e);
    			}
    		}
    		return false;
        }

		public boolean isCheckinFailed() {
			return checkinFailed;
		}

		public void setCheckinFailed(boolean checkinFailed) {
			this.checkinFailed = checkinFailed;
		}

		public boolean isThawFailed() {
			return thawFailed;
		}

		public void setThawFailed(boolean thawFailed) {
			this.thawFailed = thawFailed;
		}

		/**
		 * Uses its own database handler, closed in finally; errors from both the update and the
		 * close are logged.
		 */
		private void updateDriver(String traceAction) {

      		SessionDBCmdHandler db = null;
    		try
    		{
    			db = new SessionDBCmdHandler();
    			Repository.driver.updateDriverControl(this.fcDriver, db);
			}
    		catch (CSMDBException e)
    		{
		    	Log.exception(this, traceAction, e);
    		}
    		finally
    		{
    			if( db != null )
    			{
	    			try
	    			{
						db.close();
					}
	    			catch (CSMDBException e)
	    			{
				    	Log.exception(this, traceAction, e);
					}
    			}
    		}
		}

		public BackupAction getAction() {
			return this.action;
		}
	}

    /**
     * One box/SSID/LSS group: its source CCAs in insertion order, a map from element ID to the
     * group's BackupVolumes, and the four CCW buffers prepared for it.
     */
    private static class BoxLSSVolumes {
        private String sourceBox = null;
        private final int sourceLSS;
        private final int sourceSSID;

        private final ArrayList<Integer> sourceCCAs = new ArrayList<Integer>();
        private final Hashtable <String, BackupVolume> sourceIDMapToVolumeResults = new Hashtable <String, BackupVolume> ();

        private CCWBuffer reservationCCW;
        private CCWBuffer checkinCCW;
        private CCWBuffer thawCCW;
        private CCWBuffer queryCCW;



        public BoxLSSVolumes(ESSVolumeIdentification volID) throws VolumeBuildException {
            this.sourceBox = volID.getBoxName();
            this.sourceLSS = volID.getLss();
            this.sourceSSID = volID.getSsid();
        }

        /**
         * Method adds source volume to the sourceCCA list and to the volume mapping
         * table
         *
         * @param cca - The source cca to be added
         * @param vol - The BackupVolume to be added
         * @throws VolumeBuildException
         */

        public void addSrcVol(int cca, BackupVolume vol) throws VolumeBuildException {
        	// The CCA list and the map grow together; the map key must match the storage
        	// identifier that getHwErrors looks up.
        	sourceCCAs.add(Integer.valueOf(cca));
        	sourceIDMapToVolumeResults.put(ESSVolumeIdentification.buildElementIDFromKey(vol.getVolumeID()), vol);
        }

        /**
         * @return The source box for this set of volumes.
         */

        public String getSourceBox() {
            return sourceBox;
        }

        /**
         * @return The source LSS for this set of volumes.
         */

        public int getSourceLSS() {
            return sourceLSS;
        }

        public int getSourceSSID() {
            return sourceSSID;
        }

        /**
         * @return The source CCAs contained in this instance.
         */

        public int[] getSrcCCAs() {
            // Builds a new array on every call, so callers may keep or change it freely.
            return integerListToIntArray(sourceCCAs);
        }

        /**
         * Hashtable.values() is a live view, so message changes on these volumes reach the same
         * objects the backup stores.
         */
        public Collection<BackupVolume> getBackupVolumes() {
        	return sourceIDMapToVolumeResults.values();
        }

        public Hashtable <String, BackupVolume> getSourceIDMap() {
            return sourceIDMapToVolumeResults;
        }


        public CCWBuffer getReservationCCW() {
			return reservationCCW;
		}

		public void setReservationCCW(CCWBuffer reservationCCW) {
			this.reservationCCW = reservationCCW;
		}

		public CCWBuffer getCheckinCCW() {
			return checkinCCW;
		}

		public void setCheckinCCW(CCWBuffer checkinCCW) {
			this.checkinCCW = checkinCCW;
		}

		public CCWBuffer getThawCCW() {
			return thawCCW;
		}

		public void setThawCCW(CCWBuffer thawCCW) {
			this.thawCCW = thawCCW;
		}

		public CCWBuffer getQueryCCW() {
			return queryCCW;
		}

		public void setQueryCCW(CCWBuffer queryCCW) {
			this.queryCCW = queryCCW;
		}

		public int size()
        {
            // Counts CCAs, one for each volume added.
            return sourceCCAs.size();
        }

        @Override
        public String toString()
        {
    		StringBuffer key = new StringBuffer(sourceBox).append(":");
    		key.append(Integer.toString(sourceSSID)).append(":");
            key.append(Integer.toString(sourceLSS));
            return key.toString();
        }

        /**
         * Copies in iteration order, so CCA positions match the order of addSrcVol calls.
         */
        protected int [] integerListToIntArray(Collection <Integer> list)
        {
            int [] arr = new int [ list.size() ];
            int index = 0;

            for(int i : list)
            {
                arr[index++] = i;
            }
            return arr;
        }
    }

	/**
	 * Orders by backup ID ascending, with nulls first; processHwAutoRoll reverses the result to
	 * get newest first.
	 */
	private static class BackupResultComparator implements Comparator<BackupResult> {

		@Override
		public int compare(BackupResult br1, BackupResult br2) {

			if (null == br1 && null == br2){
				return 0;
			}

			if (null == br1){
				return -1;
			}

			if (null == br2){
				return 1;
			}

			return Integer.compare(br1.getBackupID(), br2.getBackupID());

		}
	}

}
