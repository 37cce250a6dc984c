package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Work item on the shared "CSMPOLL" scheduler that runs monitor() for one session and sequence.
 * In rate discovery mode it polls at the initial rate. After more than three monitored runs it
 * switches to normal mode, whose period grows with the number of shadowing pairs on the whole
 * server.
 */
public abstract class ProgressMonitor implements Work
{
	private String sessionName = null;
	private String sequenceName = null;

	/**
	 * Guarded by MUTEX. It keeps overlapping firings of this instance from running monitor() at
	 * the same time.
	 */
	public boolean alreadyRunning = false;
	public Object MUTEX = new Object();

	private SchedulerService scheduler = null;
	
	/**
	 * Counts monitored runs since the last startRateDiscovery() or cancel(). It decides when
	 * discovery mode ends.
	 */
	private AtomicInteger runCount = new AtomicInteger(0);
	private AtomicBoolean finishedOnePoll = new AtomicBoolean(false);

	private enum Mode {NORMAL, RATE_DISCOVERY};
	private Mode mode = Mode.NORMAL;
	
	public ProgressMonitor(String sessionName, String sequenceName)
	{
		scheduler = SchedulerService.getScheduler("CSMPOLL");
		setSessionName(sessionName);
		setSequenceName(sequenceName);
	}
	
	/**
	 * This method is called at initialization time, and at times when there is sufficient
	 * uncertainty in the session-sequence, that the rate of polling should be increased.
	 * It schedules the monitor at the discovery rate; after a few completed runs the
	 * monitor goes back to normal polling. It is used in situations where we can not allow
	 * the normal progress monitor to lag too far behind following a change in the RM cache
	 * state because it may then not notice progress macros have returned to normal before
	 * the running of copy services scripts check for them and aborts the scripts.
	 * 
	 * @param delay_time
	 * 		time in seconds to wait before first run
	 */
	private void scheduleForRateDiscovery(final int delay_time)
	{
		RMLog.log.entry(this, "scheduleForRateDiscovery", "PM - session "+getSessionName()+" and sequence "+getSequenceName());
		final long now = System.currentTimeMillis();
		// The long literal keeps the product in long arithmetic. A delay of 10 seconds makes the
		// first run 10000 ms after now.
		final long firstRun = delay_time * 1000l + now;
		final long initialPeriod = getDiscoveryRate();		
			
		scheduler.schedule(this, firstRun, initialPeriod);

		setMode(Mode.RATE_DISCOVERY);
	}
	
	/**
	 * @return discovery rate in milliseconds, never below the minimum rate
	 */
	protected long getDiscoveryRate()
	{
		int initialRateInSeconds = CSMConfiguration.get("csm.server.progress.query.interval.initial", 5);
		// For example, 5 seconds gives 5000 ms. If the minimum is 10 seconds, 10000 ms is used
		// instead. The result is never below the minimum rate, which is at least 1000 ms.
		long initialRateInMilliseconds = initialRateInSeconds * 1000l;
		long minimumRateInMilliseconds = getMinimumRate();
		
		if(initialRateInMilliseconds < minimumRateInMilliseconds) {
			return minimumRateInMilliseconds;
		} else {
			return initialRateInMilliseconds;
		}
	}
	
	/**
	 * After a period in rate discovery mode, this series of calculations determine which
	 * rate the progress monitor should be run at to reduce the workload on the server.
	 *  
	 */
	public void scheduleForNormalOperation()
	{
		RMLog.log.entry(this, "scheduleForNormalOperation", "PM - session "+getSessionName()+" and sequence "+getSequenceName());
		final long now = System.currentTimeMillis();		
		
		// Worked example with the defaults: 1200 shadowing pairs / 500 gives factor 2. Then 1000 +
		// 2 * 30000 = 61000 ms. The period is capped at the maximum, 900000 ms by default. The cap
		// is applied last, so it wins if it is below the minimum.
		long period = getMinimumRate(); // guaranteed to be greater than 0
		
		int factor = calculateFactor();
		if(factor > 0) {
			period += (factor * getRateStep());
		}
		if(period > getMaximumRate()) {
			period = getMaximumRate();
		}
		
		RMLog.log.debug(this, "scheduleForNormalOperation", "Rescheduling to run in: "+period+" ms");
		
		scheduler.schedule(this, now+period, period);
		setMode(Mode.NORMAL);
	}
	
	protected int calculateFactor()
	{
		// Counts pairs across every session and sequence, not only this monitor's. The normal rate
		// therefore follows the load on the whole server.
		int totalPairs = findNumPairsShadowing(true);		
		int sizeStep = getSizeStep();
		return totalPairs / sizeStep;
	}

	private int findNumPairsShadowing(final boolean isShadowing)
	{
		int count = 0;
		SessionList sessionList = CSM.getCSM().getSessionManager().getSessionOverviews();
		// A failed query, or one with no sessions, counts as zero pairs. This gives the minimum
		// rate.
		if(sessionList.isSuccessful() && 
				sessionList.getOverviews() != null &&
					sessionList.getOverviews().length!=0) {
			for(final SessionOverview overview : sessionList.getOverviews()) {
				for(final Sequence sequence : overview.getCopyRules().getSequences().values()) {
					count+=Repository.pair.findNumPairsInSequenceByShadowing(overview.getSessionName(), sequence.getName(), isShadowing);
				}
			}
		}
		
		return count;
	}
	
	private int getSizeStep()
	{
		return CSMConfiguration.get("csm.server.progress.query.size.step", 500);
	}
	
	private long getRateStep()
	{
		int rateStepInSeconds = CSMConfiguration.get("csm.server.progress.query.interval.step", 30);
		// Values of zero or less fall back to the defaults, so the rate, minimum and maximum stay
		// positive.
		if(rateStepInSeconds <= 0) {
			rateStepInSeconds = 30;
		}
		return rateStepInSeconds * 1000l;
	}
	
	private long getMinimumRate()
	{
		int minimumRateInSeconds = CSMConfiguration.get("csm.server.progress.query.interval.min", 1);
		if(minimumRateInSeconds <= 0) {
			minimumRateInSeconds = 1;
		}
		return minimumRateInSeconds * 1000l;
	}
	
	private long getMaximumRate()
	{
		int maximumRateInSeconds = CSMConfiguration.get("csm.server.progress.query.interval.max", 60 * 15);  // 15 minutes
		if(maximumRateInSeconds <= 0) {
			maximumRateInSeconds = 60 * 15;
		}
		return maximumRateInSeconds * 1000l;
	}
	
	private void setMode(Mode mode)
	{
		this.mode = mode;
	}
	
	protected boolean isRateDiscoveryMode()
	{
		return mode == Mode.RATE_DISCOVERY;
	}
	
	public void startRateDiscovery()
	{
		// Both are reset before scheduling. The new discovery phase then needs a fresh run of more
		// than three monitored runs, and hasFinishedOnePoll() is false until the next monitored
		// run completes.
		runCount.set(0);
		finishedOnePoll.set(false);
		scheduleForRateDiscovery(CSMConfiguration.get("csm.server.progress.first_discovery_run_wait_secs", 10));
	}
	
	public void cancel()
	{
		RMLog.log.entry(this, "cancel", "PM - session "+getSessionName()+" and sequence "+getSequenceName());
		// Only the count is reset; the mode and finishedOnePoll keep their values.
		runCount.set(0);
		scheduler.cancel(this);
	}
	
	public void start()
    {    	
        scheduleForNormalOperation();
    }
	
	public String getSessionName()
	{
		return sessionName;
	}
	
	public void setSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}
	
	public String getSequenceName()
	{
		return sequenceName;
	}
	
	public void setSequenceName(String sequenceName)
	{
		this.sequenceName = sequenceName;
	} 
    
	public abstract boolean monitor();
	
	protected boolean hasFinishedOnePoll()
	{
		return this.finishedOnePoll.get();
	}
	
    /**
     * Runs the progress monitor for the session and sequence unless the session
     * is defined or the monitor is already running. When the monitor ran, waits for
     * the session lock and then updates the state manager with the latest status.
     */

	@Override
	public void work()
	{    	
		RMLog.log.entry(this, "work", "PM - session "+getSessionName()+" and sequence "+getSequenceName());
		// A missing StateMgr also counts as defined, so nothing is monitored without one.
		if (isSessionDefined()) {
			RMLog.log.exit(this, "work()", "Session " + getSessionName() + " is defined");
			return;
		}
		// Checking and setting the flag under one lock means a second caller returns at once
		// rather than waiting.
		synchronized(MUTEX) {
			if (alreadyRunning) {
				RMLog.log.exit(this, "work()", "Monitor is already running for session " + getSessionName());
				return;
			}       	
			alreadyRunning = true;
		}
         
		boolean monitored = false;
		try 
		{                   		
			RMLog.log.trace(this, "work()", "call monitor for session " + getSessionName() + " and sequence " + getSequenceName());
			/* run progress query */
			monitored = monitor();
                	
			// if monitor() was not run due to invalid pair definition or some other reason,
			// monitored should be false
			if(monitored) {					
				// wait for a session lock to be released before refreshing
				RMLog.log.trace(this, "work()", "need to wait until session " + getSessionName() + 
						" in unlocked before refreshing sequence " + getSequenceName());
				// The StateMgr refresh must not overlap with another thread that holds the session
				// lock.
				waitForLock();
				RMLog.log.trace(this, "work()", "session " + getSessionName() + 
						" is unlocked so refresh sequence progress " + getSequenceName());

				/* if StateMgr exists then update StateMgr with latest status */
				StateMgr sm = getStateMgr();
				if(sm != null) {
					// The throwEvents() hook runs only when the update reports false. The base
					// version does nothing.
					if (!sm.updateStateMgrInformation(false, false)) {						
						throwEvents();
					}
				}
				// True from the fourth monitored run on. Only discovery mode reschedules; in
				// normal mode the count just keeps growing.
				if(runCount.incrementAndGet() > 3 && isRateDiscoveryMode()) {
					scheduleForNormalOperation();
				}
				
				this.finishedOnePoll.set(true);
			}
		}
		catch (Throwable t) 
		{
			// Throwable is caught so the scheduler thread survives. The finally block always
			// clears the flag, so later runs are not shut out.
			RMLog.log.exception(this, "work()", t);
		}
		finally
		{
			synchronized(MUTEX) {
				alreadyRunning = false;
			} 
		}
		
	}
    
	protected boolean isSessionDefined() {
		StateMgr stateMgr = getStateMgr();
		if(stateMgr == null) {
			return true;
		}
		return "Defined".equals(stateMgr.getState());
	}
    
	protected StateMgr getStateMgr() {
		return StateMgr.getStateMgr(getSessionName());
	}
	
    /**
     * Combine the list of RelationshipResult's each of which containing only a subset of the
     * relationships being queried, into a single RelationshipResult that contains the full
     * set of Relationships requested.
     * 
     * @param results
     *    The collection of RelationshipResults
     * @param pairsByOrder
     *    Used to order the relationships in the output so that they are most easily compared
     *    to the input.
     * 
     * @return
     *    A RelationshipResult containing all relationships from all RelationshipResult provided in
     *    the order of the provided PairLocal collection 
     */
    protected static RelationshipResult combineResults(Collection<RelationshipResult> results, Collection<PairLocal> pairsByOrder) {
        // Keys are "sourceElementID->targetElementID". If two results report the same pair, the
        // later one wins.
        Hashtable<String, Relationship<?,?>> relationshipMapping = new Hashtable<String, Relationship<?,?>>();
        Map<String, RelationshipResult> resultMapping = new HashMap<String, RelationshipResult>();
    	RelationshipResult returnMe = new RelationshipResult();
    	
    	for(RelationshipResult result: results) {
    		// Any non-zero result type counts as a failure. The last failing result's message key
    		// and inserts are kept.
    		if(result.getResultType() != CmdResult.INFO) {
    			/* Record the failure */
    			returnMe.setMsgKey(result.getMsgKey());
    			returnMe.setInserts(result.getInserts());
    		}
    	}
    	
    	// Per-relationship sub-results are only built when some result failed.
    	boolean needsSubResults = !returnMe.isSuccessful();
    	
    	for(RelationshipResult result: results) {
    		int index = 0;
    		RelationshipResult[] theResults = result.getTheResults();
    		for(Relationship<?,?> rel : result.getTheRelationships()) {
    			String key = rel.getSource().getElementID() + "->" + rel.getTarget().getElementID();
    			
    			if(needsSubResults) {
    				// Sub-results are matched to relationships by position. A missing entry gets a
    				// result built from its parent's message.
    				if(theResults != null && index < theResults.length) {
    					resultMapping.put(key, theResults[index]);
    				} else {
    					/* Just so we have something for this set of results */
    					resultMapping.put(key, new RelationshipResult(result.getMsgKey(), result.getInserts()));
    				}
    			}
    			
    			relationshipMapping.put(key, rel);
    			++index;
    		}

    	}
    	
    	Collection<Relationship<?, ?>> relationships = new ArrayList<Relationship<?,?>>(resultMapping.size());
    	Collection<RelationshipResult> resultsCollection = new ArrayList<RelationshipResult>(resultMapping.size());
    	
    	for(PairLocal pair : pairsByOrder) {
    		String key;
    		// When getDirection() is false the relationship runs target to source, so the key is
    		// reversed to match.
    		if(pair.getDirection()) {
    			key = pair.getSourceID() + "->" + pair.getTargetID();
    		} else {
    			key = pair.getTargetID() + "->" + pair.getSourceID();
    		}
    		final Relationship<?, ?> rel = relationshipMapping.get(key);
    		if(rel != null) {
    			relationships.add(rel);
    			// A negative total sync count on a pair whose source is neither SVC nor XIV is
    			// replaced by the source size in tracks.
    			if(rel.getTotalSyncCount() < 0 && !SVCUtils.isSVCEntity(pair.getSourceID()) && !XIVUtils.isXIVEntity(pair.getSourceID())) {
    				Capacity pairCapacity = pair.getSourceSize();
					long tracks = CapacityTools.getTracks(pairCapacity);
    				rel.setTotalSyncCount(tracks);
    			}        				
    		}

    		// Only pairs with a matching relationship add an entry here. The sub-result array
    		// stays aligned with the relationship array.
    		if(needsSubResults && rel != null) {
    			resultsCollection.add(resultMapping.get(key));
    		}
    	}
    	
    	if(needsSubResults) {
    		returnMe.setTheResults(resultsCollection.toArray(new RelationshipResult[resultsCollection.size()]));    	        			
    	}
    	
    	Relationship<?, ?>[] theRelationships = relationships.toArray(new Relationship<?,?>[relationships.size()]);
    	returnMe.setTheRelationships(theRelationships);
    	
    	return returnMe;
    }
    
    /**
     * Maps boxes to source and target volumes.  May be used to more easily sort
     * by boxes before querying.
     *
     */
    protected static class ESSQueryMapping {
    	private String boxName;
    	private Collection<ESSVolumeIdentification> sourceVolumes = new ArrayList<ESSVolumeIdentification>();
    	private Collection<ESSVolumeIdentification> targetVolumes = new ArrayList<ESSVolumeIdentification>();
    	
    	public ESSQueryMapping(final String boxName) {
    		setBoxName(boxName);
    	}
    	
    	public void setBoxName(final String boxName) {
    		this.boxName = boxName;
    	}
    	
    	public String getBoxName() {
    		return boxName;
    	}
    	
    	/**
    	 * The source and target lists stay index-aligned: a null for either side adds neither and
    	 * throws.
    	 */
    	public void addPair(final ESSVolumeIdentification source, final ESSVolumeIdentification target) {
    		if(source != null && target != null) {
    			sourceVolumes.add(source);
    			targetVolumes.add(target);
    		} else {
    			throw new NullPointerException("Neither source nor target specified can be null");
    		}
    	}
    	
    	public ESSVolumeIdentification[] getSourceVolumes() {
    		return sourceVolumes.toArray(new ESSVolumeIdentification[sourceVolumes.size()]);
    	}
    	
    	public ESSVolumeIdentification[] getTargetVolumes() {
    		return targetVolumes.toArray(new ESSVolumeIdentification[targetVolumes.size()]);
    	}
    }
    
    protected void updateRelationships(RelationshipResult queryOnRelationshipResult, RelationshipResult requeryRelationshipResult) {
        Relationship<?,?>[] requeryRel = requeryRelationshipResult.getTheRelationships();
        Relationship<?,?>[] queryOnRel = queryOnRelationshipResult.getTheRelationships();        
        // Each requeried relationship replaces only the first entry with an equal source and
        // target. A requeried entry with no match is ignored.
        for(int i = 0; i < requeryRel.length; ++i) {
        	for(int j = 0;j < queryOnRel.length; ++j) {
        		if((queryOnRel[j].getSource().equals(requeryRel[i].getSource())) &&
        				(queryOnRel[j].getTarget().equals(requeryRel[i].getTarget()))) {        			
        			queryOnRelationshipResult.getTheRelationships()[j] = requeryRelationshipResult.getTheRelationships()[i];
        			break;
        		}
        	}
        }
    }
    
    /**
     * Determines if there are any pairs from the passed collection that need to be re-queried.
     * 
     * @param pairsToQueryOn
     * 		the pairs on which the query was performed
     * @param result
     * 		result that was received from the query
     * @return
     * 		pairsToQueryOn pairs that need to be re-queried
     */
    protected Collection<PairLocal> findPairsThatNeedRequery(Collection<PairLocal> pairsToQueryOn, RelationshipResult result) {
    	// A failed result never leads to a requery.
    	if(!result.isSuccessful()) {
    		return Collections.emptyList();
    	}
    	
    	Collection<PairLocal> pairsThatNeedRequery = new ArrayList<PairLocal>();
    	// Only ESS point-in-time relationships with invalid out-of-sync tracks qualify. Pairs are
    	// matched on direction-adjusted IDs against the toString() of source and target. Each
    	// relationship adds at most one pair.
    	NextRelationship: for(Relationship<?,?> rel : result.getTheRelationships()) {
    		if(rel instanceof ESSPITRelationship) {
    			ESSPITRelationship essPITRel = (ESSPITRelationship) rel;    			
    			if(essPITRel.isOOSTracksInvalid()) {
    				final String relSrc = rel.getSource().toString();
    				final String relTgt = rel.getTarget().toString();
    				
    				for(PairLocal pair : pairsToQueryOn) {    					
    					String source = pair.getSourceID();
    					String target = pair.getTargetID();
    					if(!pair.getDirection()) {
    						final String temp = source;
    						source = target;
    						target = temp;
    					}
    					
    					if(source.equals(relSrc) && target.equals(relTgt)) {
    						pairsThatNeedRequery.add(pair);
    						continue NextRelationship;
    					}
    				}
    			}
    		}
    	}
    	return pairsThatNeedRequery;
    }
    
    /**
     * Wait for the session lock to be unlocked in case another thread is changing it
     */
    private void waitForLock(){
    	StateMgr sm = getStateMgr();
    	if(sm == null) {
    		RMLog.log.exit(this, "waitForLock", "No statemgr - therefore no lock");
    		return;
    	}
    	SessionLock lock = sm.getSessionLock();
    	lock.waitUntilUnlocked();
    }
    
    /**
     * Class used to filter out PairLocal objects that contain ESS800 or are in a DEFINED
     * state.
     *
     */
	static class MonitorPairs extends ArrayList<PairLocal>
    {
    	private static final long serialVersionUID = 1L;

    	private boolean ess800PairIgnored = false;
    	
    	@Override
		public boolean addAll(Collection<? extends PairLocal> pairs){
    		boolean added = true;
    		
    		/*
    		 * Use our add() method so we can filter pairs
    		 */
    		for(PairLocal pairLocal: pairs){
    			added &= add(pairLocal);
    		}    		
    		return added;
    	}
    	
    	@Override
		public boolean add(PairLocal pair){
    		// Any pair whose source or target ID contains "ESS" is rejected. The flag then stays
    		// set for the life of the list.
    		if(containsESS800(pair)){
	    		ess800PairIgnored = true;
    			return false;
    		}
    		if(isDefined(pair))
    		{
    			return false;
    		}
    		return super.add(pair);
    	}
    	
    	private boolean isDefined(PairLocal pair)
    	{
    		return "Defined".equals(pair.getState()) ||
			"Defined".equals(pair.getState());
    	}
    	
    	private boolean containsESS800(PairLocal pair){
    		return pair.getSourceID().contains("ESS") || pair.getTargetID().contains("ESS");
    	}
    	
    	public boolean wasESS800PairIgnored(){
    		return ess800PairIgnored;
    	}    	
    }
    
    protected void throwEvents(){
    	
    }

	public SchedulerService getScheduler() {
		return scheduler;
	}
	
}
