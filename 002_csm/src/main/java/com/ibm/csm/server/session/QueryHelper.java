package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.progress.ProgressCalculator;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains some helper methods that refer tables.
 */
public class QueryHelper
{
	/**
	 * Class name used as the logging source for every entry, exit and warning in this class.
	 */
	private static final String CLAZZ = QueryHelper.class.getName();
    
    /** Not Applicable - used in multiple places. */
    public static final String NOT_APPLICABLE = "n/a";
    
    /**
     * This utility is used to get consistency and pairstate information for a
     * sequence
     * 
     * @param sessionName the name of the session
     * @param sequence the sequence
     */
    public static SequenceInfo getSessionSequenceInfo(String sessionName, Sequence sequence)
    {
    	final String METHOD = "getSessionSequenceInfo";
        String sequenceName = sequence.getName();
        Log.entry(CLAZZ, METHOD, sessionName, sequenceName);
        
        long timestamp1 = System.currentTimeMillis();
        SequenceInfo sequenceInfo = new SequenceInfo(sequenceName, sessionName);
        StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
        
        // State kept from the previous query; its shadowing flag is compared below to detect a
        // sequence that has just started shadowing.
        SequenceInfo oldInfo = sm.getSequenceInfo(sequenceName);
        String sequenceType = oldInfo.getBaseCopyTypeTrue();
        
        sequenceInfo.setBaseCopyType(sequenceType);
        
        // Set the user-defined Consistency Group's name
        String cgName = oldInfo.getUserDefinedCGName();
        sequenceInfo.setUserDefinedCGName(cgName);
        
        // Fixed index order: 0 total, 1 shadowing, 2 recoverable, 3 exception, 4 in hardware CG, 5
        // warning. The order must match what findSequencePairCounts fills in.
        int[] sequenceCounts = Repository.pair.findSequencePairCounts(sessionName, sequenceName);
        int totalNumPairs = sequenceCounts[0];
        int shadowingNum = sequenceCounts[1];
        int recoverableNum = sequenceCounts[2];
        int exceptionNum = sequenceCounts[3];
        int numInHWCG = sequenceCounts[4];
        int numWarning = sequenceCounts[5];
        
        boolean seqDir = sm.getSequenceInfo(sequenceName).getSeqDirection();
        boolean isRecoverable = false, isShadowing = false;
        
        // A sequence is Recoverable if all of its Pairs are Recoverable 
        if (totalNumPairs == recoverableNum && totalNumPairs > 0)
        {
            isRecoverable = true;
        }
        
        // Having at least one Shadowing Pair indicates that a Sequence is in a Shadowing state.
        // If a sequence has entered a shadowing state, CSM can reset the Unexpected Path Warning that
        // was issued, if the sequence's path is again valid.
        if (shadowingNum > 0)
        {
            isShadowing = true;
            
            // The path warning is rechecked only on the change from not shadowing to shadowing,
            // not on every query while shadowing.
            if (!oldInfo.isShadowing())
            {
                sm.updatePathWarningStatus(sequenceName, seqDir); // check and update unexpected path warning 
            }
        }
        
        // For FlashCopy: a timestamp exists as soon as a Sequence is Recoverable.
        if (sequenceType.equals("FC")) // FC
        {
            if (isRecoverable)
            {
                // FlashCopy passes false to the timestamp lookup and remote copy passes true, so
                // the two branches cannot be merged.
                sequenceInfo.setTimestamp(Repository.pair.findSequenceConsistencyTimestamp(sessionName, sequenceName, false));
            }
            else
            {
                sequenceInfo.setTimestamp(NOT_APPLICABLE);
            }
        }
        else
        {
            // For remote copy: a timestamp exists when a sequence not shadowing and it is recoverable.
            if (!isShadowing && isRecoverable)
            {
                sequenceInfo.setTimestamp(Repository.pair.findSequenceConsistencyTimestamp(sessionName, sequenceName, true));
            }
            else
            {
                sequenceInfo.setTimestamp(NOT_APPLICABLE);
            }
        }

        sequenceInfo.setTotalNumPairs(totalNumPairs);
        sequenceInfo.setNumShadowing(shadowingNum);
        sequenceInfo.setRecoverableNum(recoverableNum);
        sequenceInfo.setExceptionNum(exceptionNum);
        sequenceInfo.setIsRecoverable(isRecoverable);
        sequenceInfo.setIsShadowing(isShadowing);
        sequenceInfo.setNumInHWCG(numInHWCG);
        sequenceInfo.setNumWarning(numWarning);
        sequenceInfo.setSeqDirection(seqDir);
        
        // Set the Array of PairStateCount objects
        // Get the pair state count information from the pairs in the DB
        PairStateCount[] pairCount = Repository.pair.findSequencePairStateCount(sessionName, sequenceName);
        sequenceInfo.setPairStateCount(pairCount);
        // The success key is set whatever the counts are; an empty or non-recoverable sequence
        // still reports success.
        sequenceInfo.setMsgKey("IWNR1530I"); // success message
        
        // Return the progress for this sequence, along with the sequence direction.
        ProgressCalculator calculator = sm.getProgressCalculator(sequenceName);
        // With no calculator, progress is left unset. A calculator that returns null still sets a
        // null progress.
        if (calculator != null)
        {
            Progress progress = calculator.calculateProgress();
            if (progress != null)
            {
                progress.setSequenceName(sequenceName);
                progress.setSeqDirection(sequenceInfo.getSeqDirection());
            }
            
            // Set the Progress object
            sequenceInfo.setProgress(progress);
        }
        
        long timestamp2 = System.currentTimeMillis();
        Log.exit(CLAZZ, METHOD, "runtime= "+(timestamp2-timestamp1));
        
        return sequenceInfo;
    }
    
    /**
     * This will generate a CopySet array representation of a collection of
     * copysets
     * 
     * @param copysetCollection the collection to be converted
     * @return a filled in CopySet array type
     */
    public static CopySet[] fillInCopysetInfo(Collection<CopysetLocal> copysetCollection)
    {
    	final String METHOD = "fillInCopysetInfo";
        Log.entry(CLAZZ, METHOD);
        
        // The array is sized from the collection, so the loop relies on the iteration count
        // equalling size().
        CopySet[] copysets = new CopySet[copysetCollection.size()];
        int count = 0;
        
        for (CopysetLocal copyset : copysetCollection)
        {
        	CopySet currCopyset = new CopySet();
        	currCopyset.setLastResult(copyset.getLastResult());
        	currCopyset.setElements(copyset.getElements());
            copysets[count] = currCopyset;
            count++;
        }
        Log.exit(CLAZZ, METHOD);
        return copysets;
    }
    
    /**
     * This will generate a CopySet array representation of a collection of
     * copysets with minimal volume information
     * 
     * @param copysetCollection the collection to be converted
     * @param sessionName the name of the session
     * @return a filled in CopySet array type
     */
    public static CopySet[] fillInMinimalCopysetInfo(Collection<CopysetLocal> copysetCollection, String sessionName)
    {
    	final String METHOD = "fillInMinimalCopysetInfo";
        Log.entry(CLAZZ, METHOD);
        
        CopySet[] copysets = new CopySet[copysetCollection.size()];
        SessionMgr sessMgr = CSM.getCSM().getSessionManager();
        StateMgr stateMgr  = sessMgr.getSessionStateMgr(sessionName);
        String[] roles = stateMgr.getCopyRules().getRoles();
        CopyRules rules = stateMgr.getCopyRules();
        
        // With a single role there are no pairs to combine, so the stored copy set elements are
        // returned as they are. The early return also skips the exit log.
        if (roles.length == 1) 
        	return fillInCopysetInfo(copysetCollection);  // Just us.  Don't need to find all the min-max pairs

        int count = 0;
        for (CopysetLocal copyset : copysetCollection)
        {
        	CopySet currCopyset = new CopySet();
        	currCopyset.setLastResult(copyset.getLastResult());
        	currCopyset.setElements(getElementsForCopySet(copyset,roles,rules));
            copysets[count] = currCopyset;
            count++;
        }
        Log.exit(CLAZZ, METHOD);
        return copysets;
    }

    /**
     * Returns the elements for a specific copy set, using existing pairs.
     * @param currentCopyset The copyset to base the elements on
     * @param roles The roles in proper order
     * @param rules The copy rules
     * @return The elements in proper order
     */
    private static List<Element> getElementsForCopySet(CopysetLocal currentCopyset, String[] roles, CopyRules rules)
    {
    	final String METHOD = "getElementsForCopySet";
    	// Elements are rebuilt from the copy set's pairs, not from its stored elements.
    	Collection<PairLocal> minMaxPairs = Repository.pair.findPairsByCopyset(currentCopyset.getCopysetID(), currentCopyset.getSessionName());

        String specificType = null;

    	// May not get pairs for every role, so we need to key by role, then fill that info.
    	HashMap<String,Element> points = new HashMap<String,Element>();
    	for (PairLocal pair : minMaxPairs) 
    	{
    		String seqName = pair.getSequenceName();
    		// Sequence names are expected as "source-target". For example "X-Y" gives source role
    		// X and target role Y. Any other shape is logged and skipped.
    		String[] pairRoles = seqName.split("-");
    		if (pairRoles.length != 2)
    		{
    			Log.warning(CLAZZ, METHOD, "Unexpected Sequence Name:"+pair.getSequenceName());
    			continue;
    		}

    		// The device type comes from the first usable pair only, and every element in the
    		// result shares it.
    		if (specificType == null)
        	{
        		specificType = figureOutSpecificType(pair);
        	}
    		
    		String srcRole = pairRoles[0];
    		String tgtRole = pairRoles[1];
    		
    		Element srcElement = new Element();
    		srcElement.setElementID(pair.getSourceID());           			
    		srcElement.setNickname(pair.getSourceNickname());      			
    		srcElement.setCapacity(pair.getSourceSizeWait().getValue());
    		srcElement.setCapacityType( pair.getSourceSizeWait().getType().toString());
    		srcElement.setSpecificType(specificType);
    		
    		Element tgtElement = new Element();
    		tgtElement.setElementID(pair.getTargetID());           			
    		tgtElement.setNickname(pair.getTargetNickname());      			
    		tgtElement.setCapacity(pair.getTargetSizeWait().getValue());
    		tgtElement.setCapacityType( pair.getTargetSizeWait().getType().toString());
    		tgtElement.setSpecificType(specificType);

    		// Sadly we have to look at the sequence to see if the roles, and thus
    		// the elements were flipped.
    		boolean flipped = rules.isSequenceRolesFlipped(seqName);
    		// When the roles are flipped, the pair's source volume belongs to the sequence's
    		// target role and the reverse.
    		if (flipped) 
    		{
    			// A role seen in several pairs keeps the element from the last pair processed.
    			points.put(srcRole, tgtElement);
    			points.put(tgtRole, srcElement);
    		}
    		else
    		{
    			points.put(srcRole, srcElement);
    			points.put(tgtRole, tgtElement);
    		}
    	}
    	
    	// Now just let's make sure our we return in the same order as roles are in the rule.
    	List<Element> elementsInOrder = new ArrayList<Element>(roles.length);
    	// Output follows the rule's role order. Roles with no pair are left out, so the list can
    	// be shorter than roles.
    	for (String role : roles) 
    	{
    		Element element = points.get(role);
    		if (element == null) 
    		{
				Log.warning(CLAZZ, METHOD, "Missing role:"+role);
				continue; // This should never really happen;
    		}
    		elementsInOrder.add(element);
    	}
    	
		return elementsInOrder;
	}
    
    /**
     * The type is decided from the source ID alone. SVC is tested before XIV, and any other entity
     * is treated as ESS/DS.
     */
    private static String figureOutSpecificType(PairLocal theActivePair) 
    {
    	if (SVCUtils.isSVCEntity(theActivePair.getSourceID())) 
    		{return SVCECConstants.deviceSpecificTypeConstant();} // Use constant from EC for type
    	if (XIVUtils.isXIVEntity(theActivePair.getSourceID())) 
    		{return XIVECConstants.deviceSpecificTypeConstant();} // Use constant from XIV EC for type
    	return ESSECConstants.deviceTypeConstant(); // Use constant from EC for type   	
	}
    
    /**
     * This will generate a PairInfo array representation of a collection of
     * pairs
     * 
     * @param pairs the collection to be converted
     * @param pairInfo the pairInfo object to be filled in
     * @return the pairInfo object with an array of Pairs added to it
     */
    public static PairInfo fillInPairInfo(Collection<PairLocal> pairs, PairInfo pairInfo)
    {
    	final String METHOD = "fillInPairInfo";
        
        Log.entry(CLAZZ, METHOD);
        List<Pair> pairList = new ArrayList<Pair>(pairs.size());
        Sequence sequence = null;
        
        for (PairLocal pair: pairs)
        {
            // All pairs being converted should have
            // the same Sequence, so get Sequence from first pair
            // and use it when determining the volume pair's Progress.  
            if (sequence == null)
            {
                // Resolved from the first pair's session. If no state manager exists, sequence
                // stays null and the lookup is tried again on the next pair.
                StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(pair.getSessionName());
                
                if (sm != null)
                {
                    CopyRules rules = sm.getCopyRules();
                    sequence = rules.getSequences().get(pair.getSequenceName());
                }
            }
            
            try
            {
            	// The flag is read for each pair. A failure while reading or tracing is only
            	// logged, so conversion of the pair continues.
            	boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.QueryHelper.debug", false);
            	if( debug )
            	{
                	Log.trace(CLAZZ, METHOD,
                	"pair with source "+pair.getSourceID()+
                	"and target "+pair.getTargetID()+
                	" state= "+pair.getState()+
                	" ,pair pending state= "+pair.getPendingState());            		
            	}
            	
            }
            catch(Exception e)
            {
            	Log.exception(CLAZZ, METHOD, e);
            }
            
            Pair newPair = new Pair(pair.getSourceID(),
            						pair.getTargetID(),
                                    pair.getState(),
                                    pair.getIsNew(),
                                    pair.getIsConsistent(),
                                    pair.getIsShadowing(),
                                    pair.getTimestamp(),
                                    pair.getLastResult(),
                                    pair.getCopysetID(),
                                    pair.getSequenceName(),
                                    pair.getSourceNickname(),
                                    pair.getTargetNickname(),
                                    pair.getSessionName());
            
            // Check to see if the timestamp is present in the object, if not
            // make it 'n/a'.  The Console should look for this and change it
            // to the locale's 'Not Applicable' value
            if (newPair.getTimestamp() == null || newPair.getTimestamp().equals(""))
            {
                newPair.setTimestamp(NOT_APPLICABLE);
            } 
            
            // Set the pair's progress value 
            newPair.setProgress(getPairProgress(pair, sequence));
            pairList.add(newPair);
          
        }
        
        // Array order follows the iteration order of the given collection.
        pairInfo.setPairs(pairList.toArray(new Pair[pairList.size()]));
        
        Log.exit(CLAZZ, METHOD, pairInfo.getPairs());
        return pairInfo;
    }
    
    
    /**
     * This will generate a Progress object for the given PairLocal object.  Note, if the
     * PairLocal is in a Defined state, then the returned object will be null. 
     * 
     * @param pair  the pair from which to get the progress
     * @param sequence the Sequence of the pair
     * @return the Progress for the pair.
     */
    public static Progress getPairProgress(PairLocal pair, Sequence sequence)
    {
        Progress progress = null;
        // Tracks for ESS/DS, otherwise the raw capacity value. This is the total that copied
        // counts against.
        long volSize = getPairSourceCapacity(pair);
        long oosCount = pair.getOutOfSyncCounts()[0];
        // For example, volSize 1000 and out-of-sync 250 give copied 750. A negative count would
        // push copied above volSize, which is why every use below first checks oosCount >= 0.
        long copied = volSize - oosCount; 
        
        // Unknown is tested before Defined. Both comparisons ignore case; Unknown yields an
        // UnknownProgress, while Defined yields null.
        if ("Unknown".equalsIgnoreCase(pair.getState())){
        	return new UnknownProgress();
        }
        
        if (pair.getState().equalsIgnoreCase("Defined"))
        {
            return null;
        }
        
        if (sequence == null)
        {
            return progress;
        }
        
        if ("FC".equals(sequence.getInternalSeqType()))
        {
            // For FlashCopy, Failed, Preparing and Prepared pairs get no progress. Defined has
            // already returned above.
            if (!(pair.getState().equalsIgnoreCase("Defined") ||
                  pair.getState().equalsIgnoreCase("Failed")||
                  pair.getState().equalsIgnoreCase("Preparing")||
                  pair.getState().equalsIgnoreCase("Prepared") ))
            {
                // J sequences report no progress once Target Available
                if(sequence.getName().contains("J")){
                	if (!pair.getState().equalsIgnoreCase("Target Available")){
	                    // A pair that is not shadowing is reported as fully copied: volSize of
	                    // volSize.
	                    if(!pair.getIsShadowing())
	                    {
	                        progress = new CopyProgress(volSize, volSize, pair.getSourceSize());
	                    }
	                    else if (oosCount >= 0)
	                    {
	                        progress = new CopyProgress(copied, volSize, pair.getSourceSize());
	                    }
	                    else
	                    {
	                        // A negative out-of-sync count gives a progress with only the total,
	                        // which has no percentage.
	                        progress = new CopyProgress(volSize, pair.getSourceSize());  // unknown percentage copied because none copied yet   	
	                    }
	                }
                }
                else{               
	                if(!pair.getIsShadowing())
	                {
	                    progress = new CopyProgress(volSize, volSize, pair.getSourceSize());
	                }
	                else if (oosCount >= 0)
	                {
	                    progress = new CopyProgress(copied, volSize, pair.getSourceSize());
	                }
	                else
	                {
	                    progress = new CopyProgress(volSize, pair.getSourceSize());  // unknown percentage copied because none copied yet   	
	                }
                }
            }

        }
        else if ("MM".equals(sequence.getInternalSeqType()) || 
                 "GC".equals(sequence.getInternalSeqType()) ||
                 "GMSVC".equals(sequence.getInternalSeqType()) || 
                 "GMXIV".equals(sequence.getInternalSeqType()) || 
                 "HSIB".equals(sequence.getInternalSeqType()))
        {
            if (!(pair.getState().equalsIgnoreCase("Defined")         ||
                  pair.getState().equalsIgnoreCase("Target Available")||
                  pair.getState().equalsIgnoreCase("Tgt_Defined")     ||
                  pair.getState().equalsIgnoreCase("Defined")         ||
                  pair.getState().equalsIgnoreCase("Recovering")      ||
                  pair.getState().equalsIgnoreCase("Restored")        ||
                  pair.getState().equalsIgnoreCase("Restoring")       ||
          		  pair.getState().equalsIgnoreCase("Target Available")))
            {
                // Prepared pairs report the actual copied amount only when the rules have change
                // volumes, and report complete otherwise.
                if (pair.getState().equalsIgnoreCase("Prepared"))
                {
                	StateMgr sm = StateMgr.getStateMgr(pair.getSessionName());
                	// A missing state manager is handled like rules without change volumes.
                	if (null != sm && sm.getCopyRules().hasChangeVolumes()) 
                	{
	                	progress = new CopyProgress(copied, volSize, pair.getSourceSize());
                	}
                	else 
                	{
		                progress = new CopyProgress(volSize, volSize, pair.getSourceSize());                		
                	}
                }
                else if (oosCount >= 0)
                {
                    progress = new CopyProgress(copied, volSize, pair.getSourceSize());
                }
                else
                {
                    progress = new CopyProgress(volSize, pair.getSourceSize());  // unknown percentage copied because none copied yet   	
                }

            }
        }
        else if ("GM".equals(sequence.getInternalSeqType()))
        {   
        }
        else if ("GMTurbo".equals(sequence.getInternalSeqType()))
        {   
        }
        
        return progress;
    }
    
    /**
     * Gives the total used by progress. Only ESS/DS sizes are converted to tracks; other sizes
     * keep the unit of their Capacity value.
     */
    private static long getPairSourceCapacity(PairLocal pair)
    {
        long size = 0;
        Capacity sourceCapacity = pair.getSourceSize();
        
        // ESS/DS volumes are measured in tracks
        if(pair.isESSDS()){
            size = CapacityTools.getTracks(sourceCapacity);
        }
        else{
            size = sourceCapacity.getValue(); 
        }
        
        return size;
    }

}
