/*
 * Scans every driver whose control class is ESSFC and asks each eligible one to check for failed
 * FC pairs, then refreshes the owning session's state manager. The constructor reads a
 * configurable interval, registers it as a named polling value and schedules the action; work() is
 * the scheduled callback. A volatile flag, shared between runs, keeps two invocations from
 * scanning at the same time.
 */
package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 * Periodically checks the drivers of FC sessions for failed FC pairs.
 */
public class CheckFailedFCPolling extends PollingAction {
	
	/**
	 * Action Name
	 */
	public final static String ACTION_NAME = "CheckFailedFCPolling";
	
	/**
	 * Poller configuration settings
	 */
	public static final String REPOSITORY_FULL_POLLING_INTERVAL = "REPOSITORY_FULL_POLLING_INTERVAL";
	public static final String DEFAULT_POLLING_INTERVAL = "DEFAULT_POLLING_INTERVAL";
	
	/**
	 * Default polling interval
	 */
	private static final long DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL = 180000; // 3 minutes
	
	private long repositoryFullPollingInterval = DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL;
	/**
	 * Set under the object's monitor at the start of work() and cleared in its finally block;
	 * volatile so the unsynchronized clear is seen by the next caller.
	 */
	private volatile boolean alreadyRunning = false;

	public CheckFailedFCPolling() {
		super(ACTION_NAME);
		final String METHOD = ACTION_NAME;
		RMLog.log.entry(this, METHOD);

		// The interval key is the polling property base with "full" appended; when the property is
		// absent the 180000 ms default is kept.
		String repositoryFullIntervalProperty = getPollingPropertyBase() + "full";
		repositoryFullPollingInterval = getPollingIntervalValue(repositoryFullIntervalProperty, DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL);
		
		defineNamedPollingValue(REPOSITORY_FULL_POLLING_INTERVAL, repositoryFullPollingInterval);
		
		// Scheduled only after the interval has been read and registered as a named value.
		super.schedule();
		
		RMLog.log.exit(this, METHOD);
	}

	@Override
	public void work() {
		RMLog.log.entry(this, "work", "start polling for failed FC pairs in FC sessions ");
		// Check-and-set under the lock so an overlapping call returns at once; that return sits
		// before the try, so it never clears the flag owned by the run in progress.
		synchronized (this) {
			if (alreadyRunning) {
				RMLog.log.exit(this, "work", "CheckFailedFCPolling is already running");
				return;
			}
			alreadyRunning = true;
		}
		
		try {
			Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass("ESSFC");
			int totalFCdrivers = drivers.size();
			int numDriversPolled = 0;
		
			for (DriverLocal driver : drivers) {
				boolean pollDriver = true;
				try 
				{
					String sessionName = driver.getSessionName();
					StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(sessionName);
					// Drivers whose session has no state manager are skipped without being
					// counted.
					if (sm == null)
						continue;

					if (sm != null && sm.getState().equals("Defined")) {
						RMLog.log.trace(this, "work", "checkfailedfcpoller: session " + sessionName + " is Defined");
						pollDriver = false;	
					}

					/**
					 * Sequences that ignore OOS are not polled
					 */
					if (sm.getCopyRules().getSequence(driver.getSequenceName()).isIgnoreOOS()) {
						pollDriver = false;
					}
		
					if (pollDriver)	// Session not Defined and sequence not IgnoreOOS
					{						
						RMLog.log.trace(this, "work", "checkfailedfcpoller checking driver " + driver.getDriverName());
						// Counts only drivers actually checked, so the final trace can read, for
						// example, 3 out of 5 when two sessions are Defined.
						++numDriversPolled;
						ESSFCDriver fcdriver = (ESSFCDriver)driver.getCgInfo();
						fcdriver.checkForFailed();
						sm.updateStateMgrInformation(false, false);
					}
				}
				catch (Exception e) 
				{
					// Caught per driver so a failure on one driver, including a failed cast of its
					// group info, is logged and the loop goes on to the rest.
					RMLog.log.exception(this, "exception running checkfailed for driver", e);
				}
			}
			
		    RMLog.log.trace(this, "work", "checkfailedfcpolling completed polling for " + numDriversPolled + " out of " + totalFCdrivers + " drivers.");
			RMLog.log.exit(this, "work", "completed polling for failed fc pairs in fc sessions ");
		} 
		catch (Exception e) {
			RMLog.log.exception(this, "exception", e);
		} 
		finally { 
			// Cleared in finally so an exception during the scan cannot leave later runs
			// permanently turned away.
			alreadyRunning = false;
		} 
	}
}
