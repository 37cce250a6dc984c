/*
 * Watches the Preparing pairs of one driver in one session sequence and has its ESSGMDriver check
 * whether they have joined, repeating on a configurable interval until no pair is Preparing, the
 * driver is not running, or the session's state manager is gone. Each run may set stoppedPolling,
 * an atomic flag other threads read through getStoppedPolling(); once set, the poller stops
 * itself, clears the session's joined-poller reference and removes its waiting-to-join status
 * message. While polling continues, the interval property is re-read on every run so a changed
 * value takes effect without recreating the poller.
 */
package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.WaitingToJoinStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class GMJoinedPolling extends PollingAction {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Action Name
	 */
	public final static String ACTION_NAME = "GMJoinedPolling";
	
	/**
	 * Poller configuration settings
	 */
	public static final String GM_JOINED_POLLING_INTERVAL = "GM_JOINED_POLLING_INTERVAL";
	public static final String DEFAULT_POLLING_INTERVAL = "DEFAULT_POLLING_INTERVAL";

	/**
	 * Default polling interval
	 */
	private static final long DEFAULT_GM_JOINED_POLLING_INTERVAL = 60;

	private long gmJoinedPollingInterval = DEFAULT_GM_JOINED_POLLING_INTERVAL;
	/**
	 * Kept so work() can re-read the same property on every run.
	 */
	private String gmJoinedIntervalProperty = null;
		
	private DriverIdentifier driverID = null;  
	
	private AtomicBoolean stoppedPolling = new AtomicBoolean(false);

	public GMJoinedPolling(String sessionName, String sequenceName, String driverName) {
		super(sessionName, sequenceName, ACTION_NAME + "_" + sessionName + "_" + sequenceName);
		final String METHOD = ACTION_NAME;
		Log.entry(this, ACTION_NAME, "setup joined poller for driver " + driverName);
		
		// The key is the polling property base plus session and sequence, e.g. base + "S1.SeqA"
		// for session S1 and sequence SeqA.
		gmJoinedIntervalProperty = getPollingPropertyBase() + sessionName + "." + sequenceName;
        Log.trace(this, METHOD, "check property file for " + gmJoinedIntervalProperty);
        gmJoinedPollingInterval = getCurrentPollingIntervalValue(gmJoinedIntervalProperty, DEFAULT_GM_JOINED_POLLING_INTERVAL);
        Log.trace(this, METHOD, "gmJoinedPollingInterval is " + gmJoinedPollingInterval);
		defineNamedPollingValue(GM_JOINED_POLLING_INTERVAL, gmJoinedPollingInterval);
		// Applied before the schedule call below so the first run uses the configured interval.
		setPollingInterval(gmJoinedPollingInterval);
		
		// Identifies the one driver this poller serves; work() looks it up in the repository on
		// each run.
		driverID = new DriverIdentifier(sessionName, sequenceName, driverName);
		
		// set initial poller rate
		super.schedule();
		
		Log.exit(this, ACTION_NAME);
	}
	public boolean getStoppedPolling()
	{
		return stoppedPolling.get();
	}

	@Override
	public void work() {
		final String METHOD = "work";
		Log.entry(this, METHOD);
		try {
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(getSessionName());
			// A missing state manager means the session is gone: the poller stops and skips the
			// interval refresh.
			if (sm == null) {
				Log.exit(this, METHOD, "StateMgr no longer exists for session " + getSessionName());
				stoppedPolling.set(true);
				stopPolling();
				return;
			}

			//if the session is locked, do not query!
			if (sm.getSessionLock().isLocked()) {
			}
			else
			{
				// While the session is locked nothing in this branch runs, but the interval
				// refresh further down still does; a fresh message is built on each unlocked run.
				StatusMessage statusMessage = new WaitingToJoinStatusMessage(getSequenceName());
				//grab the driver information
				DriverLocal driver = Repository.driver.findDriver(driverID);
				ESSGMDriver gmdriver = (ESSGMDriver) driver.getCgInfo();
				// Only a running driver is queried; any other state ends polling.
				if (gmdriver.getState() == ESSGMDriver.STATE_RUNNING) 
	    		{
					Collection<PairLocal> allPrepairingPairs = Repository.pair.findPairsByDriverAndState(getSessionName(), driver.getDriverName(), "Preparing", getSequenceName());
					if (allPrepairingPairs.size() > 0) 
					{
						//add the status message for this to the session!
						sm.addStatusMessage(statusMessage);
						//full query form - adhoc query for all preparing pairs on this driver
						gmdriver.checkForJoined(allPrepairingPairs, true);
						
		    			//at end of query, trace the master information for this session's hardware session
		        		try
		        		{
		        			// Master details are only traced; a failure here is logged and does
		        			// not prevent the state update that follows.
		        			QueryAsyncPPRCStatusResult qapsr = ESSGMDriver.queryAsync(gmdriver.masterSelection.getMaster(), gmdriver.masterSelection.getMasterLSS(), gmdriver.masterSelection.getMasterSSID(), gmdriver.getESSSessionID());
		        			
		        			if(qapsr.getResultType() == CmdResult.INFO)
		        			{
		        				QueryAsyncPPRCStatusResult.AsyncMasterInformation[] masterInfoArray = qapsr.getMasterInformation();
		        				for(int i=0; i<masterInfoArray.length; i++)
		            			{
		        					QueryAsyncPPRCStatusResult.AsyncMasterInformation masterInfo = masterInfoArray[i];
		            				// Only entries for this driver's hardware session ID are
		            				// traced.
		            				if(masterInfo.getSessionID() == gmdriver.getESSSessionID())
		            				{
		            					Log.trace(this, METHOD, "found Master info for TPC-R session " + driver.getSessionName() + ", hw session " + gmdriver.getESSSessionID());
		            					Log.trace(this, METHOD, ESSGMDriver.printMasterInfo(masterInfo));
		            				}
		            			}
		        			}
		        			else {
		            			Log.trace(this, METHOD, qapsr.toString());
		            		}
		        		}
		        		catch(Exception e)
		        		{
		        			Log.exception(this, METHOD, e);
		        		}
						
						//update the status now!
						if (sm != null)
							sm.updateStateMgrInformation(false, false);
					}
	    			else  //there are no preparing pairs
	    			{
	    				Log.trace(this, METHOD, "No preparing pairs...stop the poller");
	    				// None of this driver's pairs in the sequence remains Preparing, so this
	    				// is the last run.
	    				stoppedPolling.set(true);
	    				if (sm != null)
	    					sm.updateStateMgrInformation(false, false);
	    			}
	    		}
	    		else // Master is not running
	    		{
	    			Log.trace(this, METHOD, "Master not running...stop the poller");
    				stoppedPolling.set(true);
	    		}
				//polling is no longer needed - stop the poller and clear its status message
				if (stoppedPolling.get()) 
				{
					// Stopping, clearing the joined-poller reference and removing the message
					// happen together once any branch above has set the flag.
					stopPolling();
					if (sm != null)
						sm.clearJoinedPoller();
					sm.removeStatusMessage(statusMessage);
				}
			}
			if (!stoppedPolling.get()) 
			{
				// Re-read each run; when the property yields a different value the poller is
				// rescheduled with it and the field updated, so later runs compare against the new
				// value.
				long newGMJoinedPollingInterval = getCurrentPollingIntervalValue(gmJoinedIntervalProperty, gmJoinedPollingInterval/1000);
				if (newGMJoinedPollingInterval != gmJoinedPollingInterval) {
					Log.trace(this, METHOD, "gmjoinedpolling modifying polling interval from " + gmJoinedPollingInterval + " to " + newGMJoinedPollingInterval);
					setPollingInterval(newGMJoinedPollingInterval);
					gmJoinedPollingInterval = newGMJoinedPollingInterval;
				}
				
				Log.exit(this, METHOD, "gmjoinedpolling completed interval...wait for " + gmJoinedPollingInterval + " milliseconds");
			}
			else 
			{
				Log.exit(this, METHOD, "gmjoinedpolling no longer needed ");
			}
		} 
		catch (Exception e) 
		{
			// The stop flag is left unchanged here, so a run that throws does not end polling by
			// itself.
			Log.exception(this, METHOD, e);
		} 
	}
	
	public DriverIdentifier getDriverID()
	{
		return driverID;
	}
	
}
