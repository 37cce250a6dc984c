package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;
import com.ibm.csm.server.session.driver.gm.SharedMasterConfig;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls while the master driver is in state 0. Polling stops once all pairs are removed, when
 * there are no pairs, when the master leaves state 0, or after the configured number of attempts.
 * On stop, the poller record on the state manager is cleared and any shared master is restarted.
 */
public class GMRemovedPolling extends PollingAction {

	
	

	private static final long serialVersionUID = 1L;


	public static final String ACTION_NAME = "GMRemovedPolling"; //$NON-NLS-1$
	public static final String GM_REMOVED_POLLING_INTERVAL = "GM_REMOVED_POLLING_INTERVAL"; //$NON-NLS-1$
	public static final String DEFAULT_POLLING_INTERVAL = "DEFAULT_POLLING_INTERVAL"; //$NON-NLS-1$
	private static final long DEFAULT_GM_REMOVED_POLLING_INTERVAL = 10L; // default to 10 seconds

	// defaults to 10 seconds but it may be overwritten by the polling property
	private long gmRemovedPollingInterval = DEFAULT_GM_REMOVED_POLLING_INTERVAL;
	private String gmRemovedIntervalProperty = null;
	private ESSGMDriver driver = null;
	private ESSGMMasterSelector masterSelection = null;
	private int sessionID;
	
	
	// if we have stopped our polling, then we do not want to wait for the interval again
	private AtomicBoolean stoppedPolling = new AtomicBoolean(false);
    
    /**
     * Starts at 1 and rises only after a pass that completes without an exception. With the
     * default maximum of 20, the over-max branch first fires on the 21st completed pass.
     */
    private int attempt = 1;
	
    public GMRemovedPolling(ESSGMDriver driver, int sessionID, ESSGMMasterSelector masterSelection) {
    	super(driver.getSessionName(), driver.getSequenceName(), ACTION_NAME+"_"+driver.getSessionName()+"_"+driver.getSequenceName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	final String METHOD = "GMRemovedPolling"; //$NON-NLS-1$
    	Log.entry(this, METHOD, "setup removed poller for driver "+driver.getDriverName()); //$NON-NLS-1$
    	// The property key is the polling base followed by session name, ".", and sequence name.
    	gmRemovedIntervalProperty = getPollingPropertyBase() + driver.getSessionName()+"."+driver.getSequenceName(); //$NON-NLS-1$
    	Log.trace(this, METHOD, "check property file for "+gmRemovedIntervalProperty); //$NON-NLS-1$
        gmRemovedPollingInterval = getCurrentPollingIntervalValue(gmRemovedIntervalProperty, DEFAULT_GM_REMOVED_POLLING_INTERVAL);
        Log.trace(this, METHOD, "gmRemovedPollingInterval is "+gmRemovedPollingInterval); //$NON-NLS-1$
        
        // define the polling interval for display
		defineNamedPollingValue(GM_REMOVED_POLLING_INTERVAL, gmRemovedPollingInterval);
		setPollingInterval(gmRemovedPollingInterval);
		this.driver=driver;
		this.sessionID=sessionID;
		this.masterSelection = masterSelection;
		super.schedule();
		Log.exit(this, METHOD);
    }

	public boolean getStoppedPolling() {
		return stoppedPolling.get();
	}
	
    
    @Override
    public void work() {
    	String METHOD = "work"; //$NON-NLS-1$
    	Log.entry(this, METHOD, "GMRemovedPolling for session "+getSessionName()+" and driver "+getDriver().getDriverName()+" this is attempt number "+attempt); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	try {
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(getSessionName());
			if (sm==null) {
				Log.exit(this, METHOD, "StateMgr no longer exists for session "+getSessionName()); //$NON-NLS-1$
				// The flag is set before stopping so getStoppedPolling reports true. This path
				// never restarts a shared master.
				stoppedPolling.set(true);
				stopPolling();
				return; 
			}
			
			// 0 is the NOSESSION state of the master
			if (getDriver().getState()==ESSGMDriver.STATE_NO_SESSION) {
				Collection<PairLocal> allGMPairs = Repository.pair.findPairsByDriver(getDriver().getDriverName(), getDriver().getSessionName(), getDriver().getSequenceName());
				if (allGMPairs.size()>0) {
					if (getDriver().checkForRemoved(allGMPairs, sessionID)) {
						Log.trace(this, METHOD, "All pairs have been removed...stop the removed poller"); //$NON-NLS-1$
						stoppedPolling.set(true);
					}
				}
				else {
					Log.trace(this, METHOD, "No GM pairs...stop the poller"); //$NON-NLS-1$
					stoppedPolling.set(true);
				}
			}
			else {
				Log.trace(this, METHOD, "Master no longer in a NOSESSION state...stop the poller"); //$NON-NLS-1$
				stoppedPolling.set(true);
			}
			

			// check to see if we are over max attempts
			int maxRetries = CSMConfiguration.get("csm.server.gm.remove.polling.max",20);
			// A strict comparison, so exactly maxRetries passes run before giving up.
			boolean overMaxRetries = attempt>maxRetries;
			
			if (stoppedPolling.get() || overMaxRetries) {
				if (overMaxRetries) Log.trace(this, METHOD, "We have waited for the pairs to be removed for too long...need to restart the Master");
				// if we are stopping the polling, then we must make sure to delete the poller record, 
				// so the poller will be re-created if needed later
				stopPolling();
				// sm is non-null here because a null StateMgr returned earlier. Clearing the
				// record lets a later poller be created again.
				if (sm != null) sm.clearGMRemovedPoller();
				

				// A shared master restart happens both when the pairs are gone and when the
				// attempts run out.
				SharedMasterConfig smc = getDriver().getSharedMasterConfig();
				if (smc!=null) {
					smc.restartSharedMaster();
					getDriver().setSharedMasterRemoveSessionFromMaster(false);
				}
			}
			
			if (!stoppedPolling.get()) {
				// only check to see if the value has changed if we didn't stop the polling
				long newGMRemovedPollingInterval = getCurrentPollingIntervalValue(gmRemovedIntervalProperty, gmRemovedPollingInterval/1000);
				if (newGMRemovedPollingInterval!=gmRemovedPollingInterval) {
					Log.trace(this, METHOD, "gmremovedpolling modifying polling interval from "+gmRemovedPollingInterval+" to "+newGMRemovedPollingInterval); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					setPollingInterval(newGMRemovedPollingInterval); 
					this.gmRemovedPollingInterval = newGMRemovedPollingInterval;
				}
				Log.exit(this, METHOD, "gmremovedpolling completed interval...wait for "+gmRemovedPollingInterval+" milliseconds"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				Log.exit(this, METHOD, "gmremovedpolling no longer needed "); //$NON-NLS-1$
			}

			// increase the attempt count
			attempt++;
		} 
    	catch (Exception e) {
			// An exception skips the attempt increment, so a failing pass does not count toward
			// the maximum.
			Log.exception(this, METHOD, e);
		}   	    	
    }


	private ESSGMDriver getDriver() {
		return driver;
	}


	public int getSessionID() {
		return sessionID;
	}


	public ESSGMMasterSelector getMasterSelection() {
		return masterSelection;
	}
}
