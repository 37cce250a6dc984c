package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMonitorDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;

import java.util.Collection;
import java.util.Date;

/**
 * This class is used to periodically query and reset the bitmaps of ESS monitor drivers.
 * 
 *
 */
public class MonitorProgressMonitor extends ProgressMonitor {
	
	/**
	 * Read once per instance at construction. A reset interval of 0 turns periodic reset off.
	 */
	long DEFAULT_QUERY_INTERVAL_SECS = CSMConfiguration.get("csm.server.bitmapmonitor.query_interval_secs", 5);
	long MILLISECONDS_PER_SECOND = 1000;
	long DEFAULT_RESET_INTERVAL_SECS = CSMConfiguration.get("csm.server.bitmapmonitor.reset_interval_secs",0);
	Long timeOfLastQueryInMilliseconds = null;
	/**
	 * We need to be able to match sessions that have spaces in their names with the names that
	 * they have in the properties file (which won't be allowed to have spaces).
	 */
	String sessionNameInPropertiesFile;
	
	/**
	 * Constructor for the MonitorProgressMonitor class.
	 * 
	 * @param sessionName The name of the session that this MonitorProgressMonitor 
	 * is registered for. 
	 * @param sequenceName The sequence name that this MonitorProgressMonitor is registered for.
	 */
	public MonitorProgressMonitor(String sessionName, String sequenceName) {
		super(sessionName, sequenceName);
		// Example: "My Session" becomes "My_Session" in per-session configuration keys. A null
		// name is kept as null.
		setSessionNameInPropertiesFile(sessionName);
	}
	
	@Override
	public void work() {
		final String METHOD_NAME = "work";
		Log.entry(this, METHOD_NAME,
				"MonitorProgressMonitor - session " + getSessionName() + " and sequence " + getSequenceName() );
		if (isSessionDefined()) {
			Log.exit(this, METHOD_NAME, "Session " + getSessionName() + " is defined nothing to do" );					
			return;
		}
		// Overlapping runs are skipped, not queued. The finally block clears the flag even after a
		// Throwable.
		synchronized (MUTEX) {
			if (alreadyRunning) {
				Log.exit(this, METHOD_NAME, "Monitor is already running for session " + getSessionName());
				return;
			}
			alreadyRunning = true;
		}
		
		try {
			Log.trace(this, METHOD_NAME, "call monitor for session " + getSessionName() + " and sequence " + getSequenceName());
			monitor();
			Log.exit(this, METHOD_NAME, "Monitor() call completed for session " + getSessionName());
		} catch (Throwable t) {
			Log.exception(this, METHOD_NAME, t);
		} finally {
			synchronized (MUTEX) {
				alreadyRunning = false;
			}
		}
	}
	
	/**
	 * Major worker method for the monitor thread.
	 * 
	 * @return boolean True if the progress monitor successfully executed, False otherwise.
	 */
	@Override
	public boolean monitor() {
		
		final String METHOD_NAME = "monitor";
		
		Log.entry(this,
				METHOD_NAME,
				"session = " + getSessionName() + ", sequence = " + getSequenceName());

		StateMgr sm = StateMgr.getStateMgr(getSessionName());
		boolean querySuccessful = true;

		// Bitmaps are queried and reset only while the session is Running.
		if ("Running".equals(sm.getState())) {
			Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());
			
			for (DriverLocal driver : drivers) {
				try {
					DriverControl dc = driver.getCgInfo();
					if (dc instanceof ESSMonitorDriver) {
						ESSMonitorDriver monitorDriver = (ESSMonitorDriver)dc;
						monitorDriver.querybitmap();
					}
				}
				catch (ControlException e) {
					// One failed driver query keeps the last query time unchanged for this round.
					querySuccessful = false;
					Log.exception(this,METHOD_NAME,e);
				}
			}
			
			
			long currentTimeInMilliseconds = System.currentTimeMillis();
			long resetTimeInSecs = CSMConfiguration.get("csm.session.bitmapmonitor.reset_interval."+getSessionNameInPropertiesFile(), DEFAULT_RESET_INTERVAL_SECS);
			long resetTimeInMills = resetTimeInSecs*MILLISECONDS_PER_SECOND;
			// No reset on the first run, since no earlier query time exists yet.
			if (resetTimeInMills != 0 && timeOfLastQueryInMilliseconds != null) {
				try {
					// The gap is measured from the first successful query round or the last reset.
					// Example: a 60 second reset needs at least 60000 ms since then.
					if ((currentTimeInMilliseconds - timeOfLastQueryInMilliseconds) >= resetTimeInMills) {
						timeOfLastQueryInMilliseconds = currentTimeInMilliseconds;
						for (DriverLocal driver : drivers) {
							try {
								DriverControl dc = driver.getCgInfo();
								if (dc instanceof ESSMonitorDriver) {
									ESSMonitorDriver monitorDriver = (ESSMonitorDriver)dc;
									monitorDriver.reset(new CmdFlags(new CmdFlagOption[0]), RMUtil.getFormattedDate(new Date()));
								}
							}
							catch (ControlException e) {
								Log.exception(this,METHOD_NAME,e);
							}
						}
					}

				}
				catch (Exception e) {
					Log.exception(this,METHOD_NAME,e);
				}
			}
			if (querySuccessful && timeOfLastQueryInMilliseconds == null) {
				// Recorded after the first round where every driver query succeeded.
				timeOfLastQueryInMilliseconds = System.currentTimeMillis();
			}
		}
		Log.exit(this, METHOD_NAME);
		return true;
	}
	
	
	/**
	 * @see com.ibm.csm.server.session.polling.ProgressMonitor#startRateDiscovery()
	 */
	@Override
	public void startRateDiscovery() {
		// Rate discovery is skipped; this monitor always runs on the fixed query interval.
		scheduleForNormalOperation();
	}
	
	@Override
	public void scheduleForNormalOperation() {
		final String METHOD_NAME = "scheduleForNormalOperation";
		Log.entry(
				this, 
				METHOD_NAME, 
				"MonitorProgressMonitor - session " + getSessionName() + " and sequence " + getSequenceName() );
		long now = System.currentTimeMillis();
		// A per-session key overrides the default. Example: 5 seconds gives a 5000 ms period, with
		// the first run 5000 ms from now.
		long queryIntervalsecs = CSMConfiguration.get("csm.session.bitmapmonitor.query_interval."+getSessionNameInPropertiesFile(),DEFAULT_QUERY_INTERVAL_SECS); 
		long queryIntervalmilliseconds = queryIntervalsecs*MILLISECONDS_PER_SECOND;
		RMLog.log.debug(this, METHOD_NAME, "Rescheduling to run in: " + queryIntervalsecs + " secs");
		SchedulerService scheduler = getScheduler();
		// Without a scheduler nothing is scheduled and the monitor does not run again.
		if (scheduler!=null) {
			scheduler.schedule(this, now+queryIntervalmilliseconds, queryIntervalmilliseconds);
		}
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MonitorProgressMonitor == false) {
			return false;
		}
		return toString().equals(obj.toString());
	}
	
	@Override
	public String toString() {
		return this.getClass().getCanonicalName() + " [" + getSessionName() + ", " + getSequenceName() + "]";
	}

	private String getSessionNameInPropertiesFile() {
		return sessionNameInPropertiesFile;
	}

	private void setSessionNameInPropertiesFile(String sessionName) {
		if (sessionName != null) {
			this.sessionNameInPropertiesFile = sessionName.replaceAll(" ","_");
		} else {
			this.sessionNameInPropertiesFile = sessionName;
		}
	}

}
