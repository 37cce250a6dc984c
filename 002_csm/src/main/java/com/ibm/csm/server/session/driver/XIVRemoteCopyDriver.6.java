package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *         XIV Driver base class
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface{

	/**
	 * Given a Volume query result, returns a collection of Strings for the names
	 * of the non-snapshot volumes.
	 * 
	 * @param xivQueryVolumeResult - resulting volumes for the query
	 * 
	 * @return Collection<String> - a collection of all non-snapshot Strings of volume names 
	 */
	protected Collection<String> getVolumesInCG(XIVQueryVolumeResult xivQueryVolumeResult) {
		
		//Get A collection of all volumes of the consistency group
		Collection<XIVVolume> xivVolumes = ( xivQueryVolumeResult).getVolumes();
		//Create a collection of just the volume names
		Collection<String> volumes = new ArrayList<String>(xivVolumes.size());

		// The names keep the order of the query result. The list is empty if every volume is a
		// snapshot.
		Iterator<XIVVolume> it = xivVolumes.iterator();
		while(it.hasNext()){
			XIVVolume xivVolume = it.next();
			// Skip snapshot volumes
			if(xivVolume.isSnapshot()){
				continue;
			}			
			volumes.add(xivVolume.getName());
		}
		return volumes;
	}
	
	protected void startTargetAvailableOrSuspendedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException {
		final String METHOD = "startTargetAvailableOrSuspendedPairs";
		Log.entry(this, METHOD);
		// A null or empty collection only logs. Every pair outside the consistency group is
		// activated, with no state check here; pairs in the group are left untouched.
		if((pairs != null) && ! pairs.isEmpty()) {
			Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
			if(! pairsNotInCG.isEmpty()) {
				activateVolumeMirrors(pairsNotInCG, cmdDate);
			}
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			Log.exit(this, METHOD);		
			return;
		}
		
		Log.exit(this, METHOD, "No pairs");		
	}
	
	protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult) {
		
		// The pairs are persisted before the exit results are built. The failure is attached as an
		// additional message alongside the per-pair results.
		updatePairsInDB(pairs);
		resultPack.setAdditionalMsg(cmdResult);
		return localCmdExit(pairs, resultPack);	
	}
	
	protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult[] cmdResults) {
		
		updatePairsInDB(pairs);
		// Each failure is added as its own additional message.
		for(CmdResult result : cmdResults) {
			resultPack.setAdditionalMsg(result);
		}
		return localCmdExit(pairs, resultPack);	
	}
	
	protected Collection<CmdResult> returnCmdFailedCol(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult) {
		
		updatePairsInDB(pairs);
		resultPack.setAdditionalMsg(cmdResult);
		return localCmdExitCol(pairs, resultPack);
	}

	protected CmdResult[] localCmdExit(Collection<PairExtended> pairs, ResultPackage resultPack) {
		Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack); 
		return msgsToReturn.toArray(new CmdResult[msgsToReturn.size()]);

	}
	
	protected Collection<CmdResult> localCmdExitCol(Collection<PairExtended> pairs, ResultPackage resultPack) {
		Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack); 
		return msgsToReturn;
	}

	protected Collection<CmdResult> cmdExit(Collection<PairExtended> pairs, ResultPackage resultPack) {
		ArrayList<CmdResult> msgsToReturn = new ArrayList<CmdResult>();
		// Package-level messages come first, followed by the per-pair results.
		Collections.addAll(msgsToReturn, resultPack.cmdExit());
		// add in the per-pair results
		Collections.addAll(msgsToReturn, ResultPackage.cmdExit(pairs, false, new ArrayList(), resultPack.getCmdDate()));
		return msgsToReturn;
	}

	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "terminate";
        Log.entry(this, METHOD);
		
		try {
			
	        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
	        Collection<PairExtended> pairs = getPairsInDriver();
	        
	        ResultPackage resultPack = new ResultPackage(cmdDate);
			
			// Target Available state is read before any command runs, so it reflects the pairs as
			// they were when terminate started.
			Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
	    	Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available",pairsInCG);

			XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
			XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
			
			//update (if necessary) the cg names
			checkCGNameChange(xivConsistencyGroup,xivSecondaryCG);
	        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
	        CommandResult deactivateCGMirrorResult; 

	        if(! pairsNotInCG.isEmpty()) {
	        	
	        	// Pairs still in Defined are not deactivated; only the others are.
	        	Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined",pairsNotInCG);
	        	if(! activePairs.isEmpty()) {
	            	CmdResult cmdResult = deactivateVolumeMirrors(activePairs, cmdDate);
	            	if(! cmdResult.isSuccessful()) {
	        			Log.exit(this, METHOD, "Deactivating pairs not in Consistency Group failed");
	            		return returnCmdFailed(pairs, resultPack, cmdResult);	        			
	            	}
	        	}        	
	        }
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			
			// The primary group mirror is deactivated even when no pair is in the consistency
			// group.
			deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate,true);
			if(! deactivateCGMirrorResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deactivating consistency group failed");
    			return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
        	}      
			
			// The secondary group is deactivated only when some pair in the group is Target
			// Available.
			if(!targetAvailablePairsInCG.isEmpty())
			{
				deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivSecondaryCG, cmdDate,false);
				if(! deactivateCGMirrorResult.isSuccessful()) {
	    			Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
	    			return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
 	        	}
			}

			//Delete mirrors and CG that are multisite compatible
			if(! pairsNotInCG.isEmpty()) {
				deleteMultisiteVolumes(pairsNotInCG);	        	
			}
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			
		
			deleteMultisiteConsistencyGroups(xivConsistencyGroup,xivSecondaryCG);	
				
			CmdResult cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
        	if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deleting the consistency group mirror failed");
    			return returnCmdFailed(pairs, resultPack, cmdResult);
        	}      
        	
        	
        	// deleteVolumeMirrors reports only a boolean, so this path adds no extra message. The
        	// pairs are still persisted before the exit results are built.
        	if(! deleteVolumeMirrors(pairs,cmdDate)){
        		updatePairsInDB(pairs);
    			Log.exit(this, METHOD, "Attempt to delete the volume mirrors failed");
        		return cmdExit(pairs, resultPack).toArray(new CmdResult[0]);
        	}	
        	
        	//Unlock the target volumes of all pairs that are not in the Defined state
        	Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined",pairs);
        	unlockSecondaryVolumes(activePairs, cmdDate);
        	
        	updatePairsInDB(pairs);
        	
        	//Remove any MultiSite RM flags and DS flags        
			setPartOfMultisite(false);
			setIsMirrorStandby(false);
			Log.exit(this, METHOD);
			return resultPack.cmdExit();
		} 
		catch (ControlException ce) {
			Log.exception(this, METHOD, ce);
			CmdResult[] cmdResults = { new CmdResult(ce.getMessageID(), ce.getInserts())};
			return cmdResults;
		}
	}	
	
	/**
	 * The stored names are refreshed from the hardware by group ID. The secondary name is re-read
	 * only when the primary name differs. A null primary lookup leaves both names unchanged.
	 */
	protected void checkCGNameChange(XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG) throws ControlException {
		
		String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
		if(primaryGroup != null)
		{
			if(!primaryGroup.equals(xivConsistencyGroup.getCGroupName())) {
				
				//Primary group name has changed.  Update the primary and secondary CGName in our local objects
				xivConsistencyGroup.setCGroupName(primaryGroup);
				String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
				xivSecondaryCG.setCGroupName(secondaryGroup);
			}
		}		
	}
	
	
	/**
	 * Return data that would be required by a partner StorageMgr to establish a remote pair
	 * relationship with this StorageMgr.
	 * 
	 * @return SequenceSpecifics
	 * @throws ControlException
	 */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException{
		final String METHOD = "getSequenceSpecifics";
        Log.entry(this, METHOD);
        try {
        	// Role 1 values precede role 2 values for both the box ID and the pool.
        	SequenceSpecifics specifics = new XIVSequenceSpecifics(getRole1BoxID(), getRole2BoxID(),getRole1Pool(), getRole2Pool());
        	return specifics;
        } finally {
            // Exit is logged even when building the specifics throws.
            Log.exit(this, METHOD);
        }		
	}
	/**
	 * This is the default behavior, and is dependent on the driver direction.  
	 * The pairs are queried in the direction returned by getSequenceDirection().
	 * @param pairs
	 * @return
	 */
	public <P extends PairLocal>Map<P, XIVContinuousRelationship> hwQueryPairs(Collection<P> pairs){
		// This uses the driver's own direction; call hwQueryPairsByDirection to force one.
		return hwQueryPairsByDirection(pairs, getSequenceDirection());
	}
	
	/**
	 * This method allows for queries to return relationships in the form source -> target 
	 * or target -> source.
	 *  
	 * @param pairs - all pairs to be queried
	 * @param direction - true if the query is for relationships source -> target
	 * 					  false if the query is for relationships target -> source
	 * @return
	 */
	public <P extends PairLocal>Map<P, XIVContinuousRelationship> hwQueryPairsByDirection(Collection<P> pairs, boolean direction){
		final String METHOD = "hwQueryPairsByDirection";
		Log.entry(this, METHOD, direction);
		
		List<XIVVolumeIdentification> sources = new ArrayList<XIVVolumeIdentification>();
		List<XIVVolumeIdentification> targets = new ArrayList<XIVVolumeIdentification>();
		Collection<P> pairsToQuery = new ArrayList<P>();
		Map<String, P> pairsByKey = new HashMap<String, P>();
		
		for(P p: pairs){
			
			XIVVolumeIdentification source = null;
			XIVVolumeIdentification target = null;
			
			try {
				source = new XIVVolumeIdentification(p.getSourceID(), p.getSourceNickname());
				target = new XIVVolumeIdentification(p.getTargetID(), p.getTargetNickname());
				
				// If we are querying the pair in its intrinsic direction, nothing is changed
				if(direction){
					sources.add(source);
					targets.add(target);
					// The key is the source ID followed by the target ID, in the order the
					// hardware will report them, so the lookup below matches. A pair whose
					// identification cannot be built is logged and left out of the query entirely.
					pairsByKey.put(p.getSourceID() + p.getTargetID(), p);
					Log.debug(this, METHOD, "Querying with source = " + source + " and target = " + target);
				} else {
					sources.add(target);
					targets.add(source);
					// In the reverse direction the target is queried as the source, so the key is
					// reversed too, to match the relationship's reported source and target.
					pairsByKey.put(p.getTargetID() + p.getSourceID(), p);
					Log.debug(this, METHOD, "Querying with source = " + target + " and target = " + source);					
				}

			} catch (VolumeBuildException e) {
				Log.exception(this, METHOD, e);
			} 
		}

		Map <P, XIVContinuousRelationship> relationshipMap = new HashMap<P, XIVContinuousRelationship>(pairs.size());

		boolean queryHyperswap = isInHyperswapMode();
		
		// At most two queries run. The first uses the relationship type of the current mode. The
		// second retries only the relationships that came back without a mirror, using the other
		// type.
		for(int i=0; i<2; i++) {
			// Get the serial number of the location we want to query
			String boxSerial = direction ? XIVMMHelper.getRole1Serial(getDriverName()) : XIVMMHelper.getRole2Serial(getDriverName());
			Log.debug(this, METHOD, "Box serial is: " + boxSerial);		
			
			// Get the hardware client for the given serial number
			IXIVHardwareClient client = getHWClientBySerial(boxSerial);
			
			RelationshipResult relationshipResult;
			
			if(queryHyperswap){
				relationshipResult = client.queryHyperswapRelationships(sources.toArray(new XIVVolumeIdentification[sources.size()]),
																targets.toArray(new XIVVolumeIdentification[targets.size()]));
			} else {
				relationshipResult = client.queryRemoteCopyRelationships(sources.toArray(new XIVVolumeIdentification[sources.size()]), 
																targets.toArray(new XIVVolumeIdentification[targets.size()]));		
			}
			Log.debug(this, METHOD, relationshipResult.getMsgKey());
			
			// The arrays for this query are already built, so the lists are reused to collect the
			// pairs to retry. A failed query leaves them empty and ends the loop.
			sources.clear();
			targets.clear();
			
			if(relationshipResult.isSuccessful()){
				Relationship[] relationships = relationshipResult.getTheRelationships();
				
				for(Relationship relationship: relationships){
										
					String source = relationship.getSource().getElementID().toString();
					String target = relationship.getTarget().getElementID().toString();
					
					P pEx = pairsByKey.get(source + target);
					if(pEx != null) {
						// A relationship with no mirror is still recorded below. A second-pass
						// result for the same pair replaces it in the map.
						if(((XIVContinuousRelationship)relationship).getMirror() == null) {
							try
							{
								XIVVolumeIdentification sourceIdentification = null;
								XIVVolumeIdentification targetIdentification = null;
								sourceIdentification = new XIVVolumeIdentification(pEx.getSourceID(), pEx.getSourceNickname());
								targetIdentification = new XIVVolumeIdentification(pEx.getTargetID(), pEx.getTargetNickname());
								
								// If we are querying the pair in its intrinsic direction, nothing is changed
								if(direction){
									sources.add(sourceIdentification);
									targets.add(targetIdentification);
									Log.debug(this, METHOD, "Querying with source = " + sourceIdentification + " and target = " + targetIdentification);
								} else {
									sources.add(targetIdentification);
									targets.add(sourceIdentification);
									Log.debug(this, METHOD, "Querying with source = " + targetIdentification + " and target = " + sourceIdentification);					
								}
									
							} catch (VolumeBuildException e) {
								Log.exception(this, METHOD, e);		
								// A pair that cannot be identified for the retry is also left out
								// of the map for this pass.
								continue;
							} 
						}
						relationshipMap.put(pEx, (XIVContinuousRelationship)relationship);
					}
				}
			}
			if(sources.isEmpty()){
				break;
			}
			// Query the relationships without a mirror again with the other relationship type
			queryHyperswap = !isInHyperswapMode();
		}
		Log.exit(this, METHOD);		
		return relationshipMap;
	}
	
	
	@Override
	public Collection<CmdResult> destroy() {
		final String METHOD = "destroy";
		Log.entry(this, METHOD);
		Date cmdDate = new Date();
		ResultPackage resultPack = new ResultPackage(cmdDate);
		Collection<PairExtended> pairs = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
    	Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available",pairsInCG);

		XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
		// With no primary group there is nothing to tear down. An empty list is the success result
		// here, as at the end of the method.
		if(xivConsistencyGroup == null) {
			//Destroy successful
			Log.exit(this, METHOD, "CG does not exist.");
			return new ArrayList<CmdResult>();
		}
		try {

			String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
			if(primaryGroup != null)
			{
				if(!primaryGroup.equals(xivConsistencyGroup.getCGroupName())) {
					
					//Primary group name has changed.  Update the primary and secondary CGName in our local objects
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
			}
			
			// Teardown order is: empty both groups, deactivate their mirrors, delete the group
			// mirrors, then delete the primary and then the secondary group. The first failure
			// persists the pairs and stops.
			CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup,cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Removing volumes on primary storage system failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}      
			 
			cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivConsistencyGroup,cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Removing volumes on secondary storage system failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}   
			
			cmdResult = deactivateConsistencyGroupMirrors(pairsInCG, targetAvailablePairsInCG, xivConsistencyGroup,xivSecondaryCG, cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD);
    			return returnCmdFailedCol(pairs,  resultPack, cmdResult);
        	}      
				
			cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}      
			
			CommandResult commandResult;
			if(xivConsistencyGroup != null)
			{
				commandResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
				if(! commandResult.isSuccessful()) {
	    			Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
	    			return returnCmdFailedCol(pairs, resultPack, commandResult);
	        	}
			}
			
			if(xivSecondaryCG != null)
			{
				commandResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
				if(! commandResult.isSuccessful()) {
    				Log.exit(this, METHOD, "Deleting Consistency Group on seconday storage system failed");
    				return returnCmdFailedCol(pairs, resultPack, commandResult);
    			}
			}			
		} catch (ControlException e) {
			// Any ControlException becomes a generic IWNH9999E result carrying the exception
			// message and the method name, and the pairs are persisted.
			Log.exception(this, METHOD, e);
			CmdResult cmdResult = new CmdResult();
			cmdResult.setMsgKey("IWNH9999E");
			cmdResult.setInserts(new String[] { e.getMessage(), METHOD });	
			return returnCmdFailedCol(pairs, resultPack, cmdResult);
		}
		
		// Hyperswap mode is switched off only after a complete teardown.
		if(isInHyperswapMode()) {
			turnOffHyperswapMode();
		}
		// Successful Destroy
		return new ArrayList<CmdResult>();
	}

	private CmdResult deactivateConsistencyGroupMirrors(
			Collection<PairExtended> pairsInCG,
			Collection<PairExtended> targetAvailablePairsInCG,
			XIVConsistencyGroup xivConsistencyGroup,
			XIVConsistencyGroup xivSecondaryCG, Date cmdDate) throws ControlException {
		final String METHOD = "deactivateConsistencyGroupMirrors";
		Log.entry(this, METHOD);
		// The primary mirror is always deactivated first. If no pair in the group is Target
		// Available, the primary result is returned.
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate, true);
		if(! cmdResult.isSuccessful()) {
			Log.exit(this, METHOD, "Deactivating consistency group on primary storage system failed");
			return cmdResult;
    	}      
		
		if(!targetAvailablePairsInCG.isEmpty())
		{
			// Only Target Available pairs are passed for the secondary group.
			cmdResult = deactivateConsistencyGroupMirror(targetAvailablePairsInCG, xivSecondaryCG, cmdDate, false);
			if(! cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Deactivating consistency group on secondary storage system failed");
				return cmdResult;
	    	}  
		}
		return cmdResult;
	}

	/**
	 * Change pair states based on pair relationship details. This is
	 * intended to update the deployed pair status that was originally
	 * derived from the underlying pair relationship.
	 * 
	 * @param pairEvents
	 * @param listener - a callback to execute per-pair transitions as
	 * they are detected.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents,
			StateChangeEventListener listener) {
		final String METHOD = "changePairStates";
        Log.entry(this, METHOD);
		
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        boolean checkAllPrepared = false;
        for(PairEvent evt : pairEvents) {
        	pairsToQuery.add(evt.getPair());
        }
        
        for(PairEvent evt: pairEvents){
        	PairLocal pair = evt.getPair();
        	XIVContinuousRelationship rel = (XIVContinuousRelationship)evt.getRelationship();
        			
        	StateChangeEvent sce =  changePairState(pair, rel);
        	// A null event means no transition for this pair, so no callback is made.
        	if(sce == null) {
        		continue;
        	}
   		     if("Prepared".equals(sce.get_new_state())) {
  		    	checkAllPrepared = true;
  		     }
  		     listener.stateChangeEvent(getRefToDriverLocal(), sce);
        }  
        
        // The all-prepared check runs only if at least one pair moved to Prepared in this call and
        // the driver is in hyperswap mode.
        if((checkAllPrepared) && isInHyperswapMode()) {
        	boolean allPrepared = true;
            Collection<PairExtended> pairsInDriver = getPairsInDriver();
            Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        	// Equal sizes are taken to mean that every pair in the driver is in the consistency
        	// group. Otherwise hyperswap is not enabled.
        	if(pairsInCG.size() == pairsInDriver.size()) {
        		//All pairs are in CG 
        		for(PairExtended pair : pairsInDriver) {
        			if(! "Prepared".equals(pair.getState())) {
        				allPrepared = false;
        				break;
        			}
        		}
        		
        		if(allPrepared) {
        	        XIVMirror mirror = null;
        	        // A failed mirror query is logged and treated like a mirror that is not
        	        // failover capable, so hyperswap is not enabled.
        	        try {
						mirror = getSecondaryCGMirrorStatus();
					} catch (ControlException cex) {
						Log.exception(this, METHOD, cex);
					}
        	        if((mirror != null) &&  isHAFailoverCapable(mirror)) {
        	        	enableHyperswapCmd();
    	        		getStateMgr().updateStateMgrInformation(false, true);
        	        }
        		}

        	}
        }
        Log.exit(this, METHOD);
	}
}
