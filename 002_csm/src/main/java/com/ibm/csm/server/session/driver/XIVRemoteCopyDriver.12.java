package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * This class provides methods to manage the remote copy relationships
 * of IBM XIV storage hardware for a session.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements
		MMInterface {

	/** indicates if the session is part of multisite */
	private boolean partOfMultisite = false;

	/** indicates if a multisite standby mirror has been set up on this CG */
	private boolean isMirrorStandby = false;

	/**
     * Handler for the hyperswap disabled events
     * 
     * @param xivEvent the XIV consistency group event
     * @return StateChangeEvent null event
     */
	protected StateChangeEvent handleHyperswapDisabledEvent(XIVConsistencyGroupEvent xivEvent){
		String METHOD = "handleHyperswapEnabledEvent";
		Log.entry(this, "handleHyperswapEnabledEvent", xivEvent);
		
		// Outside hyperswap mode the event is ignored.
		if (isInHyperswapMode()){
			
			XIVMirror secondaryMirror=null;
			
			try{
				secondaryMirror= getSecondaryCGMirrorStatus();
				
				//if the mirror status can not be read, just return
			} catch (ControlException cex){
				Log.debug(this,"handleHyperswapEnabledEvent", "Either the primary or secondary mirror does not exist.");
				Log.exception(this, "handleHyperswapEnabledEvent", cex);
				// If the mirror status cannot be read, hyperswap mode is left unchanged.
				return null;
			}

			Log.debug(this,"handleHyperswapEnabledEvent", "Current sync state is: " + secondaryMirror.getFailoverStatus().toString());

			// Hyperswap is switched off only when the secondary mirror reports that it cannot fail
			// over.
			if (!isHAFailoverCapable(secondaryMirror)){
				//the mirror is not able to fail over, so hyperswap is turned off
				disableHyperswapMode();
				
			}
		}
		// This handler never produces a state change event.
		return null;
	}
	
	/**
	 * Remove pre-registered pairs that we do not want to keep in our new
	 * multisite configuration
	 * 
	 * @param flags command flags
	 * @param timestamp date in
	 * @return CmdResult the result of the command
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp)
			throws ControlException {
		String METHOD = "preterminate";
		Log.entry(this, METHOD);
		try {
			RMUtil.parseFormattedDate(timestamp);
			// Only multi-target rules carry multisite definitions to remove. Otherwise nothing is
			// done and an empty array, meaning success, is returned.
			if (getStateMgr().isMultiTargetRules()) {
				Collection<PairExtended> pairs = getPairsInDriver();
				XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
				XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
	
				// We want to get rid of the multisite relationships on the
				// pairs
				// that have not been copied into a CG yet
				// Look for them
				checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
				// Multisite is removed from the volumes outside the group first, then from both
				// consistency groups.
				Collection<PairExtended> pairsNotInCG = PairCollections
						.getPairsNotInCG(pairs);
				if (!pairsNotInCG.isEmpty()) {
					deleteMultisiteVolumes(pairsNotInCG);
				} else {
					Log.debug(this, METHOD, "All pairs are in the consistency group");
				}
				deleteMultisiteConsistencyGroups(xivConsistencyGroup,
						xivSecondaryCG);
			}
		} catch (ControlException ce) {
			Log.exception(this, "preterminate", ce);
			// A ControlException from any step becomes a single CmdResult carrying its message ID
			// and inserts. Results of the individual delete commands are not passed back.
			CmdResult[] cmdResults = {new CmdResult(ce.getMessageID(),ce.getInserts())};
			return cmdResults;
		}
		return new CmdResult[0];
	}

	/**
	 * Set up multisite relationships for multitarget for start flash scenarios 
	 * and return pairs in a consistency group on the primary and secondary arrays
	 * 
	 * @param pairs - pairs defined in the driver
	 * @param timestamp - date
	 * @param standbyGMSeq - optional standby sequence
	 * @param primaryCG
	 * @param secondaryCG
	 * @return the results of the commands
	 * @throws ControlException 
	 */
	protected CmdResult[] setupMultisite(Collection<PairExtended> pairs,
			String timestamp, String standbyGMSeq, XIVConsistencyGroup primaryCG,
			XIVConsistencyGroup secondaryCG) throws ControlException {

		String METHOD = "setupMultisite";
		Log.entry(this, METHOD);

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		// Without a standby sequence nothing is defined, and an empty result array is returned.
		if (standbyGMSeq != null) {

			// The consistency group is defined as multisite before its loose volumes. A failure
			// here returns before any volume is touched.
			CmdResult cmdResult = defineMultisiteCG();
			if (!cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to set up multisite");
				return new CmdResult[]{cmdResult};
			}
			//get the pairs that are not in a CG
			Collection<PairExtended> pairsNotInCG = PairCollections
					.getPairsNotInCG(pairs);
			//define multisite on the volumes not found in a CG
			CommandResult volResults = defineMultisiteVolumes(pairsNotInCG, cmdDate);
			if (!volResults.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to set up multisite");
				return volResults.getTheResults();
			}
			//pass along to the STD the instance of this CG config
			Collection<DriverLocal> allDriversInBCSequence = Repository.driver
					.findDriversBySequence(standbyGMSeq, sessionName);
			// The loop returns on its first driver, so only the first driver found for the standby
			// sequence creates the standby mirror. With no drivers, control falls through to the
			// empty array.
			for (Iterator iterator = allDriversInBCSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driverBC = (DriverLocal) iterator.next();
				XIVGMDriver gmDriver = (XIVGMDriver) driverBC.getCgInfo();

				//set up the multisite standby mirror
				return gmDriver.createMultiSiteStandbyMirror(primaryCG,
						secondaryCG, timestamp);
			}
		}
		return new CmdResult[0];
	}

	/**
     * Issue a base command to define a consistency group as multisite
     * 
     * @return CommandResult with the results of the command
     */
    protected CommandResult defineMultisiteCG() {
    	String METHOD = "defineMultisiteCG";
        Log.entry(this,"defineMultisiteCG");
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        CommandResult result = primaryClient.defineConsistencyGroupMultisite(primaryGroup.getCGroupName());
        
        // The return code is compared ignoring case here, while the per-volume check below uses an
        // exact match.
        if (!result.isSuccessful() && "MULTISITE_ALREADY_DEFINED".equalsIgnoreCase(result.getStringReturnCode())){
        	//if multisite is already defined this is not treated as an error,
        	//the result is turned into an information message
        	result.setMsgKey("IWNH1000I");
        }
        Log.exit(this,"defineMultisiteCG");
        return result;
    }

    /**
     * Instruct the base define multisite method to issue the define command
     * for defining the volumes of the pairs as multisite on the primary XIV
     * 
     * @param pairs the pairs to define
     * @param timestamp the command date
     * @return command results
     */
    protected CommandResult defineMultisiteVolumes(Collection<PairExtended> pairs, Date timestamp){
        String METHOD = "defineMultisite";
        Log.entry(this,"defineMultisite");
        
        // An empty collection returns a default CommandResult without contacting the hardware.
        if (pairs.isEmpty()) {
        	Log.exit(this, METHOD, "no pairs in CG");
        	return new CommandResult();
        }
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        // The direction flag selects which side of each pair is the source volume on the primary
        // system.
        boolean direction = getSequenceDirection();
        
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        
        //exec command
        CommandResult volResult = primaryClient.defineVolumesMultisite(sourceVolumes);

        boolean error = false;
        if (!volResult.isSuccessful()) {
        	//set error messages on any failed pairs
        	int i = 0;
        	for (PairExtended pEx : pairs) {

        		// The i-th per-volume result is read for the i-th pair, so getTheResults() must
        		// list volumes in the same order as the pairs are iterated here and in
        		// getVolumeNames.
        		CommandResult pairResult = volResult.getTheResults()[i];
        		if (!pairResult.isSuccessful()) {
        			if("MULTISITE_ALREADY_DEFINED".equals(pairResult.getStringReturnCode())){
        				pairResult.setMsgKey("IWNH1000I");
        			} else {
        				error = true;
        				Log.debug(this, "defineMultisite", "Pair w/ source " + (direction?pEx.getSourceNickname():pEx.getTargetNickname()) + " failed to register standby with: " + pairResult.getStringReturnCode());
        				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        			}
        		}

        		i++;
        	}
        	// When every failure was MULTISITE_ALREADY_DEFINED, the whole result gets the
        	// information key, so the caller does not report an error.
        	if (!error){
        		//all errors were those which are telling us that we tried to over configure, caller is not concerned
        		volResult.setMsgKey("IWNH1000I");
        	}
        }
        
        Log.exit(this,"defineMultisite");
        
        return volResult;
    }
    
    /**
     * Remove multisite definitions for consistency groups
     * 
     * @param primaryCG primary
     * @param secondaryCG secondary
     */
    protected void deleteMultisiteConsistencyGroups(
        XIVConsistencyGroup primaryCG, XIVConsistencyGroup secondaryCG) {        
        deleteMultisiteConsistencyGroup(primaryCG);
        deleteMultisiteConsistencyGroup(secondaryCG);
    }

    /**
     * Delete the multisite flag from the consistency group
     * 
     * @param xivConsistencyGroup CG
     * @return CommandResult the result of the command
     */
    protected CommandResult deleteMultisiteConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup) {
        String METHOD = "deleteMultisiteConsistencyGroup";
        Log.entry(this,"deleteMultisiteConsistencyGroup");
        
        // A null group yields an IWNR2112E result rather than an exception, so
        // deleteMultisiteConsistencyGroups can pass a missing primary or secondary group.
        if (xivConsistencyGroup == null){
            CommandResult result = new CommandResult("IWNR2112E", new String[] {});
            Log.exit(this,"deleteMultisiteConsistencyGroup", result);
            return result;
        }
     
        IXIVHardwareClient client = getHWClient(xivConsistencyGroup);
        CommandResult result = client.deleteCGMultisite(xivConsistencyGroup.getCGroupName());
        if (!result.isSuccessful()) {
            // CONS_GROUP_IS_NOT_MULTISITE means the flag is already off, so the failed result is
            // returned as it is, without a retry.
            if ("CONS_GROUP_IS_NOT_MULTISITE".equals(result.getStringReturnCode())) {
                Log.debug(this, "deleteMultisiteConsistencyGroup", "multisite has already been removed from this CG");
            } else {
                Log.debug(this, "deleteMultisiteConsistencyGroup", "delete multite failed with return code " + result.getStringReturnCode());
                // Any failure other than CONS_GROUP_IS_NOT_MULTISITE is retried once with the
                // extra true argument, and that second result is the one returned.
                result = client.deleteCGMultisite(xivConsistencyGroup.getCGroupName(), true);
            }
        }
        
        Log.exit(this, "deleteMultisiteConsistencyGroup");        
        return result;
    }

    /**
     * Remove multisite from volumes
     * 
     * @param pairs Collection<PairExtended>
     * @return CommandResult the result of the delete on the secondary
     */
    protected CommandResult deleteMultisiteVolumes(Collection<PairExtended> pairs) {
        String METHOD = "deleteMultisiteVolumes";
        Log.entry(this,"deleteMultisiteVolumes");
        
        if (pairs == null || pairs.isEmpty()) {
        	Log.exit(this, METHOD);
        	return new CommandResult();
        }
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
       
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        // Target names use the opposite direction flag, which gives the volumes on the secondary
        // system.
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs,!direction);
        
        // issue the delete command on the storage server
        CommandResult result = primaryClient.deleteVolumesMultisite(sourceVolumes);

        Collection<String> volsToRetry = new ArrayList<String> ();
        if (!result.isSuccessful()) {
            
        	// go down a level and retry the failed volumes
        	CommandResult[] volResults = result.getTheResults();
        	int i = 0;
        	// Results are matched to volumes by position. VOLUME_IS_NOT_MULTISITE means the flag
        	// is already gone and is not retried. Every other failure is retried with the extra
        	// true argument.
        	for (String vol : sourceVolumes){

            	// we ignore success
                
                if (!volResults[i].isSuccessful()) {
                
                	// and we ignore failures for the "already done" scenario
                	if (!"VOLUME_IS_NOT_MULTISITE".equals(volResults[i].getStringReturnCode()))
                		volsToRetry.add(vol);
                }
                ++i;
        	}
          
        	if(!volsToRetry.isEmpty())
        		primaryClient.deleteVolumesMultisite(volsToRetry, true);
        }

        // The secondary side is handled after the primary. The value this method returns is this
        // first secondary result, not the outcome of either retry.
        result = secondaryClient.deleteVolumesMultisite(targetVolumes);
        
        if (!result.isSuccessful()) {
        	CommandResult[] volResults = result.getTheResults();
        	int i = 0;

        	// volsToRetry still holds the primary volumes from the pass above and must be emptied
        	// before the secondary volumes are collected.
        	volsToRetry.clear();
            
        	for (String vol : targetVolumes){
                // we ignore success
                
                if (!volResults[i].isSuccessful()) {
                
                	// and we ignore failures for the "already done" scenario
                	if (!"VOLUME_IS_NOT_MULTISITE".equals(volResults[i].getStringReturnCode()))
                		volsToRetry.add(vol);
                }
                ++i;
        	}
            
        	if(!volsToRetry.isEmpty())
        		secondaryClient.deleteVolumesMultisite(volsToRetry,true);
        }
        
        Log.exit(this, "deleteMultisiteVolumes");        

        return result;
	}
	
	public boolean isMirrorCreated(boolean isPrimary){
		String METHOD = "isMirrorCreated";
		Log.entry(this, METHOD, isPrimary);
		XIVMirror cgMirror = null;
		try{
			if(isPrimary)
			{
				cgMirror = getPrimaryCGMirrorStatus();
			}
			else
			{
				cgMirror = getSecondaryCGMirrorStatus();
			}
			if(cgMirror != null)
			{
				Log.exit(this, METHOD, true);
				return true;
			}
			Log.exit(this, METHOD, false);
			return false;
		}catch(ControlException e)
		{
			Log.exception(this, METHOD, e);
			//if we can not figure the status out, trace the error to the log and 
			//return false
			Log.exit(this, METHOD, "Unable to handle cg mirror status");
			// A ControlException while reading status counts as no mirror, so callers treat an
			// unreadable mirror as absent.
			return false;
		}
		
	}
	
	/**
	 * queries the driver for a related sequence name given a string that is a mode.
	 * 
	 * @param relatedJob
	 * @return the related sequence name
	 */
	protected String getRelatedSequence(String relatedJob){
		
		//get related sequence for this mode for the driver to get the pairs for that sequence
	    CopyRules rules = getStateMgr().getCopyRules();
	    // Callers check the returned sequence name for null before using it.
	    Sequence seq = rules.getSequence(sequenceName);
	    
	    return seq.getRelatedSequence(relatedJob); 
	  
	}

    /**
     * 
     * @return true if the MM relationship exists, false otherwise
     */
    protected boolean mmRelationshipExists(){
        return mmRelationshipExists(false);
    }

    /**
     * 
     * @param useRulesToValidate check the copy rules instead of the mirror
     * @return true if the MM relationship exists, false otherwise
     */
    protected boolean mmRelationshipExists(boolean useRulesToValidate) {
		// With useRulesToValidate set, the copy rules decide and no hardware query is made. The
		// relationship counts as existing unless the mode uses one leg only.
		if (useRulesToValidate) {
			return !getStateMgr().isModeOneLegOnly();
		}
		String mmSequence = getRelatedSequence("MM_RELATIONSHIP");    
		if (mmSequence != null) {

			Collection<DriverLocal> allDriversInABSequence = Repository.driver
					.findDriversBySequence(mmSequence, sessionName);
			for (Iterator iterator = allDriversInABSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driverAB = (DriverLocal) iterator.next();
				XIVMMDriver mmdriver = (XIVMMDriver) driverAB.getCgInfo();
				
				// a straight forward check to see if this mirror and the MM relationship exist
				if (mmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
    }

	/**
	 * perform a check to see if the GM master relationship exists
	 * @return true if yes - false is otherwise
	 */
    protected boolean gmMasterRelationshipExists() {
    	return gmMasterRelationshipExists(false);
    }

	/**
	 * perform a check to see if the GM master relationship exists
	 * @param useRulesToValidate check the copy rules instead of the mirror
	 * @return true if yes - false is otherwise
	 */
	protected boolean gmMasterRelationshipExists(boolean useRulesToValidate) {
		String gmSequence = null;
		if (useRulesToValidate) {
			return !getStateMgr().isModeOneLegOnly();
		}
		// Forward direction uses GM_MASTER_RELATIONSHIP and reverse uses
		// GM_MASTER_REVERSE_RELATIONSHIP. gmStandbyRelationshipExists uses the opposite pairing.
		if (getSequenceDirection()) {
			gmSequence = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		} else {
			gmSequence = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		}

		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// do we have a mirror defined
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Check if the standby GM relationship exists. the standby relationship can 
	 * be either forward or reverse based on the direction.
	 * @return true if standby relationship exists. false otherwise. 
	 */
    protected boolean gmStandbyRelationshipExists() {
		String gmSequence = null;
		// Standby is the opposite of master, so forward direction looks up the reverse
		// relationship and reverse looks up the forward one.
		if (getSequenceDirection()) {
			gmSequence = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		} else {
			gmSequence = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		}

		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// do we have a mirror defined
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * perform a check to see if the GM IR relationship exists
	 * 
	 * @return true if yes - false is otherwise
	 */
	protected boolean gmMasterIRRelationshipExists() {
		String gmSequence = getRelatedSequence("GM_MASTER_IR_RELATIONSHIP");
		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// a straight forward check to see if this mirror and the GM relationship exist
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
     * get the pairs that exist in a related sequence
     * and if those pairs are in the Target Available state
     * 
     * @param relatedSeq the related sequence
     * @return true if any pair is TA, false otherwise
     */
	
    protected boolean areRelatedSeqPairsTA(String relatedSeq){
    	String METHOD = "areRelatedSeqPairsTA";
    	Log.entry(this, METHOD, relatedSeq);
    	if (relatedSeq != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver.findDriversBySequence(relatedSeq, sessionName);
			for (DriverLocal dl : allDriversInSequence) {
				XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver) dl.getCgInfo();
				
				//get those pairs
				Collection<PairExtended> pairsInDriver = driver.getPairsInDriver();
				
				//get only the pairs in TA state
				Collection<PairExtended> targetAvailablePairs = 
					PairCollections.getPairsByState("Target Available", pairsInDriver);
				
				// One Target Available pair in any driver of the sequence is enough to return
				// true.
				if(!targetAvailablePairs.isEmpty())
					return true;
			}
		}
    	return false;
    }
	
	private CmdResult deactivateGMMaster(Date timestamp) {
	    String METHOD = "deactivateGMMaster";
	    Log.entry(this, "deactivateGMMaster");
		String gmSeq = null;
		CmdResult[] cmdResults = new CmdResult[0];
		if (getSequenceDirection()) {
			gmSeq = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		} else {
			gmSeq = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		}
		if (gmSeq != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver.findDriversBySequence(gmSeq, sessionName);
			for (DriverLocal driver : allDriversInSequence) {
				XIVGMDriver gmdriver = (XIVGMDriver)driver.getCgInfo();
				// Each driver in the GM sequence is frozen with default flags. Errors are only
				// logged as a message and do not stop the loop.
				cmdResults = gmdriver.freeze(new CmdFlags(), RMUtil.getFormattedDate(timestamp));
				for (CmdResult result : cmdResults) {
					if (result.isError()) {
						RMCmdResult rmresults = new RMCmdResult();
						rmresults.setSession(sessionName);
						rmresults.setResults(cmdResults);
						Log.message(this, "deactivateGMMaster", rmresults);
					}
				}
			}
		} 

		// The result is empty whatever the freeze outcome.
		return new CmdResult();
	}

	/**
	 * Prepare a consistency group to be used for multisite Register the
	 * consistency group with the storage system
	 * 
	 * @param pairs
	 *            the volume pairs in the session
	 * @param cmdDate
	 *            of the start flash
	 * @return the results of the associated commands
	 */
	protected CommandResult registerMultisiteStandbyCG(
			Collection<PairExtended> pairs, Date cmdDate) {
		String METHOD = "registerMultisiteStandbyCG()";
		Log.entry(this, METHOD);
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
		String secondaryTarget = null;
		try {
			secondaryTarget = getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
		}
		// first we make sure the multisite roles of the consistency groups are set
		CommandResult changeRole = primaryClient
				.changeConsistencyGroupMultisiteRole(primaryGroup.getCGroupName(),
						XIVMirrorRole.sMaster);
		changeRole = secondaryClient.changeConsistencyGroupMultisiteRole(
				secondaryGroup.getCGroupName(), XIVMirrorRole.Slave);
		// next we register the standby relationship on the consistency group
		CommandResult result = primaryClient.registerStandbyConsistencyGroupMultisite(primaryGroup.getCGroupName());
		boolean direction = getSequenceDirection();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
		// A failure other than MULTISITE_STANDBY_RELATION_ALREADY_DEFINED puts the hardware error
		// on every pair in the group. Otherwise all pairs in the group are marked Suspended with
		// IWNR2511I.
		if (!result.isSuccessful()
				&& !"MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(result
						.getStringReturnCode())) {
			PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result
					.getStringReturnCode(), cmdDate);
		} else {
			// all pairs in the CG are marked as multisite standby relationships
			for (PairExtended pEx : pairsInCG) {
				
				pEx.setNewState("Suspended");				
				pEx.setNewMsgID("IWNR2511I", cmdDate);				
			}
		}
		// "Already defined" counts as success. Its result gets the information key, and no error
		// was written to the pairs above.
		if (!result.isSuccessful()
				&& "MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(result
						.getStringReturnCode())) {
			result.setMsgKey("IWNH1000I");
			// we dont write any errors to the db if this condition occurs ( it is not an error )
			Log.trace(this, "registerMultisiteStandbyCG()" , "multisite standby relations already defined");
		}

		return result;
	}
	
	
	protected CommandResult registerMultisiteStandbyVolumes(Collection<PairExtended> pairs, Date timestamp) {
		
		String METHOD = "registerMultisiteStandbyVolumes()";
		Log.entry(this, METHOD);
		
		// An empty collection returns a default result with no hardware call.
		if (pairs.isEmpty()) {
			Log.exit(this, METHOD, "all pairs are in CG");
			return new CommandResult();
		}
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
        
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs,!direction);
        
        // first we make sure the multisite roles of the volumes are set
        CommandResult changeRole = primaryClient.changeVolumeMultisiteRoles(sourceVolumes, XIVMirrorRole.sMaster);
        // Roles are set on both sides before registering. Source volumes become sMaster on the
        // primary, and target volumes become Slave on the secondary.
        changeRole = secondaryClient.changeVolumeMultisiteRoles(targetVolumes, XIVMirrorRole.Slave);
        
        // next we register the standby relationship on the volumes
        CommandResult result = primaryClient.registerStandyVolumesMultisite(sourceVolumes);

        boolean error = false;
        	
        	//set error messages on any failed pairs
        	int i = 0;
        	for (PairExtended pEx : pairs) {

        		// Results are matched to pairs by position, so the register command must return
        		// one result per source volume, in the order of getVolumeNames.
        		CommandResult pairResult = result.getTheResults()[i];
        		if (!pairResult.isSuccessful() && !"MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(pairResult.getStringReturnCode())) {

        			error = true;
    				Log.debug(this, "registerMultisiteStandbyVolumes()", "Pair w/ source " + (direction?pEx.getSourceNickname():pEx.getTargetNickname()) + " failed to register standby with: " + pairResult.getStringReturnCode());
    				
    				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        		}
        		else{
        			
        			//set our state for the pair to suspend in the session
     				pEx.setNewState("Suspended");				
    				
     				// Every pair without a real failure, including those already registered, is
     				// marked Suspended with IWNR2511I.
     				pEx.setNewMsgID("IWNR2511I", timestamp);								

        		}

        		i++;
        	}
        	// This check also runs when the register command succeeded, so a clean run ends with
        	// the information key IWNH1000I as well.
        	if (!error){
        		//all errors were those which are telling us that we tried to over configure, caller is not concerned
        		result.setMsgKey("IWNH1000I");
        	}
        
        Log.exit(this, METHOD);
        return result;
	}

	/**
	 * check if the copy rules are multitarget rules
	 * 
	 * @return true if mode set to MT-mode. False otherwise
	 */
	public boolean isMTRules(){
		// The answer is read from the state manager each time and is not cached in this driver.
		return this.getStateMgr().isMultiTargetRules();
	}
	/**
	 * @return the partOfMultisite
	 */
	public boolean isPartOfMultisite() {
		return partOfMultisite;
	}

	/**
	 * @param partOfMultisite the partOfMultisite to set
	 */
	public void setPartOfMultisite(boolean partOfMultisite) {
		this.partOfMultisite = partOfMultisite;
	}

	/**
	 * @return the isMirrorStandby
	 */
	public boolean isMirrorStandby() {
		return isMirrorStandby;
	}

	/**
	 * @param standby the isMirrorStandby to set
	 */
	public void setIsMirrorStandby(boolean standby) {
		isMirrorStandby = standby;
	}

}
