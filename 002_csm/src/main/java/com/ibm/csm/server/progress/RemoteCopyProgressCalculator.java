/*
 * Computes replication progress for one sequence of a session. It loads the sequence's pairs from
 * the repository and sums their out-of-sync and total sizes. It then wraps the in-sync amount, the
 * capacity and a completion estimate in a CopyProgress, or returns UnknownProgress or null when no
 * figure applies. The copy rate comes from CopyRateCalculator and is kept in the rate field
 * between calls. For Metro Mirror Failover/Failback and Migration sessions copying in GC mode,
 * each call also adds or removes a percent-complete warning status message on the session's
 * StateMgr against a configured threshold, and sets that StateMgr's normal GC session flag.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.policy.status.PercentCompleteWarningThresholdStatusMessage;
import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

public class RemoteCopyProgressCalculator extends ProgressCalculator 
{
    /**
     * Last copy rate found by CopyRateCalculator, in out-of-sync units per millisecond as
     * calculateTimeEstimate uses it; when a later call has too few data points it is not reset, so
     * an earlier positive value can still enable an estimate.
     */
    private double rate = 0;
    /**
     * Read once per instance from configuration, default false, and gates every entry and exit
     * trace in this class.
     */
    private final boolean debug = CSMConfiguration.get("com.ibm.csm.server.progress.RemoteCopyProgressCalculator.debug", false);

    public RemoteCopyProgressCalculator(StateMgr stateMgr, String sequenceName) {
        super(stateMgr, sequenceName);
    }
    

    @Override
    public Progress calculateProgress() 
    {
        final String METHOD = "calculateProgress()";
        if (debug)
            RMLog.log.entry(this, METHOD, "sessionName = " + this.getSessionName() + ", sequence = " + this.getSequenceName());

        StateMgr sm;
        // Looked up by session name on each call; if no StateMgr exists the else branch returns
        // null.
        sm = StateMgr.getStateMgr(this.getSessionName());
        
        // A sequence that is not participating does not have progress
        if (sm != null && sm.isSequenceParticipating(this.getSequenceName()))
        {
            // Checked before the pairs are loaded, so a single unknown pair makes the whole
            // sequence report UnknownProgress with no figures.
            if (isOnePairUnknown())
            {
                if (debug)
                    RMLog.log.exit(this, METHOD, "At least one pair is unknown, returning unknown progress");
                return new UnknownProgress();
            }
            
            // Refresh our data to be as up to date as possible
            Collection<PairLocal> pairsInSequence = Repository.pair.findPairsBySequence(this.getSequenceName(), this.getSessionName()); 
            
            // Example: pairs of size 100 and 200, the first with 30 out of sync and the second an
            // inconsistent Suspended pair with no count, give out-of-sync 230, total 300 and
            // in-sync 70.
            long currentOutOfSync = calculateCurrentOutOfSyncCount(pairsInSequence);
            long totalCount = calculateTotalCount(pairsInSequence);
            long currentInSync = totalCount - currentOutOfSync;
            Capacity capacity = calculateTotalCapacity(pairsInSequence); 
            
            // Stays true unless CopyRateCalculator throws NotEnoughDataPointsException, and on
            // that path rate keeps its previous value.
            boolean hasEnoughData = true;
            try {
              CopyRateCalculator rateFinder = new CopyRateCalculator(pairsInSequence);
              CopyRate copyRate = rateFinder.getCopyRate();
              rate = copyRate.getRate();
            }catch(NotEnoughDataPointsException e)
            {
                hasEnoughData = false;
            }
            
            // True only when every pair is in Prepared or Preparing state, ignoring case; an empty
            // collection gives true.
            boolean areAllPairsCopying = this.areAllPairsCopying(pairsInSequence);
            
            // Can we provide progress for these pairs?
            if (!canWeShowProgressForPairs(pairsInSequence))
            {
                if (debug)
                    RMLog.log.exit(this, METHOD, "Some of the pairs in sequence are tgt avail - progress is n/a");
                // Null here means progress does not apply, unlike UnknownProgress; the rate lookup
                // has already run, so rate is updated even on this path.
                return null;
            }

            // Create our progress object and add the values that we've calculated to it.
            CopyProgress progress = new CopyProgress(currentInSync, totalCount, capacity);

            
            // For Metro Mirror Failover/Failback and Migration sessions copying in GC mode, maintain the
            // percent complete warning status message against the configured threshold.
            try
            {        	
            	// Session type is matched by the exact copy-rules name; any exception in this
            	// block is logged and the progress object is still returned.
            	if ("Metro Mirror Failover/Failback".equals(sm.getCopyRules().getName()) || 
            			"Migration".equals(sm.getCopyRules().getName()))
            	{
            		if (areAllPairsCopying && 
            				"GC".equals(sm.getSequenceInfo(sequenceName).getBaseCopyType()))
            		{
            			// A threshold of 0 or below turns the warning off. Example: with 90, a
            			// progress of 85 percent adds the status message, exactly 90 also adds it,
            			// and 95 removes it.
            			int threshhold = CSMConfiguration.get("csm.percent.complete.warning.threshold", 0);
            			if (threshhold > 0)
            			{
            				sm.setEnableNormalGCSession(true);
            				
            				if (progress.getPercentComplete() <= threshhold)
            				{
            					addOOSStatusMessage(sm, threshhold);
            				}
            				else
            				{
            					removeOOSStatusMessage(sm, threshhold);
            				}
            			}
            			else
            			{
            				sm.setEnableNormalGCSession(false);
            				removeOOSStatusMessage(sm, threshhold);
            			}
            		}
            		else
            		{
            			// if not enabled, remove it.
            			sm.setEnableNormalGCSession(false);
            			removeOOSStatusMessage(sm, 0);
            		}
            	}
            }
            catch (Exception e)
            {
            	Log.exception(this, "calculateProgress()", e);
            }

            // Stays null, and is passed as null to setTimeEstimate, when any pair is in copy mode
            // 11 or every pair is Prepared.
            TimeEstimate estimate = null;
            
            // Global Copy pairs stay in a copying state indefinitely, so no completion time is estimated for them.
            if (areAnyPairsGlobalCopy(pairsInSequence) || areAllPairsPrepared(pairsInSequence)) {
                //accept the defaults on the time estimate.
            }
            else if (!areAllPairsCopying)
            {
                // if we don't know. tell the customer up front.
                estimate = new TimeEstimate(Long.MAX_VALUE);
            }
            else if (hasEnoughData || rate > 0)
            {
                // Reached when all pairs are copying and either this call found a rate or an
                // earlier call left rate positive; a rate of exactly 0 still yields the
                // Long.MAX_VALUE estimate.
                estimate = calculateTimeEstimate(rate, currentOutOfSync);
            }
            else
            {
                // we don't have enough data to calculate when we will finish, but we know it's running
                estimate = new TimeEstimate(true);
            }
            
            progress.setTimeEstimate(estimate);

            // The status message carries the same percent complete as the progress object it is
            // attached to.
            CmdResult statusMessage = createStatusMessage("IWNR6013I", progress.getPercentComplete());
            progress.setMessage(statusMessage);
            
            if (debug)
                RMLog.log.exit(this, METHOD, "progress = " + progress);
            return progress;
        }
        else
        {
            if (debug)
                RMLog.log.exit(this, METHOD, "sequence " + this.getSequenceName() + " in session " + this.getSessionName() + " is not participating");
            return null;
        }
    }
    
    
    
    /**
	 * @param sm
	 * @param threshhold
	 */
	private void addOOSStatusMessage(StateMgr sm, int threshhold) 
	{
		final String METHOD = "addOOSStatusMessage";
    	try
    	{
    		if (sm != null)
    		{
    			sm.addStatusMessage(new PercentCompleteWarningThresholdStatusMessage(this.getSessionName(), this.getSequenceName(), threshhold));
    		}
    	}
    	catch (Exception e)
    	{
    		Log.exception(this, METHOD, e);
    	}
	}
	
	
	
	private void removeOOSStatusMessage(StateMgr sm, int threshhold) 
	{
		final String METHOD = "removeOOSStatusMessage";
		
		try
		{
			if (sm != null)
			{
				sm.removeStatusMessage(new PercentCompleteWarningThresholdStatusMessage(this.getSessionName(), this.getSequenceName(), threshhold));
			}
		}
		catch (Exception e)
		{
			Log.exception(this, METHOD, e);
		}
	}
	
    /**
     * Sums the first entry of each pair's out-of-sync counts. A negative entry means no count is
     * available: the pair's full size is then added, unless it is a consistent Suspended pair,
     * which instead gets a zero reading recorded with the current time. Pairs in Prepared (any
     * case), Target Available or Tgt_Defined state add nothing, and empty input gives 0.
     */
    protected long calculateCurrentOutOfSyncCount(Collection<PairLocal> pairs) {
        if (debug)
            RMLog.log.entry(this, "calculateCurrentOutOfSyncCount(Collection<PairLocal>)");
        
        long count = 0;
        
        // Calculate our out of sync extents for our pairs to determine total OOS
        int pairCount = 0;
        for (PairLocal pair : pairs) 
        {
            pairCount++;
            
            
            // Before we determine if we can calculate out of sync as per normal below we need to look for some specific states.
            // If we're in any of these states we just assume that we've copied all the sequence's pairs extents.
            long[] oosCounts = pair.getOutOfSyncCounts();
            
            // Prepared is matched ignoring case, while the other two states must match exactly.
            if (pair.getState().equalsIgnoreCase("Prepared") 
                || "Target Available".equals(pair.getState())
                || "Tgt_Defined".equals(pair.getState()))
            {
                continue;            	
            }
            else if (oosCounts[0] < 0)
            {
                if ("Prepared".equals(pair.getState())) 
                {
                    // pair is prepared, so the amount out of sync is 0.
                    pair.addOutOfSyncCount(0, System.currentTimeMillis());
                }
                else if ("Suspended".equals(pair.getState())) 
                {
                    // a consistent suspended pair has nothing out of sync
                    if (pair.getIsConsistent()) 
                    {
                        // Records a zero reading on the pair itself and adds nothing to the total.
                        pair.addOutOfSyncCount(0, System.currentTimeMillis());
                    }
                    else 
                    {
                        count += this.getPairSize(pair);
                    }
                }
                else 
                {
                	count += getPairSize(pair);
                }
            }
            else
            {
                count += oosCounts[0]; 
            }
        }
        
        if (debug)
            RMLog.log.exit(this, "calculateCurrentOutOfSyncCount(Collection<PairLocal>)", "count = " + count);
        return count;
    }
    
    /**
     * Sums getPairSize over all pairs whatever their state, so the total includes pairs that the
     * out-of-sync sum skips; empty input gives 0.
     */
    private long calculateTotalCount(Collection<PairLocal> pairs) {
        if (debug)
            RMLog.log.entry(this, "calculateTotalCount(Collection<PairLocal>)");
        
        long count = 0;
        
        for (PairLocal pair : pairs) {
            count += this.getPairSize(pair);
        }
        
        if (debug)
            RMLog.log.exit(this, "calculateTotalCount(Collection<PairLocal>)", "count = " + count);
        return count;
    }
    
    /**
     * Calculates the time estimate based on the given rate and out of sync count.
     *  
     * @param copyRate
     * @param currentOutOfSync
     * @return
     */
    private TimeEstimate calculateTimeEstimate(double copyRate, long currentOutOfSync) {
        if (debug)
            RMLog.log.entry(this, "calculateTimeEstimate(double,long)", new Object[] {copyRate, currentOutOfSync});
        
        // Exact zero check that guards the division below; a zero rate is reported as
        // Long.MAX_VALUE, the same value used when pairs are not copying.
        if (copyRate == 0.0) {
            if (debug)
                RMLog.log.exit(this, "calculateTimeEstimate(double,long)", "CopyRate is 0");
            return new TimeEstimate(Long.MAX_VALUE);
        }
        
        // The quotient is added to currentTimeMillis, so rate is per millisecond. Example: 1000
        // out of sync at rate 2.0 gives 500 ms, so completion is now plus 500; the cast drops any
        // fraction.
        long estimatedTimeUntilCompletion = (long)(currentOutOfSync / copyRate);
        long estimatedTimeOfCompletion = System.currentTimeMillis() + estimatedTimeUntilCompletion;
        
        TimeEstimate timeEstimate = new TimeEstimate(estimatedTimeOfCompletion);
        // With nothing out of sync, the estimate is rebuilt from a fresh timestamp, so completion
        // is reported as now.
        if (currentOutOfSync == 0)
            timeEstimate = new TimeEstimate(System.currentTimeMillis());
        
        if (debug)
            RMLog.log.exit(this, "calculateTimeEstimate(double,long)", "TimeEstimate = " + timeEstimate);
        return timeEstimate;
    }
    
    private boolean areAllPairsCopying(Collection<PairLocal> pairs) {
        for (PairLocal pair : pairs) {
            if (!(pair.getState().equalsIgnoreCase("Prepared")) && !(pair.getState().equalsIgnoreCase("Preparing"))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns true for an empty collection; calculateProgress uses it to skip the time estimate
     * when every pair is Prepared.
     */
    private boolean areAllPairsPrepared(Collection<PairLocal> pairs)
    {
    	for (PairLocal pair : pairs)
    	{
    		if (!"Prepared".equalsIgnoreCase(pair.getState())) 
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    
    /**
     * Any Target Available pair, matched exactly, blocks progress, and so do pairs that are all
     * Defined; because the count then equals the size, an empty collection also returns false.
     */
    private boolean canWeShowProgressForPairs(Collection<PairLocal> pairs) {
        int invalidPairCount = 0;
        for (PairLocal pair : pairs) {
            if (pair.getState().equals("Target Available")) {
                return false;
            }
            
            if (pair.getState().equals("Defined")) {
                 invalidPairCount += 1;
            }
        }
        
        if (invalidPairCount == pairs.size()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns true at the first pair in copy mode 11, which makes calculateProgress leave the time
     * estimate null.
     */
    private boolean areAnyPairsGlobalCopy(Collection<PairLocal> pairs) {
        // copy mode 11 is Global Copy
        for (PairLocal pair : pairs) {
            if (pair.hasCopyMode(11)) {
                return true;
            }
        }
        
        return false;
    }
}
