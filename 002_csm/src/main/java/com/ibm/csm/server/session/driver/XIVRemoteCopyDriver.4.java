package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** 
 * Abstract base driver for XIV remote copy.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface 
{
	/**
	 * Adds the volumes of the supplied pairs to the consistency group.
	 * 
	 * @param pairs
	 * @param xivConsistencyGroup 
	 * @param timestamp
	 * @param recurse Whether or not to recurse on failure; TRUE: allow it, FALSE: prevent it.
	 */
	protected CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean recurse)
	{
	    final String METHOD = "addVolumeMirrorsToCG";
	    Log.entry(this, METHOD, pairs.size());
	    IXIVHardwareClient primaryClient = getPrimaryHWClient();
	    boolean direction = getSequenceDirection();
		// direction selects whether the source or the target volume is the one at the primary.
		Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		CommandResult result = primaryClient.addVolumes(xivConsistencyGroup, sourceVolumes);
		
		// Set local lastResult on the pairs based on the return from the command execution at the primary.	
		ArrayList<PairExtended> pairsToChangeDesignation = new ArrayList<>();	
		ArrayList<PairExtended> pairsAlreadyInCG = new ArrayList<>();
		ArrayList<PairExtended> consGroupSlave = new ArrayList<>();
		int i=0;
		for(PairExtended pEx : pairs)
		{
			// Per-volume results are read by position, so the hardware must answer in the same
			// order as the names built from pairs. Each loop walks its collection in that same
			// iteration order.
			CommandResult pairResult = result.getTheResults()[i];
			if(!pairResult.isSuccessful())
			{
				if(ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
				{
					// ignore it
				}
				else if("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
				{
					// This is not a failure; the designation is changed and the pair added again.
					Log.debug(this, METHOD, "Going to attempt to change the designation on pair " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));
					pairsToChangeDesignation.add(pEx);
				}
				else if("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
				{
				    // save this off so we can verify at the end of processing
				    pairsAlreadyInCG.add(pEx);
				}
				else
				{
				    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
	                // The error is written first and kept only if the secondary attempt also
	                // fails. A success there overwrites lastResult with IWNR2075I.
	                if("CONS_GROUP_IS_SLAVE".equals(pairResult.getStringReturnCode()))
	                {
	                    consGroupSlave.add(pEx);
	                }
				}
			}
			else
			{		
				// Success marks the pair in the group, Prepared and consistent. The same marking
				// is used wherever a pair is confirmed in the group.
				pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp)); 	
				pEx.setNewIsInHWConsistencyGroup(true);
				pEx.setNewState("Prepared");
				pEx.setNewIsConsistent(true);
			}
			++i;
		}
		
		// Only CONS_GROUP_IS_SLAVE failures are retried at the secondary; every other error stays
		// as recorded.
		if(!consGroupSlave.isEmpty())
        {
		    Log.debug(this, METHOD, "CONS_GROUP_IS_SLAVE errors - trying @ secondary");
		    Collection<String> targetVolumes = PairCollections.getVolumeNames(consGroupSlave, !direction);
		    // The secondary add uses the secondary group and the target-side names (!direction),
		    // not the group passed in.
		    CommandResult secondaryResult = getSecondaryHWClient().addVolumes(getSecondaryConsistencyGroup(), targetVolumes);
		    
		    i=0;
	        for(PairExtended pEx : consGroupSlave)
	        {
	            CommandResult pairResult = secondaryResult.getTheResults()[i];
	            if(!pairResult.isSuccessful())
	            {
	                if(ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
                    {
                        // ignore it
                    }
	                else if("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
	                {
	                    // This is not a failure; the designation is changed and the pair added again.
	                    Log.debug(this, METHOD, "Going to attempt to change the designation on pair " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));
	                    pairsToChangeDesignation.add(pEx);
	                }
	                else if("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
	                {
	                    // save this off so we can verify at the end of processing
	                    pairsAlreadyInCG.add(pEx);
	                }
	                else
	                {
	                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
	                }
	            }
	            else
	            {       
	                pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));  
	                pEx.setNewIsInHWConsistencyGroup(true);
	                pEx.setNewState("Prepared");
                    pEx.setNewIsConsistent(true);
	            }
	            ++i;
	        }
		}
		
		// If any pair needs to have its designation changed, supply the pairs to a recursive call.
		if(!pairsToChangeDesignation.isEmpty() && recurse)
		{
		    String target = null;
            try
            {
                // If the lookup fails, target stays null and the change is sent with no target,
                // the same as the retry below.
                target = getSecondaryBoxName();
            }
            catch (ControlException e)
            {
                Log.exception(this, METHOD, e);
            }
            Collection<String> volumes = PairCollections.getVolumeNames(pairsToChangeDesignation, direction); 	
            CommandResult changeResults;
            if(isInHyperswapMode())
            {
                changeResults = getPrimaryHWClient().changeVolumeHyperswapDesignation(volumes);
            }
            else
            {
                changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes, target);
                // Only the first per-volume code is checked. On VOLUME_TARGET_MISMATCH the whole
                // batch is sent again with no target.
                if(!changeResults.isSuccessful() && "VOLUME_TARGET_MISMATCH".equals(changeResults.getTheResults()[0].getStringReturnCode()))
                {
                    // retry without a target
                    changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes, null);
                }
            }
		    Log.debug(this, METHOD, "Change designation results: " + changeResults);
		    
		    Collection<PairExtended> pairsToReadd = new ArrayList<>();
		    Collection<PairExtended> pairsToChangeAtSecondary = new ArrayList<>();
		    int k=0;
		    for(PairExtended pEx : pairsToChangeDesignation)
		    {
		        CommandResult pairResult = changeResults.getTheResults()[k];
		        if(pairResult.isSuccessful())
		        {
		            pairsToReadd.add(pEx);
		        }
		        else
		        {
		            // The error is recorded now and replaced only if the change at the secondary
		            // succeeds and the re-add then marks the pair.
		            if("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
                    {
		                Log.debug(this, METHOD, "Local peer is not master for " + pEx.getSourceNickname() + ", trying secondary");
		                PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
		                pairsToChangeAtSecondary.add(pEx);
                    }
                    else
                    {
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
		        }
		        ++k;
		    }
		    if(!pairsToChangeAtSecondary.isEmpty())
		    {
		        target = null;
	            try
	            {
	                // From the secondary side, the primary box is the peer to name as target.
	                target = getPrimaryBoxName();
	            }
	            catch (ControlException e)
	            {
	                Log.exception(this, METHOD, e);
	            }
	            // The secondary side is addressed by the other volume of each pair (!direction).
	            Collection<String> secondaryVolumes = PairCollections.getVolumeNames(pairsToChangeAtSecondary, !direction); 	
	            CommandResult changeAtSecondaryResults;
	            if(isInHyperswapMode())
                {
	                changeAtSecondaryResults = getSecondaryHWClient().changeVolumeHyperswapDesignation(secondaryVolumes);
                }
                else
                {
                    changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(secondaryVolumes, target);
                    if(!changeAtSecondaryResults.isSuccessful() && "VOLUME_TARGET_MISMATCH".equals(changeAtSecondaryResults.getTheResults()[0].getStringReturnCode()))
                    {
                        // retry without a target
                        changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(secondaryVolumes, null);
                    }
                }
	            k=0;
	            for(PairExtended pEx : pairsToChangeAtSecondary)
                {
                    CommandResult pairResult = changeAtSecondaryResults.getTheResults()[k];
                    if(pairResult.isSuccessful())
                    {
                        pairsToReadd.add(pEx);
                    }
                    else
                    {   
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
                    ++k;
                }
		    }
		    
		    // send in pairs that could be successful based on new designation
            CmdResult r = addVolumeMirrorsToCG(pairsToReadd, xivConsistencyGroup, timestamp, false);
            Log.debug(this, METHOD, String.valueOf(r));
            // Returning here means the already-in-group check and the other-driver check below run
            // only inside the re-add call, and only for the re-added pairs.
            return r;
		}
		
		if(!pairsAlreadyInCG.isEmpty())
		{
		    Log.debug(this, METHOD, "Pairs are already reporting as in the consistency group.");

		    // Check that the volumes are actually in the specified CG.
		    XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
		    if(volumeQuery.isSuccessful())
            {
		        for(PairExtended pEx : pairsAlreadyInCG)
	            {
	                String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
	                if(volumeQuery.getVolumeByElementID(primaryVolumeID) != null)
	                {
	                    pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));   
	                    pEx.setNewIsInHWConsistencyGroup(true);
	                    pEx.setNewState("Prepared");
	                    pEx.setNewIsConsistent(true);
	                }
	                else
	                {
	                    // mark the pairs as not in it
	                    PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
	                }
	            }
            }
		    else
		    {
		        // The message says "already in the cg", but each pair gets the
		        // VOLUME_BELONGS_TO_CG error, not the Prepared marking.
		        Log.warning(this, METHOD, "Volume query failed, going to mark all of the pairs as already in the cg.");
		        for(PairExtended pEx : pairsAlreadyInCG)
                {
                    PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
                }
		    }
		}
		
		if(isMTRules())
        {
		    // Need to check the other driver to set the isInHWCG on pairs that may have been added to it.
	        Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
	        for(DriverLocal dl : allDrivers)
	        {
	            // The cast assumes every driver of the session holds an XIVRemoteCopyDriver as its
	            // cg info. This driver is skipped by name, so its own pairs are not re-queried.
	            XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
	            if(!driverName.equals(driver.getDriverName()))
	            {
	                driver.checkIfPairsAreInCG(timestamp);
	            }
	        }
        }
		
		Log.exit(this, METHOD, result);
		// Returned is the primary add result only. The outcome for pairs retried at the secondary
		// is held on each pair's lastResult.
		return result;
	}
	
	/**
     * Checks the CG on the current driver w/ the current pair info. If an affected pair is in the CG, mark it in the CG.
     * 
     * @param timestamp The operation timestamp to place on results.
     */
	protected void checkIfPairsAreInCG(Date timestamp)
    {
	    Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(getPairsInDriver());
        checkIfPairsAreInCG(pairsNotInCG, timestamp);
    }
	
	/**
	 * Checks the CG on this driver for the supplied pairs. If they are in the CG, mark them as such. 
	 * 
	 * @param pairs The pairs to check against the CG. 
	 * @param timestamp The operation timestamp to place on results.
	 */
	protected void checkIfPairsAreInCG(Collection<PairExtended> pairs, Date timestamp)
    {
        // Logged under this name, not checkIfPairsAreInCG.
        final String METHOD = "verifyPairsAreInCG";
        Log.entry(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName);
        boolean direction = getSequenceDirection();

        XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
        // With no primary group nothing is checked and nothing is written to the database.
        if(xivConsistencyGroup != null)
        {
            XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
            // The relationship query runs even when the volume query fails. Its result only
            // decides whether a newly found pair may be promoted to Prepared.
            Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pairs, getSequenceDirection());
            if(volumeQuery.isSuccessful())
            {
                for(PairExtended pEx : pairs)
                {
                    String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
                    if(volumeQuery.getVolumeByElementID(primaryVolumeID) != null)  
                    {
                        if(!pEx.getIsInHWConsistencyGroup())
                        {
                            pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));   
                            pEx.setNewIsInHWConsistencyGroup(true);
                            XIVContinuousRelationship r = hwQueryMap.get(pEx);
                            // A pair is promoted only when the hardware relationship itself
                            // reports Prepared. A pair with no relationship result just gets the
                            // in-group flag.
                            if(!"Prepared".equals(pEx.getState()) && r != null && "Prepared".equals(r.getPairState()))
                            {
                                Log.trace(this, METHOD, "pair " + pEx.getSourceNickname() + ":" + pEx.getTargetNickname() + " was not prepared yet but is now and has been added to the cg so mark it prepared");
                                pEx.setNewState("Prepared");
                                pEx.setNewIsConsistent(true); // assume isConsistent
                            }
                        }
                    }
                }
                // Pairs are saved only after a successful query. Pairs that were not found keep
                // their old flags.
                updatePairsInDB(pairs);
            }
        }
        Log.exit(this, METHOD);
    }
	
	/**
	 * Checks the CG on the current driver w/ the current pair info. If an affected pair is NOT in the CG, mark it as NOT in the CG.
	 * 
	 * @param timestamp The operation timestamp to place on results.
	 */
	protected void checkIfPairsAreNotInCG(Date timestamp)
	{
	    boolean direction = getSequenceDirection();
	    // Only pairs currently flagged as in the group are checked, so this can clear the flag but
	    // never set it.
	    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
	    
	    XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
	    if(xivConsistencyGroup != null)
	    {
	        XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
	        if(volumeQuery.isSuccessful())
	        {
	            for(PairExtended pEx : pairsInCG)
	            {
	                String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
	                if(volumeQuery.getVolumeByElementID(primaryVolumeID) == null)  
	                {
	                    pEx.setNewIsInHWConsistencyGroup(false);
	                }
	                else
	                {
	                    // If state is defined, always mark as not in cg still
	                    if("Defined".equals(pEx.getState()))
	                    {
	                        pEx.setNewIsInHWConsistencyGroup(false);
	                    }
	                }
	            }
	        }
	    }
	    else
	    {
	        // With no primary group, every flagged pair is cleared without asking the hardware.
	        for(PairExtended pEx : pairsInCG)
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
	    }
	    
	    // Saved even when the volume query failed. The flags are then unchanged.
	    updatePairsInDB(pairsInCG);
	}
	
	/**
     * Whether to ignore the supplied error on addToCG; the subclass implementation decides.
     * 
     * @param pairResult The result of the operation.
     * @param pair The pair the operation was performed on.
     * @return TRUE: ignore the error, FALSE: do not ignore the error.
     */
    protected abstract boolean ignoreErrorOnAddToConsistencyGroup(CommandResult pairResult, PairExtended pair);
	
	/**
	 * Removes the supplied volumes from this driver's consistency group.
	 * Updates the isInHWCG and lastResult on the input pairs.
	 * 
	 * @param pairs The pairs to remove.
	 * @param xivConsistencyGroup The consistency group.
	 * @param timestamp The operation timestamp to apply to results.
	 * @return The result of the removal.
	 */
	protected CommandResult removeVolumesFromCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromCG";
        Log.entry(this, METHOD, pairs.size());
	    IXIVHardwareClient primaryClient = getPrimaryHWClient();
	    boolean direction = getSequenceDirection();
	    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
	    CommandResult result = primaryClient.removeVolumes(xivConsistencyGroup, sourceVolumes);
	    // VOLUME_NOT_IN_CONS_GROUP counts as removed. Only other errors clear allSuccessful.
	    boolean allSuccessful = true;
	    int i=0;
        for(PairExtended pEx : pairs)
        {
            CommandResult pairResult = result.getTheResults()[i];
            if(!pairResult.isSuccessful())
            {
                if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode()))
                {
                    pEx.setNewIsInHWConsistencyGroup(false);
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
                }
                else
                {
                    allSuccessful = false;
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: " + pairResult.getStringReturnCode());
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            }
            else
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
            ++i;
        }
        if(allSuccessful)
        {
            // The message key is replaced only when every pair was removed or already absent.
            // Otherwise the hardware result keeps its own key.
            result.setMsgKey("IWNH1000I");
        }
        
        // need to check the other driver to set the isInHWCG on pairs that may have been removed from it
        if(isMTRules())
        {
            Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
            for(DriverLocal dl : allDrivers)
            {
                XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
                if(!driverName.equals(driver.getDriverName()))
                {
                    // Pairs may share volumes with other drivers' groups, so those drivers
                    // re-check which of their flagged pairs left.
                    driver.checkIfPairsAreNotInCG(timestamp);
                }
            }
        }
        
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
	 * Removes the supplied volumes from this driver's consistency group at the target.
	 * 
	 * @param pairs The pairs to remove.
	 * @param xivConsistencyGroup The consistency group.
	 * @param timestamp The operation timestamp to apply to results.
	 * @return The result of the removal.
	 */
	protected CommandResult removeVolumesFromSecondaryCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromSecondaryCG";
        Log.entry(this, METHOD, pairs.size());
        IXIVHardwareClient secondary = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs, !direction);
        CommandResult result = secondary.removeVolumes(xivConsistencyGroup, targetVolumes);
        // A failed command may carry no per-volume results. Return before indexing them.
        if(!result.isSuccessful() && result.getTheResults() == null)
        {
            Log.exit(this, METHOD, "no valid pair results: " + result);
            return result;
        }
        boolean allSuccessful = true;
        int i=0;
        for(PairExtended pEx : pairs)
        {
            CommandResult pairResult = result.getTheResults()[i];
            if(!pairResult.isSuccessful())
            {
                if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode()))
                {
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
                    pEx.setNewIsInHWConsistencyGroup(false);
                }
                else
                {
                    allSuccessful = false;
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: " + pairResult.getStringReturnCode());
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            }
            else
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
            ++i;
        }
        
        if(allSuccessful)
        {
            result.setMsgKey("IWNH1000I"); 
        }
        
        // need to check the other driver to set the isInHWCG on pairs that may have been removed from it
        if(isMTRules())
        {
            Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
            for(DriverLocal dl : allDrivers)
            {
                XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
                if(!driverName.equals(driver.getDriverName()))
                {
                    driver.checkIfPairsAreNotInCG(timestamp);
                }
            }
        }
        
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
     * Removes the supplied volumes from the supplied consistency group on the supplied client.
     * 
     * @param client The hardware client to point to.
     * @param xivConsistencyGroup The consistency group.
     * @param volumes The volumes to remove.
     * @param timestamp The operation timestamp to apply to results.
     * @return The result of the removal.
     */
	protected CommandResult removeVolumesFromCG(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup, Collection<String> volumes, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromCG";
        Log.entry(this, METHOD, volumes.size());
        // This variant changes no pair flags or results and does not touch other drivers.
        CommandResult result = client.removeVolumes(xivConsistencyGroup, volumes);
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
     * Deletes the consistency group mirror at the primary and at the secondary for the supplied pairs.
     * 
     * @param pairs The pairs to attempt to delete for.
     * @param timestamp The timestamp of when the operation was called.
     * @return The result of the consistency group mirror deletion.
     */
    protected CmdResult deleteConsistencyGroupMirrors(Collection<PairExtended> pairs, Date timestamp)
    {
        final String METHOD = "deleteConsistencyGroupMirrors";
        Log.entry(this, METHOD);
        CommandResult result;
        CommandResult secondaryResult;

        Log.debug(this, METHOD, "Deleting the consistency group mirror at the primary.");
        // The primary is deleted first. The secondary is tried only if that succeeds.
        result = hwDeleteConsistencyGroupMirror(pairs, true, timestamp);
        if (!result.isSuccessful())
        {
            Log.exit(this, METHOD, "Warning, the deletion of the consistency group mirror failed with: "+result);
            return result;
        }

        Log.debug(this, METHOD, "Deleting the consistency group mirror at the secondary");
        secondaryResult = hwDeleteConsistencyGroupMirror(pairs, false, timestamp);
        if (!secondaryResult.isSuccessful())
        {
            Log.exit(this, METHOD, "Warning, the deletion of the secondary consistency group mirror failed with: "+secondaryResult);
            // The primary mirror is already deleted here, yet pair state is left unchanged.
            return secondaryResult;
        }

        // If consistency group mirror deletion was successful, update the state.
        for(PairExtended pEx : pairs)
        {
            // State is reset only after both sides succeed. The pending state becomes an empty
            // string, not null.
            pEx.setNewState("Defined");
            pEx.setNewPendingState("");
            pEx.setNewIsShadowing(false);
            pEx.setNewIsConsistent(false);
        }

        Log.exit(this, METHOD, result);
        // The primary result is returned even though the secondary deletion also ran.
        return result;
    }
}
