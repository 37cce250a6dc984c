package com.ibm.csm.server.session;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.db.AbstractReportingDB;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

	/**
	 * Shared by all instances. It is concurrent so it can be iterated while sessions are added or
	 * removed.
	 */
	protected static final Map<String, StateMgr> sessionMap = new ConcurrentHashMap<String, StateMgr>();
	
	/**
	 * Holds the time of each session's last completed requery. A session with no entry is never
	 * throttled.
	 */
	private static Hashtable<String, Date> sessionStateCheckList = new Hashtable<String, Date>();
	private static int sessionStateCheckMinIntervalMin = 15;
	/**
	 * This is derived from the minute value. Both are static, so the last interval read by any
	 * instance applies to all of them. Example: 15 min gives 900000 ms.
	 */
	private static long sessionStateCheckMinIntervalMillis = sessionStateCheckMinIntervalMin * 60l * 1000l;
	private boolean isSessionRestarting = true;	
	/*
	 * This exception is thrown internally when we encounter a bad argument,
	 * allowing us to easily return the error previously created in
	 * checkExportArguments().
	 */
	static class BadArgumentException extends RuntimeException

{

		private static final long serialVersionUID = 1L;
		
		/**
		 * Carries the ready-made error result. Callers copy its message key, inserts and base date
		 * into their own result type, because each export method returns a different CmdResult
		 * subclass. Being unchecked, the exception needs no throws clause.
		 */
		private final CmdResult result;

		public
 BadArgumentException(CmdResult result)

{

			this.result 
= result;

		}

		public
 CmdResult getCmdResult()

{

			return result;

		}

	}
		
	// A list of sessions for which requeryStates is in progress
	private Set<String> requeryStatesInProgress = new HashSet<String>();  

	// Maximum number of simultaneous calls to requeryStates()
	private static final int MAX_CONCURRENT_REQUERY_STATES = CSMConfiguration.get("csm.server.refresh_states_max_concurrent", 5);

	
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
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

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
	
	/**
	 * This starts null and is never assigned in this class, so callers of the getter must handle
	 * null.
	 */
	private static HashMap<String, HashMap<String, Set<Integer>>> GMSessionIdsInUse = null;
	
	public HashMap<String, HashMap<String, Set<Integer>>> getGMSessionIDsInUse() {
		return GMSessionIdsInUse;
	}
}
