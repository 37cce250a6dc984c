package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.List;

/**
 *This class schedules a job that refreshes the topology every 30 minutes (default or as specified by the configuration).
 *
 */
public class TopologyRefreshMonitor implements Work  {

	/**
	 * Command service which processes scheduled events
	 */
	private final SchedulerService ss;
	
	private static final long DEFAULT_INTERVAL_SECONDS = 1800;
	private static final long MIN_INTERVAL_SECONDS = 1;
	private static final int  MS_PER_SECONDS = 1000;
	
	/**
	 * Current polling interval in seconds
	 */
	private long pollingInterval = 0;

	/**
	 * Singleton to ensure only one copy of this class is spawned
	 */
    private static volatile TopologyRefreshMonitor topologyRefreshMonitor = new TopologyRefreshMonitor();
    
    public static List<AutoBackupMonitor.BackupOrRefreshEvent> eventsThatDoNotNeedRefresh = new ArrayList<AutoBackupMonitor.BackupOrRefreshEvent>(){{ 
    	add(AutoBackupMonitor.BackupOrRefreshEvent.SGC_RECOVER);
    }};
    
    
    /**
     * Constructor (Used to get a reference to the thread pool).
     * 
     * If the thread pool is not initialized an IllegalStateException is thrown.
     */
    public TopologyRefreshMonitor()
	{
    	String METHOD = "TolpogyRefreshMonitor";
		Log.entry(this, METHOD);
		ss = SchedulerService.getScheduler("CSMPOLL");
		if (null==ss)
			throw new IllegalStateException("Thread pool not yet initialized");
		
		Log.exit(this, METHOD);
	}

    /**
     * @return The singleton of this class
     */
    public static TopologyRefreshMonitor getTopologyRefreshMonitor()
    {
        // The field is set when the class loads, so this normally returns that instance.
        if (null == topologyRefreshMonitor)
        	topologyRefreshMonitor = new TopologyRefreshMonitor();
        return topologyRefreshMonitor;
    }
    
    
    /**
     * Schedules when this class will run.
     */
    public void schedule()
    {
    	// Scheduling only happens when the interval changed. The field starts at 0 and the stored
    	// value is at least 1, so the first call always schedules, with the first run immediate.
    	// The default of 1800 seconds gives a period of 1800000 ms.
    	if (setPollingInterval())
    		ss.schedule(this, System.currentTimeMillis(), (pollingInterval*MS_PER_SECONDS));
    }
    
    /**
     * Fetches the polling interval from the configuration
     * @return true if the polling interval changed
     */
    private boolean setPollingInterval()
    {
    	String METHOD = "determinePollingInterval";
    	
    	boolean intervalChanged = false;
    	
    	long new_interval = CSMConfiguration.get("server.topology.refresh.interval_secs", DEFAULT_INTERVAL_SECONDS);
    	if (new_interval!=pollingInterval && (new_interval >= MIN_INTERVAL_SECONDS || pollingInterval != MIN_INTERVAL_SECONDS))
    	{
    		intervalChanged = true;
    		// Values below one second are raised to one second.
    		if (new_interval < MIN_INTERVAL_SECONDS)
    		{
    			Log.trace(this, METHOD, "Interval " + new_interval + " is too small, setting to minimum interval " + MIN_INTERVAL_SECONDS);
    			new_interval = MIN_INTERVAL_SECONDS;
    		} else
    			Log.trace(this, METHOD, "TopologyRefreshMonitor polling interval set to " + new_interval);
    		pollingInterval = new_interval;
    	}
    	
    	return intervalChanged;
    }
    	
    /**
     * Cancels this job if it is scheduled to run.
     */
	public void cancel()
	{
		ss.cancel(this);
	}

	/**
	 * (non-Javadoc)
	 * @see com.ibm.csm.util.thread.Work#work()
	 * 
	 * When scheduled this method performs a topology refresh every 30 minutes or whatever the value is specified in the configuration.
	 * 1. Check if session manager is restarting - ignore request until it is done.
	 * 2. Refresh the topology if a refresh is needed.
	 * 3. Reschedule if the polling interval changed.
	 */
	@Override
	public void work()
	{
		String METHOD = "work";
		Log.entry(this, METHOD);
		SessionMgr sessMgr = CSM.getCSM().getSessionManager();
		// Returns without calling schedule(), so an interval change is only picked up on a later
		// run.
		if (sessMgr.isSessionRestarting())
		{
			Log.exit(this, METHOD, "SessionMgr restarting");
			return;
		}

		// A refresh happens only when the topology repository reports that one is needed.
		if(Repository.topologyRepo.toggleIfTopologyRefreshisNeeded())
		{
			performRefresh(sessMgr);
		}
		// Rescheduling after each run applies a changed configured interval.
		schedule();
		Log.exit(this, METHOD);
	}

	/**
	 * Triggers the topology manager to perform a topology refresh.
	 * @param sessMgr
	 */
	private void performRefresh(SessionMgr sessMgr)
	{
		String METHOD = "performRefresh";
		Log.entry(this, METHOD);
		RMCmdResult result = null;
		
 		try 
		{
			result = CSM.getCSM().getTopologyManager().refreshTopology();
			Log.trace(this, METHOD, result.toString());
			Log.message(this, METHOD, result);
 		}
 		catch (Throwable t) 
		{
 			Log.exception(this, "exception", t);
		}

 		Log.exit(this, METHOD);
	}
}
