package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;

/**
 * The XIV Remote Copy Monitor class is used by the scheduler service for the periodic polling
 * of the synchronization states of XIV Global Mirror and Metro Mirror sessions.
 *
 */
public class XIVRemoteCopyMonitor implements Work {
	/** Polling interval */
	private final long pollingInterval;
	
	/** scheduler service we are doing this work with */
	private final SchedulerService ss;
	
	/** Default to a minute */
	private final static int DEFAULT_INTERVAL_SECONDS = 1 * 60; // default to a minute
	
	/** Minimum polling time */
	private final static int MIN_INTERVAL_SECONDS = 10;
	
	private final static int MS_PER_SECONDS = 1000;

	
	/**
	 * XIVRemoteCopyMonitor -> constructor
     */
	public XIVRemoteCopyMonitor() {
		int interval = CSMConfiguration.get("com.ibm.csm.server.session.polling.XIVRemoteCopyMonitor.interval_secs", DEFAULT_INTERVAL_SECONDS);
		// Configured values below ten seconds are raised to ten, so a setting of 5 polls every 10
		// seconds.
		if (interval < MIN_INTERVAL_SECONDS) {
			RMLog.log.warning(this, "XIVRemoteCopyMonitor", "Interval too small: " + interval);
			interval = MIN_INTERVAL_SECONDS;
		}
		// Seconds become milliseconds, so the default of 60 gives 60000.
		this.pollingInterval = interval * MS_PER_SECONDS;
		
		// The scheduler named CSMPOLL must exist before this monitor is built; otherwise
		// construction fails with IllegalStateException.
		this.ss = SchedulerService.getScheduler("CSMPOLL");
		if (null == ss)
			throw new IllegalStateException("Thread pool not yet initialized");
	}
	
	/**
	 * Start the timed schedule
	 */
	public void schedule() {
		// Monitor every so often
		ss.schedule(this, System.currentTimeMillis() + pollingInterval, pollingInterval);
	}
	
	/**
	 * Cancel any future scheduled work for us
	 */
	public void cancel() {
		ss.cancel(this);
	}

	/**
	 *  This is the work that we are doing for the periodic polling of the synchronization states
	 *  of the XIV GM/MM sessions.
	 */
	public void work() {
		final String METHOD = "work";
		RMLog.log.entry(this, METHOD);
		
		SessionMgr sessMgr = CSM.getCSM().getSessionManager();
		// While sessions restart, the whole run is skipped and polling resumes at the next
		// interval.
		if (sessMgr.isSessionRestarting()) {
			// Skip this run while the sessions are restarting
			RMLog.log.exit(this, METHOD, "SessionMgr restarting");
			return;
		}
		
		SessionList sessionList = sessMgr.getSessionOverviews();
		// A failed overview query ends this run without checking any session.
		if (!sessionList.isSuccessful()) {
			RMLog.log.exit(this, METHOD, "Query for Sessions Failed with: "+sessionList.toString());
			return;
		}
		
		if (!sessionList.isEmpty()) {
			for (SessionOverview overview : sessionList.getOverviews()) {
				// Note: we can only monitor XIV GM/MM ones
				if ((overview.getCopyRules()) instanceof GMXIVRules ||
					(overview.getCopyRules()) instanceof MMXIVRules) {
					monitorSession(overview.getSessionName(), sessMgr);
				}
			}
		}
		RMLog.log.exit(this, METHOD);
	}
	
	/**
	 * Monitor a single session
	 * 
	 * @param sessionName
	 * @param sessMgr
	 */
	private void monitorSession( String sessionName, SessionMgr sessMgr ) {
		final String METHOD = "monitorSession";
		
		// A session can be removed after the overview query, so a missing state manager just skips
		// it.
		StateMgr stateMgr = sessMgr.getSessionStateMgr(sessionName);
        if (null == stateMgr) {
        	// Ignore...
        	RMLog.log.exit(this, METHOD, "Session no longer exists: " + sessionName);
        	return;
        }
        
    	SessionInfo si = stateMgr.getSessionInfo();
    	
    	RMLog.log.debug(this, METHOD, "Monitoring states for session: " + sessionName);
    	
        // Sessions that are only defined are not monitored
        if (isDefined(si)) {
        	RMLog.log.exit(this, METHOD, "Session " + sessionName +  " not in state to monitor states.");
        	return;
        }
        
     	// Check the states of the drivers of each sequence in the session
     	for (SequenceInfo seqInfo : si.getSequences()) {
     		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(seqInfo.getSequenceName(), sessionName);
     		for (DriverLocal dl : drivers) {
     			// Every driver found here is cast to XIVRemoteCopyDriver, and any other type
     			// throws ClassCastException and ends the current run.
     			XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
     			// The state check runs before the state manager update so the update reflects the
     			// fresh state.
     			driver.stateCheck();
     		// State Manager needs to be updated
     		
     			driver.getStateMgr().updateStateMgrInformation(false, true);
             }	
     		}
    }
	
	/**
	 * Is the session in the Defined state?
	 */
	private boolean isDefined(SessionInfo si) {
		// This is an exact, case-sensitive match on the state text.
		return si.getState().equals("Defined") ? true : false;
	}
}
