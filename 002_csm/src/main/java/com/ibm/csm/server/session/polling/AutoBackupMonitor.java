package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * AutoBackupMonitor is a background task that periodically asks the BackupManager whether an
 * automatic DB backup is needed and, if automatic backups are enabled, performs it.
 * 
 * The polling interval is read from server.autobackup.interval_secs (default: 1800 seconds).
 * 
 * The shared instance is obtained through getAutoBackupMonitor() and is stopped by calling the cancel() method.
 */

public class AutoBackupMonitor implements Work 
{	
	private final SchedulerService ss;
	private static final long DEFAULT_INTERVAL_SECONDS = 1800L;
	private static final long MIN_INTERVAL_SECONDS = 1L;
	  
	private static final int MS_PER_SECONDS = 1000; 
	
	/**
	 * Starts at 0, so the first schedule() registers the task for any configured interval other
	 * than 0.
	 */
	private long pollingInterval = 0L;
	
	public static enum BackupOrRefreshEvent { NONE, DELETE_SESSION, NUM_COPYSET_CHANGE, ROLE_PAIR_DIRECTION_CHANGE,
		  SESSION_ACTIVATED, SESSION_DEACTIVATED, ROLE_PAIR_CGNAME_CHANGE, SESSION_PREPARED,
		  ACTIVE_STANDBY_CHANGE, SGC_RECOVER, SITE_NAME_CHANGE, CHANGE_IOS_LOAD_STATE, ROLE_PAIR_TYPE_CHANGE };
	  
	/**
	 * Created when the class loads, so the CSMPOLL scheduler must already exist by then or the
	 * constructor throws.
	 */
	private volatile static AutoBackupMonitor autoBackupMonitor = new AutoBackupMonitor();
	
	/**
	 * AutoBackupMonitor constructor
	 */
	public AutoBackupMonitor() {
		String METHOD = "AutoBackupMonitor"; 
		Log.entry(this, METHOD);
		 
		
		ss = SchedulerService.getScheduler("CSMPOLL");
		if (null == ss) {
		      throw new IllegalStateException("Thread pool not yet initialized");
		    }
		
	    Log.exit(this, METHOD);
	}
	
	public static AutoBackupMonitor getAutoBackupMonitor()
	{
		if (null == autoBackupMonitor) 
		      autoBackupMonitor = new AutoBackupMonitor();
		
		return autoBackupMonitor;
	}
	
	/**
	 * Schedule polling at the configured pollInterval, if the interval has changed
	 */
	public void schedule()
	{
		// Registers again only when the interval changed, starting now; for example the default
		// 1800 s becomes a period of 1,800,000 ms.
		if (setPollingInterval()) 
			ss.schedule(this, System.currentTimeMillis(), pollingInterval * MS_PER_SECONDS);
	}
	
	/**
	 * If the interval has changed since last configuration change, update the internal polling interval.
	 * The polling interval must not be smaller than the min interval.
	 * The method is very inexpensive to execute--just a property get if the interval has not changed.
	 */
	private boolean setPollingInterval()
	{		
		String METHOD = "determinePollingInterval";
				
		boolean intervalChanged = false;
		long new_interval = CSMConfiguration.get("server.autobackup.interval_secs", DEFAULT_INTERVAL_SECONDS);
	      
		if (new_interval != pollingInterval && (new_interval >= MIN_INTERVAL_SECONDS || pollingInterval != MIN_INTERVAL_SECONDS)) {
			intervalChanged = true;
			
			// Configured values below 1 second are raised to 1 second before they are stored.
			if (new_interval < MIN_INTERVAL_SECONDS) {
				Log.trace(this, METHOD, "Interval " + new_interval + " is too small, setting to minimum interval " + MIN_INTERVAL_SECONDS);
				new_interval = MIN_INTERVAL_SECONDS;
			} else {
				Log.trace(this, METHOD,"AutoBackupMonitor polling interval set to " + new_interval);
			}
			
			pollingInterval = new_interval;
		}
		
		return intervalChanged;
	}
	
	/**
	 * Cancel the scheduled polling
	 */
	public void cancel()
	{
		ss.cancel(this);
	}
	
	/**
	 * work is executed each time the pollInterval interval expires
	 */
	public void work() {
		
		String METHOD = "work";
		Log.entry(this, METHOD);
	    
	    SessionMgr sessMgr = CSM.getCSM().getSessionManager();
	    // While sessions restart, this run does nothing: no backup and no interval check.
	    if (sessMgr.isSessionRestarting()) 
	    {
	      Log.exit(this, METHOD, "SessionMgr restarting");
	      return;
	    }
	       
		// Short-circuits, so BackupManager is not asked, and its flag is not touched, while
		// backups are disabled.
		if (isAutoBackupEnabled() && BackupManager.getBackupManager().toggleIfAutoBackupisNeeded()) {
			performBackup(sessMgr);
		}
		
		// Picks up interval changes made in the configuration since the last run.
		schedule(); // reschedule if the configured interval has changed
		
	    Log.exit(this, METHOD);
	}    
	
	/**
	 * Perform the automatic backup. If unsuccessful, log a failure.
	 */
	private void performBackup(SessionMgr sessMgr)
	{		
		String METHOD = "performBackup";
		Log.entry(this, METHOD);
		
		// Any failure is only logged, so work() still goes on to schedule().
		try {
	      RMCmdResult result = BackupManager.getBackupManager().autobackupDB();
	      Log.trace(this, METHOD, result.toString());
	      Log.message(this, METHOD, result);

	    } catch (Throwable t) {
	      Log.exception(this, "exception", t);
	    }
		
		Log.exit(this, METHOD);
	}
	
	
	/**
	 * Check to see if automatic backups are enabled in the configuration
	 */
	private boolean isAutoBackupEnabled()
	{
		String METHOD = "isAutoBackupEnabled";
		// Backups stay enabled when the property is not set.
		boolean enabled = CSMConfiguration.get("server.autobackup.enabled", true);
		if (!enabled) {
			Log.trace(this, METHOD, "Auto Backup has been disabled");
			return enabled;
	    }else
	    {
	    	return enabled;
	    }
	}

			
}
