/*
 * Repeatedly checks whether every pair in one session sequence has finished its first copy pass,
 * and fires the sequence's FIRST_PASS_COMPLETE state event once they have. work() runs poll() and
 * reschedules itself on the CSMSEC scheduler every 15 seconds until poll() returns false, then
 * removes itself as a running action and withdraws the waiting-for-initial-copy status message.
 * poll() fans out one callable per driver of the sequence onto the shared poller pool and waits
 * for all of them; any driver still reporting incomplete pairs keeps polling alive. A
 * consecutive-failure counter shared by those callables stops a driver whose hardware query keeps
 * failing from holding the poller open forever.
 */
package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.PollerPool;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class FirstPassCompletePolling extends ThreadAction {

	private static final String ACTION_NAME = "FirstPassCompletePolling";

	private final static long DEFAULT_WAIT_TIME = 15000L;	// 15 seconds
	/**
	 * Limit on consecutive failed queries, counted across all drivers in numFailedQueries, after
	 * which a failing driver is treated as done.
	 */
	private final static long DEFAULT_NUM_FAILED_QUERIES = 100L;
	/**
	 * Incremented on each run and used only in the entry trace.
	 */
	private int attempt = 0;
	private int numFailedQueries = 0;
	/**
	 * Lets poll() add the status message later when no state manager existed at construction.
	 */
	private boolean alreadyAddedStatusMessage = false;
	private WaitingForInitialCopyStatusMessage statusMessage = null;

	public FirstPassCompletePolling(String sessionName, String sequenceName) {
		super(sessionName, sequenceName, ACTION_NAME + ":" + sessionName + ":" + sequenceName);
		final String METHOD = "FirstPassCompletePolling";
		Log.entry(this, METHOD, sequenceName);

		/**
		 * Add in the Status Message for Waiting for Initial Copy
		 */
		statusMessage = new WaitingForInitialCopyStatusMessage(getSequenceName());
		StateMgr sm = getStateMgr();
		// The state manager may not exist yet; poll() then adds the message on its first run that
		// finds one.
		if (sm != null) {
			sm.addStatusMessage(statusMessage);
			alreadyAddedStatusMessage = true;
		}
		Log.exit(this, METHOD);
	}

	@Override
	public void work() {
		attempt++;
		final String METHOD = "work";
		Log.entry(this, METHOD, "Polling for first pass complete on session " + getSessionName() + " and sequence " + getSequenceName() + " | attempt = " + attempt);
		boolean continueToPoll = true;
		try 
		{
			// If poll() throws, continueToPoll stays true and the check is retried after the usual
			// wait.
			continueToPoll = poll();
		} 
		catch (Exception e) 
		{
			Log.exception(this, METHOD, e);
		}
		
		if (continueToPoll)
		{
			SchedulerService ss = getSchedulerService();
			// A one-shot reschedule: each run must book the next one, e.g. a run finishing at time
			// t runs again at t + 15000 ms.
			ss.schedule(this, new Date(System.currentTimeMillis() + DEFAULT_WAIT_TIME));
			Log.exit(this, METHOD, "Still more first pass complete polling to do on session " + getSessionName() + " and sequence " + getSequenceName());
		}
		else
		{
			// Completion path: the action is deregistered and its status message removed, and
			// nothing is rescheduled.
			removeAsRunningAction();
			StateMgr sm = getStateMgr();
			if (sm != null)
				sm.removeStatusMessage(statusMessage);
			Log.exit(this, "work", "completed polling for first pass complete on session " + getSessionName() + " and sequence " + getSequenceName());
		}
	}
	
	/**
	 * Return true if we need to continue polling, return false if we're done with this polling
	 */
	private boolean poll() {
		final String METHOD = "poll";
		
		// Either uniform state ends the poller without firing the event: all pairs Defined, or all
		// Target Available.
		if (Repository.pair.areAllPairsInSequenceInState(getSessionName(), getSequenceName(), "Defined"))
    	{
			Log.trace(this, METHOD, "all pairs in the sequence are defined...closing first pass complete poller");
			return false;
    	}
		
		if (Repository.pair.areAllPairsInSequenceInState(getSessionName(), getSequenceName(), "Target Available"))
    	{
			Log.trace(this, METHOD, "all pairs in the sequence are target available...closing first pass complete poller");
			return false;
    	}
		
		StateMgr sm = getStateMgr();
		if (sm == null)
		{
			Log.trace(this, METHOD, "SESSION HAD NO STATEMGR!!!!");
			return false;
		}

		SequenceInfo seq = sm.getSequenceInfo(getSequenceName());
		
		if (seq == null)
		{
			Log.trace(this, METHOD, "INVALID SEQUENCE");
			return false;
		}
		
		if (!alreadyAddedStatusMessage)
		{
			sm.addStatusMessage(statusMessage);
			alreadyAddedStatusMessage = true;
		}

		// The sequence direction is handed to each driver's hardware query.
		boolean seqDir = seq.getSeqDirection();	
		
		Collection<DriverLocal> driverCollection = Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());

		ExecutorService service = PollerPool.getThreadService();
		
		Collection<Callable<Boolean>> firstPassCompleteRunners = new ArrayList<Callable<Boolean>>();
		for	(DriverLocal dl : driverCollection)
		{
			RunFirstPassCompletePollOnDriver runner = new RunFirstPassCompletePollOnDriver(dl, seqDir);
			firstPassCompleteRunners.add(runner);
		}
	
		try 
		{
			// invokeAll blocks until every runner finishes; futures are then read in submission
			// order and the first true ends the scan with continued polling.
			List<Future<Boolean>> results = service.invokeAll(firstPassCompleteRunners);
			for (Future<Boolean> future : results) 
			{
				boolean result = future.get();
				if (result)		// a driver still has pairs that are not first pass complete, keep polling
					return true;
			}
		} 
		catch (InterruptedException ie) 
		{
			Log.exception(this, METHOD, ie);
			// The interrupt flag is restored and polling continues on the next scheduled run.
			Thread.currentThread().interrupt();
			return true;
		} 
		catch (ExecutionException e) 
		{
			Log.exception(this, METHOD, e);
			return true;
		} 
		catch (Throwable t)
		{
			Log.trace(this, METHOD, "Got an uncaught exception from the invokeAll call");
			Log.exception(this, METHOD, t);
			return true;
		}
		
		// Reached only when every driver returned false, including when the sequence has no
		// drivers, since an empty runner list yields no futures.
		sm.processEvent(new StateChangeEvent(getSequenceName() + "_FIRST_PASS_COMPLETE"));
		return false;
	}
			
	/**
	 * Runs arePairsStillNotFirstPassComplete for a single driver in its own thread.
	 */
	private class RunFirstPassCompletePollOnDriver implements Callable<Boolean>  
    {
		private final DriverLocal dl;
		private final boolean seqDir;
        
		public RunFirstPassCompletePollOnDriver(DriverLocal dl, boolean seqDir)
		{
			this.dl = dl;
			this.seqDir = seqDir;
		}
		
		@Override
		public Boolean call() throws Exception {
			final String METHOD = "call";
			Log.entry(this, METHOD);
			boolean result = arePairsStillNotFirstPassComplete(dl, seqDir);
			Log.exit(this, METHOD, result);
			return result;
		}
	}
	
	/**
	 * 
	 * @param dl
	 * @param seqDir
	 * @return - true if some pairs have not completed first pass (or a failed query should be retried), otherwise false
	 */
	private boolean arePairsStillNotFirstPassComplete(DriverLocal dl, boolean seqDir) {	
		
		final String METHOD = "queryDriver";
		// Drivers of any other control class are never queried and count as complete.
		if (!dl.getControlClass().equals("ESSMM") && !dl.getControlClass().equals("ESSHSIB"))
		{
			return false;
		}
		
		// Get the driver
		ESSMMDriver cc = (ESSMMDriver) dl.getCgInfo();
		Log.trace(this, METHOD, "checking driver " + dl.getDriverName());
		
    	Collection<PairLocal> pairLocalCollection = Repository.pair.findPairsByDriver(dl.getDriverName(), getSessionName(), dl.getSequenceName());
		Collection<PairExtended> pairCollection = new ArrayList<PairExtended>();
		for (PairLocal p : pairLocalCollection)
			pairCollection.add(new PairExtended(p));
		
		Hashtable<PairExtended, Relationship> hwPairsHash = cc.hwQueryPairs(true, seqDir, pairCollection);
		
        // The hash is keyed by pair, so fewer relationships than requested pairs marks the query
        // as failed, e.g. 10 pairs asked and 8 returned.
        Collection<Relationship> hwPairsCollection = hwPairsHash.values();
		
        //A size mismatch means the query failed
		if (pairCollection.size() == hwPairsCollection.size()) 
		{
			//Reset failure count
			synchronized (this)
			{
				// Synchronized on the outer instance because runners for several drivers touch
				// this counter concurrently; a successful query resets it.
				numFailedQueries = 0;
			}
			
			for (Relationship hwPair : hwPairsCollection)  
	        {
				traceModes(hwPair);
	        	
            	// Read per pair, defaulting to true when the setting is not configured.
            	boolean check_oos = CSMConfiguration.get("csm.server.check_oos_on_first_pass_complete_polling", true); 
            	
        		long pairOOSCount = hwPair.getNumberOutOfSync();
        		
        		// A pair still Defined or SUSPENDED ends this driver's check with true at once,
        		// without looking at the remaining pairs.
        		if (hwPair.getPairState().equals("Defined") || hwPair.getPairState().equals("SUSPENDED")) {
        			Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " is still Defined and thus has not completed first pass");
        			return true;
        		}
        		
        		// Only pairs that have this copy mode are held to the out-of-sync test; other
        		// pairs in an accepted state pass.
        		if (hwPair.hasCopyMode(17)) 
        		{
        			boolean pair_is_complete = false;

        			// The pair counts as complete only when the setting is on and its out-of-sync
        			// count is zero; with the default setting a count of 0 passes and 5 does not.
        			if ( check_oos && pairOOSCount == 0) {
        				pair_is_complete = true;
        			}
        			
            		
            		if (pair_is_complete == false) {
            			Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " has not completed first pass");
            			return true;
            		}
        		}
	        }
		}
		else 
		{
			synchronized (this)
			{
				Log.trace(this, METHOD, "there was a problem querying the pairs...number of consecutive failed queries is " + numFailedQueries);
				// Example: after 99 earlier consecutive failures this makes 100, the test fails,
				// and the driver returns false so it no longer holds the poller open.
				numFailedQueries++;
				if (numFailedQueries < DEFAULT_NUM_FAILED_QUERIES)
				{
					return true;
				}
			}
		}

		// Reached when every queried pair passed or the failure limit was hit.
		return false;
	}
	
	private void traceModes(Relationship hwPair)
	{
		final String METHOD = "traceModes";
		Collection<String> copyModesCollection = hwPair.getAllCopyModes();
		Log.trace(this, METHOD, "Listing copy modes");
		// Builds one trace line listing every copy mode, each followed by a comma.
		StringBuilder sb = new StringBuilder();
		for (String mode : copyModesCollection)
		{
			sb.append(mode).append(", ");
		}
		Log.trace(this, METHOD, "** " + sb.toString() + " **");
	}

	protected SchedulerService getSchedulerService() {
		return SchedulerService.getScheduler("CSMSEC");
	}

	@Override
	protected StateMgr getStateMgr() {
		// Looked up by session name on every call, so a state manager created or removed after
		// construction is seen.
		return StateMgr.getStateMgr(getSessionName());
	}
}
