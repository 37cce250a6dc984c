package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.server.session.driver.internal.xiv.GlobalMirrorAssimilationLogic;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupScope;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.mirroring.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Driver for XIV global mirror
 */
public class XIVGMDriver extends XIVRemoteCopyDriver implements MMInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * The RPO in seconds that getRPO falls back to when no RPO option is stored.
	 */
	private static final int RPO_DEFAULT = 30; 
	/**
	 * The schedule getSchedule falls back to when no schedule option is stored.
	 */
	private static final ScheduleOption.Schedule DEFAULT_SCHEDULE = ScheduleOption.Schedule.getDefaultSchedule();
	/**
	 * Constructor - supplies driver name, session name, and sequence name
	 *
	 * @param driverName the name of the driver
	 * @param sessionName the name of the session the driver belongs to
	 * @param sequenceName the name of the sequence the driver belongs to
	 */
	public XIVGMDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	/**
	 * This method returns whether the mirror element is in the correct state. 
	 * For GM, a mirror would be "prepared" if it is in RPO OK or RPO lagging state, connected and active.
	 * @param mirror
	 * @return true when the mirror is in the correct state
	 */
	@Override
	protected boolean isMirrorPrepared(XIVMirror mirror){
		// RPO_Lagging still counts as prepared, but only while the mirror is both connected and
		// active.
		return (mirror.getSyncState() == XIVSyncState.RPO_OK ||
				mirror.getSyncState() == XIVSyncState.RPO_Lagging) &&
				mirror.isConnected() && mirror.isActive();
	}
	
	@Override
	protected boolean isPairReadyToAddToCG(PairExtended pair,
			XIVContinuousRelationship relationship) {
		// A pair is added only if it is not yet in the hardware CG, its current or new state is
		// Preparing, and the relationship's source state equals 6.
		return !pair.getIsInHWConsistencyGroup() &&
	     	    ("Preparing".equals(pair.getState()) ||
	     	     "Preparing".equals(pair.getNewState())) &&
			 relationship.getSourceState() == 6;    		
	}
	
	@Override 
	protected boolean ignoreErrorOnAddToConsistencyGroup(CommandResult pairResult,
			PairExtended pEx) {
		// The first three return codes are always tolerated. The two role-mismatch codes are
		// tolerated only when the pair runs opposite to the sequence direction.
		return ("MIRROR_HAS_SYNC_JOB".equals(pairResult.getStringReturnCode())) ||
				("MIRROR_LAST_SYNC_TIMES_DIFFER".equals(pairResult.getStringReturnCode())) ||
				("MULTISITE_IS_NOT_OPERATIONAL".equals(pairResult.getStringReturnCode())) || 
				(("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()) ||
				  "CONS_GROUP_MIRROR_ROLE_MISMATCH".equals(pairResult.getStringReturnCode())) &&
				 pEx.getDirection() != getSequenceDirection());	
	}
	
	@Override
	public <T extends PairLocal> Map<T,CmdResult[]> createPairs(Collection<T> pairs, 
			CmdFlags flags, String timestamp, CommandStatusListener statusListener) throws ControlException {
		final String METHOD = "createPairs";
		Log.entry(this, "createPairs", pairs.size(), flags);
		
		Date date = RMUtil.parseFormattedDate(timestamp); 
		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
		String gmStandbyRelatedSeq = null;
		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<PairExtended,T> pairMapping = new HashMap<PairExtended,T>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}
		boolean sequenceDirection = getSequenceDirection();
		//no hw commands to be issued by standby sequence
		if (getStateMgr().isSequenceParticipating(sequenceName)) {
			// Multisite needs MT rules plus an MM relationship. Only then is the standby GM
			// sequence looked up, so it stays null otherwise.
			if (isMTRules() && mmRelationshipExists()) {
				setPartOfMultisite(true);
				gmStandbyRelatedSeq = getRelatedSequence("GM_MASTER_IR_RELATIONSHIP");
			} else {
				setPartOfMultisite(false);
			}
			
			boolean arePairsShadowing = hasPairsShadowing();
			Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
			// Pairs that are already past Defined, or that belong to a sequence with no shadowing
			// pairs, only get IWNR2001I and are not established.
			for (PairExtended pEx: pExs) {
				if (!"Defined".equals(pEx.getState())) {
					Log.trace(this, "createPairs", "Pair is not defined...already assimilated");
					pEx.setNewMsgID("IWNR2001I", date);
				} else if (!arePairsShadowing) {
					Log.trace(this, "createPairs", "No pairs shadowing in sequence.");
					pEx.setNewMsgID("IWNR2001I", date);
				} else {
					Log.trace(this, "createPairs", "There are pairs shadowing.");
					pairsToEstablish.add(pEx);
				}	
			}
			if (!pairsToEstablish.isEmpty()) {
				Log.trace(this, "createPairs", "Establishing " + pairsToEstablish.size() + " pairs.");	
				if (isPartOfMultisite() && gmStandbyRelatedSeq != null) {
					createDefinedPairs(pairsToEstablish, date); 
					CommandResult volResults = defineMultisiteVolumes(pairsToEstablish, date);
					// Standby volumes in the other GM sequence are defined only when defining the
					// multisite volumes succeeded. Either way the pairs are started below.
					if (volResults.isSuccessful()) {
						// Define volumes in secondary GM consistency group & relationships as well
						Collection<DriverLocal> allDriversInBCSequence = Repository.driver.findDriversBySequence(gmStandbyRelatedSeq, sessionName);
						for (DriverLocal driverBC : allDriversInBCSequence) {
							// Every driver in the standby sequence is cast to XIVGMDriver, so a
							// different driver type there throws ClassCastException.
							XIVGMDriver gmDriver = (XIVGMDriver) driverBC.getCgInfo();
							gmDriver.createMultiSiteStandbyVolumes(pairsToEstablish, timestamp);
						}
					}
				} 
				//start the defined pairs
				startDefinedPairs(pairsToEstablish, date);
			} else {
				Log.trace(this, "createPairs", "No pairs to establish");
			}
			updatePairsInDB(pExs);
		} else {
			Log.trace(this, "createPairs", "This is the standby sequence. Do nothing.");
		}
		// Results are keyed by the caller's original pair objects through pairMapping.
		// additionalMsgs is never filled, so no extra messages are attached.
		Map<T,CmdResult[]> results = new HashMap<T,CmdResult[]>(pairs.size()); 
		for (Map.Entry<PairExtended, T> entry : pairMapping.entrySet()) {
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();
			CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, additionalMsgs, date, sequenceDirection);
			results.put(t, pairResults);
		}
		if (statusListener != null) {
			// A single event reports all pairs done, with the done count equal to the total.
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));
		}
		Log.exit(this, "createPairs");
		return results;
	}
	
	/*
	 * Add schedule removal if needed
	 * @see com.ibm.csm.server.session.driver.XIVRemoteCopyDriver#deletePair(com.ibm.csm.server.db.objects.PairLocal, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		// The schedule names are captured before the pair is deleted, and those names are what
		// deleteSchedules receives.
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName();
		List<CmdResult> results = new ArrayList<CmdResult>();
		CmdResult[] r = super.deletePair(pair, flags, timestamp);
		results.addAll(Arrays.asList(r));
		// Schedules are removed only for the last pair, when that pair was past Defined and this
		// is not a soft delete.
		if (isLastPair() && 
				!pair.getState().equals("Defined") &&
				!(flags.getSoftDelete())) {
    		// clean up scheduler if needed
    		results.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
    	}
		return results.toArray(new CmdResult[results.size()]);
	}

	/*
	 * Add schedule removal if needed.  Delete pairs in a batch
	 * @see com.ibm.csm.server.session.driver.XIVRemoteCopyDriver#deletePairs(java.util.ArrayList, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePairs(final ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
			throws ControlException {
		String primaryScheduleName = getPrimaryScheduleName();
    	String secondaryScheduleName = getSecondaryScheduleName();
    	List<CmdResult> results = new ArrayList<CmdResult>();
		CmdResult[] r = super.deletePairs(pairs, flags, timestamp);
		results.addAll(Arrays.asList(r));
    	int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
    	// This is the last batch when the driver's stored pair count, read after the superclass
    	// delete, equals the batch size.
    	boolean isLastPair = numPairsInDriver == pairs.size();
    	boolean pairsAreNotGMDefined = false;
    	// One pair past Defined is enough for the schedules to be cleaned up.
    	for (PairLocal p : pairs) {
    		if (!p.getState().equals("Defined")) {
    			pairsAreNotGMDefined = true;
    			break;
    		}
    	}
    	if (isLastPair &&
    			pairsAreNotGMDefined &&
    			!(flags.getSoftDelete())) {
    		// clean up scheduler if needed
    		results.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
    	}
    	return results.toArray(new CmdResult[results.size()]);
	}

    /**
     * Terminates the consistency group mirror pair on both the primary and secondary hw systems the driver is connected to.
     * 
     * @param  flags 
     * 		   a set of flags that are included with the command.
     * 
     * @param  timestamp 
     * 		   the time of the command creation formatted as a string for consistency across systems
     * 
     * @return an array of results based on the method for deleting the consistency group mirror pair
     * 			and hw objects
     */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException { 
		final String METHOD = "terminate";
		Log.entry(this, METHOD, "sequence = " + sequenceName);
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		ResultPackage resultPack = new ResultPackage(cmdDate);
		
    	XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
    	XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
    	// With neither CG stored there is nothing to terminate. An empty array is returned and the
    	// schedules are left untouched.
    	if (xivConsistencyGroup == null && xivSecondaryCG == null) {
    		Log.trace(this, METHOD, "no pairs to terminate");
    		return new CmdResult[0];
    	}
    	boolean thisMirrorExisted = isMirrorCreated(getSequenceDirection());
    	
    	CmdResult[] results = new CmdResult[0];
    	// super.terminate runs only when the mirror exists in this sequence's direction. Any
    	// failed result from it is returned at once, before any hardware cleanup.
    	if (thisMirrorExisted) {
    		results = super.terminate(flags, timestamp);
    		for (CmdResult result : results) {
    			if (!result.isSuccessful()) {
    				return results;
    			}
    		}
    	}
    	
    	/* Clean up driver information on the HW side */
    	IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
        checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
        Collection<PairExtended> pairs = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
        // Order matters here. Mirror snapshots on every primary volume go first, then those on
        // every secondary volume, then the snapshot groups. The groups can only be removed once no
        // dependent volumes remain, and the first failure stops the whole terminate.
        if (thisMirrorExisted) {
        	// Delete snapshots on Primary Volumes
            for (PairExtended pe : pairs) {
            	XIVQuerySnapshotResult xivQuerySnapshotResult = primaryClient.querySnapshots(getSourceVolumeName(pe));
            	Collection<String> volumes = new ArrayList<String>();
            	Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
            	for(XIVVolume xivVolume : snapshots) {
            		if(isMirroringSnapshot(xivVolume)) {
            			volumes.add(xivVolume.getName()); 
            		}	
            	}
            	CommandResult cmdResult = primaryClient.deleteSnapshot(volumes);
            	if (!isDeleteSnapshotResultSuccessful(cmdResult)) {
            		Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
            		return returnCmdFailed(pairs, resultPack, cmdResult);
            	}	
    		}
            // Delete snapshots on Secondary Volumes
            for (PairExtended pe : pairs) {
            	XIVQuerySnapshotResult xivQuerySnapshotResult = secondaryClient.querySnapshots(getTargetVolumeName(pe));
            	Collection<String> volumes = new ArrayList<String>();
            	Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
            	for(XIVVolume xivVolume : snapshots) {
            		if(isMirroringSnapshot(xivVolume)) {
            			volumes.add(xivVolume.getName()); 
            		}	
            	}
            	CommandResult cmdResult = secondaryClient.deleteSnapshot(volumes);
            	if (!isDeleteSnapshotResultSuccessful(cmdResult)) {
            		Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
            		return returnCmdFailed(pairs, resultPack, cmdResult);
            	}	
    		}
            // Remove the group mirror snapshot
            // Need to delete the volume snapshots before the groups. no dependent volumes exist now.
            results = deleteMirroringSnapGroups(primaryClient, xivConsistencyGroup);
            for (CmdResult result : results) {
    			if (!result.isSuccessful()) {
    				Log.exit(this, METHOD, "Deleting mirror snapshot group on primary storage system failed");
    				return results;
    			}
    		}
            results = deleteMirroringSnapGroups(secondaryClient, xivSecondaryCG);
            for (CmdResult result : results) {
    			if (!result.isSuccessful()) {
    				Log.exit(this, METHOD, "Deleting mirror snapshot group on secondary storage system failed");
    				return results;
    			}
    		}
        }
        
        boolean mmLegExists = mmRelationshipExists();
        boolean otherGMLegExists = gmMasterIRRelationshipExists();
        boolean thisSeqIsStandby = !getStateMgr().isSequenceParticipating(sequenceName);
        boolean removePrimary = true;
        boolean removeSecondary = true;
         
        Log.debug(this, METHOD, 
    			"sequence = " + sequenceName  + 
    			" : direction = " + getSequenceDirection() +
    			" :mmRelationshipExists = " + mmLegExists + 
    			" : otherGMLegExists = " + otherGMLegExists +
    			" : thisIsStandby = " + thisSeqIsStandby);
        
        //don't remove the volumes from the primary cg if there is an mm relationship,
        //nor from the secondary cg if there is another global mirror leg
        if (isMTRules()) {
        	if (mmLegExists) {
        		Log.trace(this, METHOD, "MTRules, MM exists, " + sequenceName + " is participating - volumes are not removed from the primary CG");
        		removePrimary = false;
        	}
        	if (otherGMLegExists) {
        		removeSecondary = false;
        	} 
        }

        if (removePrimary) {
        	CommandResult commandResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup, cmdDate);
        	if (!commandResult.isSuccessful()) {
        		// Only the first per-pair result's return code decides how a failed removal is
        		// handled.
        		CommandResult pairResult = commandResult.getTheResults()[0];
        		// CONS_GROUP_IS_SLAVE on the primary is tolerated only under MT rules with an MM
        		// leg. In that case the pairs get IWNH1000I and deletion of the primary CG is
        		// still attempted. Any other code fails the whole terminate.
        		if ("CONS_GROUP_IS_SLAVE".equals(pairResult.getStringReturnCode())) {
        		    //a slave to another CG mirror
        			//this code will hit if this is the master of an mm relationship and we could not delete the volumes from the primary CG
        			if (isMTRules() && mmLegExists) {
        				/**
    	    			 * When attempting to remove volume from Primary Consistency Group, 
    					 * we fail as we are a slave to MM sequence.
    					 * This is a MTRules situation where we can't remove non-CG pairs from the
    					 * primary CG.
    					 */
    	                Log.trace(this, METHOD, "Cannot remove volumes from primary consistency group. " +
    	                		"The CG is a slave to the MM sequence");
    	                for (PairExtended pEx : pairsInCG) {
    	                	pEx.setNewMsgID("IWNH1000I", cmdDate);
    	                }	
        			} else {
        				Log.exit(this, METHOD, "Removing pairs from Consistency Group failed");
            			return returnCmdFailed(pairs, resultPack, commandResult);
        			}
        		} else {
            		Log.exit(this, METHOD, "Removing pairs from Consistency Group failed");
        			return returnCmdFailed(pairs, resultPack, commandResult);
            	}
        	}
        	CommandResult deleteResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
	        if (!deleteResult.isSuccessful()) {
	        	Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
        		return returnCmdFailed(pairs, resultPack, deleteResult);
	        }
        }
      	
        if (removeSecondary) {
        	/* Update driver information on the HW side */
        	CommandResult commandResult = removeVolumesFromSecondaryCG(pairsInCG,
        			xivSecondaryCG, cmdDate);
    		if (!commandResult.isSuccessful()) {
    			CommandResult firstPairResult = commandResult.getTheResults()[0];
    			// A secondary CG that is a slave is first switched to Master. Its CG mirrors are
    			// then deleted and the volume removal is retried. If the role change reports
    			// CONS_GROUP_NO_MIRROR, the CG is treated as the slave of another multisite mirror
    			// and left as it is.
    			if ("CONS_GROUP_IS_SLAVE".equals(firstPairResult.getStringReturnCode())) {
    				//we need to breakup with the main secondary
    				String target = null;
    				// If the primary box name cannot be read, the role change is still sent with a
    				// null target. The exception is only logged.
    				try {
    					target = getPrimaryBoxName();
    				} catch (ControlException e) {
    					Log.exception(this, METHOD, e);
    				}
    				commandResult = secondaryClient
    						.changeConsistencyGroupMirrorRole(xivSecondaryCG.getCGroupName(), XIVMirrorRole.Master, target);
    				if (!commandResult.isSuccessful()) {
    					if (!"CONS_GROUP_NO_MIRROR".equals(commandResult.getStringReturnCode())) {
        					Log.exit(this, METHOD, "Changing role on Secondary Consistency Group failed");
                			return returnCmdFailed(pairs, resultPack, commandResult);
        				} else {
	        				Log.trace(this, METHOD, " A consistency group mirror does not exist for this source/target. " +
	    	        				"The CG is a slave for another mirrored relationship in multisite");
	    	                for (PairExtended pEx : pairsInCG) {
	    	                	pEx.setNewMsgID("IWNH1000I", cmdDate);
	    	                }	
	    					
	    				} 
    				} else {
	    				CmdResult cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
	    				if (!cmdResult.isSuccessful()) {
	    					Log.exit(this, METHOD, "Deleting consistency group mirror failed");
	        				return returnCmdFailed(pairs, resultPack, cmdResult);
	    				}
	    				cmdResult = removeVolumesFromSecondaryCG(pairsInCG,
	        					xivSecondaryCG, cmdDate);
	    				if (!cmdResult.isSuccessful()) {
	    					Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
	        				return returnCmdFailed(pairs, resultPack, cmdResult);
	    				}
    				}
    			} else {
    				Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
        			return returnCmdFailed(pairs, resultPack, commandResult);
    			}
    		}
        	
        	CommandResult deleteResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
        	if (!deleteResult.isSuccessful()) {
            	Log.exit(this, METHOD, "Deleting Consistency Group on secondary storage system failed");
        		return returnCmdFailed(pairs, resultPack, deleteResult);
        	}
        }
        
    	/* Remove any reference to hw objects */
    	savePrimaryConsistencyGroup(null);
    	saveSecondaryConsistencyGroup(null);
    	
    	/* Clean up the pair state in the driver */
    	updatePairsInDB(pairs);
    	
    	String primaryScheduleName = getPrimaryScheduleName();
    	String secondaryScheduleName = getSecondaryScheduleName();
    	// results holds either an empty array or the last snapshot-group results. Only failures
    	// from schedule deletion are appended to it.
    	List<CmdResult> r = new ArrayList<CmdResult>(Arrays.asList(results));
		r.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
    			
    	Log.exit(this, METHOD);
		return r.toArray(new CmdResult[r.size()]);
	}

    /**
     * Create a List of the failed CmdResults of attempting to delete the schedule
     * primaryScheduleName on the primary hw client and secondaryScheduleName on 
     * the secondary hw client
     * @param primaryScheduleName
     * @param secondaryScheduleName
     * @return List<CmdResult>
     */
    private List<CmdResult> deleteSchedules(String primaryScheduleName,
    		String secondaryScheduleName) {
        /* Delete schedules */
		List<CmdResult> r = new ArrayList<CmdResult>();
        // Only failures are collected. An empty list means both deletes succeeded, were already
        // gone, or had no name.
        CommandResult delResult = deleteSchedule(getPrimaryHWClient(), primaryScheduleName);
    	if (delResult != null) {
    		r.add(delResult);
    	}
    	delResult = deleteSchedule(getSecondaryHWClient(), secondaryScheduleName);
    	if (delResult != null) {
    		r.add(delResult);
    	}
		return r;
	}

    /**
     * Attempts to delete the schedule with provided name on the provided client
     * Doesn't throw exception if it doesn't exist on the client
     * @return CommandResult if an error
     */
	private CommandResult deleteSchedule(IXIVHardwareClient client, String scheduleName) {
		// A null name is skipped, and SCHEDULE_DOES_NOT_EXIST counts as success. null is returned
		// for success, and the failed result otherwise.
		if (scheduleName != null) {
			/* Delete the schedule with the given name */
        	CommandResult priResult = client.deleteSchedule(scheduleName);
        	if (!priResult.isSuccessful() && 
        			!"SCHEDULE_DOES_NOT_EXIST".equals(priResult.getStringReturnCode())) {
        		return priResult;
        	}
		}
		return null;
	}
	
	/**
	 * Attempts to set the proper options on the HW
	 * if necessary; on a failed schedule change the copy rules are set back
	 * to the schedule currently on the HW
	 * 
	 * @return array of CmdResults.  The only thing in this array is the exceptional result
	 * if there was one
	 */
    @Override
    public CmdResult[] setOptions() throws ControlException {
    	final String METHOD = "setOptions";
    	Log.entry(this, METHOD);
    	
    	/* Determine what was selected in the options */
        CopyRules rules = getStateMgr().getCopyRules();
        ScheduleOption.Schedule newSchedule = getSchedule(rules);
        int desiredRPO = getRPO(rules);
    	
        /* Save a reference to the hw clients and the cgs*/
    	IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    	XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
    	XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
    	
    	// Without a primary CG nothing is on the hardware yet. The method returns null, which
    	// callers read as nothing failed.
    	if (primaryGroup == null) {
    		Log.trace(this, METHOD, "no options need to change as there is no cg on the hw for the driver");
    		return null;
    	}
    	
        String primaryCGID = primaryGroup.getCGroupName();
        String secondaryCGID = secondaryGroup.getCGroupName();
         
    	String primaryScheduleName = getPrimaryScheduleName();
    	String secondaryScheduleName = getSecondaryScheduleName();
	    
    	String primaryCurrentScheduleName = getCurrentHWScheduleName(primaryClient, primaryCGID);
	    String secondaryCurrentScheduleName = getCurrentHWScheduleName(secondaryClient, secondaryCGID);
    	
    	String targetBox = getSecondaryBoxName();
    	String sourceBox = getPrimaryBoxName();
    	
    	/* Save the current values of the options */
    	XIVQueryMirrorResult result = primaryClient.queryConsistencyGroupMirror(primaryCGID);
    	if (!result.isSuccessful()) {
			Log.exit(this, METHOD, "Failed to query the CG mirror for inital info: " + result);
			return new CmdResult[]{result};
		}
    	XIVMirror cgMirror = mirrorTo(result, targetBox);
    	//if the mirror is null, we don't have to worry about setting any of this stuff
    	//because we will do it right the first time when we start it up
    	if (cgMirror == null) {
    		Log.trace(this, METHOD, "no options need to change as there is no cg mirror on the hw");
    		return null;
    	}
    	// Both RPO values come from the same primary query and are in seconds, matching
    	// desiredRPO.
    	int currentLocalRPO = cgMirror.getSpecifiedRpoInSeconds();
    	int currentRemoteRPO = cgMirror.getRemoteRpoInSeconds();
    	
    	/* Change the RPO value */
    	//change the RPO first as it is not dependent on the schedule
    	//if we have to change the schedule first, we will have to change the
    	//RPO again
    	boolean retryChangeRPO = false;
    	// The RPO is changed before the schedule because it does not depend on it. When the
    	// hardware rejects the new RPO with INTERVAL_SHOULD_BE_SHORTER_THAN_RPO, the change is
    	// retried once after the schedule has been changed. A mismatch on either the local or the
    	// remote RPO triggers the change, and any other failure aborts before the schedule is
    	// touched.
    	if (currentLocalRPO != desiredRPO || currentRemoteRPO != desiredRPO) {
        	CommandResult changeRPO = primaryClient.changeConsistencyGroupRPO(primaryCGID, desiredRPO, targetBox);
        	if (!changeRPO.isSuccessful()) {
        		if (!"INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(
        				changeRPO.getStringReturnCode())) {
        			Log.exit(this, METHOD, changeRPO);
        			return new CmdResult[]{changeRPO};
        		} else {
        			/* The RPO cannot be set before the schedule is changed, try to set it later */
        			Log.debug(this, METHOD, "Need to change the schedule first");
        			retryChangeRPO = true;
        		}
        	}
    	}
    	
    	/* Change the schedule value */
    	
    	if (newSchedule.equals(ScheduleOption.Schedule.MIN_INTERVAL) || 
    			newSchedule.equals(ScheduleOption.Schedule.NEVER)) {
    		//MIN_INTERVAL and NEVER use the built-in schedule of that name
    		String scheduleName = newSchedule.getSchedule();
    		CommandResult changeSchedule = primaryClient.changeConsistencyGroupMirrorSchedule(
    				primaryCGID, scheduleName, targetBox);
    		if (!changeSchedule.isSuccessful()) { 
    			// If the schedule change fails, the copy rules are rewritten to match whatever
    			// schedule the hardware still carries. The stored rules then do not claim a
    			// schedule that was never applied, and the failed result is returned.
    			changeCopyRulesScheduleToCurrentScheduleOnHW(primaryClient, primaryCurrentScheduleName);
    			Log.exit(this, METHOD, "Failed to change the schedule of the primary: " + changeSchedule);
    			return new CmdResult[]{changeSchedule};
    		}
    		changeSchedule = getSecondaryHWClient().changeConsistencyGroupMirrorSchedule(
    				secondaryCGID, scheduleName, sourceBox);
    		if (!changeSchedule.isSuccessful()) {
    			changeCopyRulesScheduleToCurrentScheduleOnHW(getSecondaryHWClient(), secondaryCurrentScheduleName);
    			Log.exit(this, METHOD, "Failed to change the schedule of the secondary: " + changeSchedule);
    			return new CmdResult[]{changeSchedule};
    		}
    	} else {
    		//if the schedule on the primary is not the one we want, we'll change it
    			if (!cgMirror.getScheduleName().equals(primaryScheduleName)) {
    	    		CommandResult cr = changeScheduleWithCreateIfNeeded(primaryClient,
        				primaryCGID, primaryScheduleName, newSchedule.getSeconds(), targetBox);
    	    		if (!cr.isSuccessful()) {
    	    			changeCopyRulesScheduleToCurrentScheduleOnHW(primaryClient, primaryCurrentScheduleName);
    	    			Log.exit(this, METHOD, "Failed to set schedule back on primary: " + cr);
    	    			return new CmdResult[]{cr};
    	    		}
    	    	}
    			//if the schedule on the secondary is not the one we want, we'll change it
    			XIVQueryMirrorResult remoteResult = getSecondaryHWClient().queryConsistencyGroupMirror(secondaryCGID);
    	    	if (!remoteResult.isSuccessful()) {
    				Log.exit(this, METHOD, "Failed to query the target CG mirror info: " + remoteResult);
    				return new CmdResult[]{remoteResult};
    			}
    			if (!mirrorTo(remoteResult, sourceBox).getScheduleName().equals(secondaryScheduleName)) {
    	    		CommandResult cr = changeScheduleWithCreateIfNeeded(getSecondaryHWClient(),
    	    				secondaryCGID, secondaryScheduleName, newSchedule.getSeconds(), sourceBox);
    	    		if (!cr.isSuccessful()) {
    	    			changeCopyRulesScheduleToCurrentScheduleOnHW(getSecondaryHWClient(), secondaryCurrentScheduleName);
    	    			Log.exit(this, METHOD, "Failed to set schedule back on secondary: " + cr);
    	    			return new CmdResult[]{cr};
    	    		}
    	    	}
    	    	//make sure the schedule intervals are correct for the named schedule
    			CommandResult changeSchedule = primaryClient.changeScheduleInterval(primaryScheduleName, newSchedule.getSeconds());
        		if (!changeSchedule.isSuccessful()) {
        			changeCopyRulesScheduleToCurrentScheduleOnHW(primaryClient, primaryCurrentScheduleName);
        			Log.exit(this, METHOD, "Failed to change the interval of the primary: " + changeSchedule);
        			return new CmdResult[]{changeSchedule};
        		}
        		changeSchedule = getSecondaryHWClient().changeScheduleInterval(secondaryScheduleName, newSchedule.getSeconds());
        		if (!changeSchedule.isSuccessful()) {
        			changeCopyRulesScheduleToCurrentScheduleOnHW(getSecondaryHWClient(), secondaryCurrentScheduleName);
        			Log.exit(this, METHOD, "Failed to change the interval of the secondary: " + changeSchedule);
        			return new CmdResult[]{changeSchedule};
        		}
    	}
    	
    	/* If needed, retry changing the RPO values that were set before changing the schedule */
    	if (retryChangeRPO) {
    		CommandResult changeRPO = primaryClient.changeConsistencyGroupRPO(primaryCGID, desiredRPO, targetBox);
        	if (!changeRPO.isSuccessful()) {
    			Log.exit(this, METHOD, changeRPO);
    			return new CmdResult[]{changeRPO};
        	}
    	}

    	// From here on, volume mirrors of pairs outside the CG use the built-in schedule name
    	// instead of the driver's named schedule.
    	if (newSchedule.equals(ScheduleOption.Schedule.MIN_INTERVAL) || 
    			newSchedule.equals(ScheduleOption.Schedule.NEVER)) {
    		primaryScheduleName = newSchedule.getSchedule();
    		secondaryScheduleName = newSchedule.getSchedule();
    	}
    	//apply the RPO and schedule to the volume mirrors of pairs that are not in the consistency group
    	
    	Collection<PairExtended> pairs = getPairsInDriver();
    	Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
    	
    	boolean direction = getSequenceDirection();
    	
    	Collection<CmdResult> failureResults = new ArrayList<CmdResult>(0);
    	
    	// Defined pairs, and Target Available pairs pending Tgt_Defined, have no volume mirror to
    	// change and are skipped.
    	for (PairExtended pairEx : pairsNotInCG) {
    		if (pairEx.getState().equals("Defined") ||
        			(pairEx.getState().equals("Target Available") && 
        					pairEx.getPendingState().equals("Tgt_Defined"))) {
    			//in the tgt defined state, any removal already occurred.  do nothing
    			continue;
    		}
    		
    		boolean retryVolumeChangeRPO = false;
    		
    		// A true direction means the source nickname lives on the primary box. Otherwise the
    		// roles swap, and the target nickname is changed on the primary client.
    		String sourceVolName = (direction) ? pairEx.getSourceNickname() : pairEx.getTargetNickname();
    		String targetVolName = (direction) ? pairEx.getTargetNickname() : pairEx.getSourceNickname();
    		
    		// Per-volume failures are collected instead of returned, so every remaining pair is
    		// still tried.
    		CommandResult changeVolumeRPO = primaryClient.changeVolumeMirrorRPO(sourceVolName, desiredRPO, targetBox);
        	if (!changeVolumeRPO.isSuccessful()) {
        		//ignore this case -- the cg start will reset the RPO
        		if ("VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equals(changeVolumeRPO.getStringReturnCode())) {
        			Log.debug(this, METHOD, "Volume belongs to consistency group, ignore error");
        		} else if (!"INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(
        				changeVolumeRPO.getStringReturnCode())) {
        			Log.error(this, METHOD, changeVolumeRPO.toString());
        			failureResults.add(changeVolumeRPO);
        		} else {
        			/* The RPO cannot be set before the schedule is changed, try to set it later */
        			Log.debug(this, METHOD, "Need to change the schedule first");
        			retryVolumeChangeRPO = true;
        		}
        	}
        	
        	// The secondary volume's schedule is changed only after the primary volume's change
        	// has succeeded.
        	CommandResult changeVolumeSchedule = primaryClient.changeVolumeMirrorSchedule(sourceVolName, primaryScheduleName, targetBox);
    		if (changeVolumeSchedule.isSuccessful()) {
    			changeVolumeSchedule = secondaryClient.changeVolumeMirrorSchedule(targetVolName, secondaryScheduleName, sourceBox);
    			if (!changeVolumeSchedule.isSuccessful()) {
    				//this case already logged in error
    				if ("VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equals(changeVolumeRPO.getStringReturnCode())) {
            			Log.debug(this, METHOD, "Volume belongs to consistency group, ignore error");
            		} else {
	    				Log.error(this, METHOD, "Failed to change the schedule of the secondary target volume: " + changeVolumeSchedule);
	        			failureResults.add(changeVolumeSchedule);
	    			}
    			}
    		} else {
    			//this case already logged in error
    			if ("VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equals(changeVolumeRPO.getStringReturnCode())) {
        			Log.debug(this, METHOD, "Volume belongs to consistency group, ignore error");
        		} else {
    				Log.error(this, METHOD, "Failed to change the schedule of the primary source volume: " + changeVolumeSchedule);
        			failureResults.add(changeVolumeSchedule);
    			}
    		}
    		/* If needed, retry changing the RPO values that were set before changing the schedule */
        	if (retryVolumeChangeRPO) {
        		changeVolumeRPO = primaryClient.changeVolumeMirrorRPO(sourceVolName, desiredRPO, targetBox);
            	if (!changeVolumeRPO.isSuccessful()) {
            		//ignore this case -- the cg start will reset the RPO
        			if ("VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equals(changeVolumeRPO.getStringReturnCode())) {
            			Log.debug(this, METHOD, "Volume belongs to consistency group, ignore error");
            		} else {
                		Log.error(this, METHOD, changeVolumeRPO.toString());
            			failureResults.add(changeVolumeRPO);
            		}
            	}
        	}
    	}
    	Log.exit(this, METHOD);
    	// null means no failures. It is also what the early returns give when there is no CG or CG
    	// mirror, so callers must accept null.
    	if (failureResults.isEmpty()) {
    		return null;
    	} else {
    		return failureResults.toArray(new CmdResult[0]);
    	}
    }
    
    /**
     * Attempts to query the HW to see what its current schedule value is
     * Doesn't throw exception -- if it can't be retrieved, returns null
     * @param client
     * @return null if schedule not found for given cg, otherwise return schedulename attached to that cgName
     */
    private String getCurrentHWScheduleName(IXIVHardwareClient client, String cgName) {
    	final String METHOD = "getCurrentHWScheduleName";
    	try {
	    	// Only the first mirror status of the CG is read. An empty result or any exception
	    	// gives null.
	    	Iterator iterator = client.getXivClient().getRemoteMirroringService().getMirror(new ConsistencyGroupScope(cgName)).iterator();
	        if (!iterator.hasNext()) {
	            return null;
	        } 
	        MirrorStatus ms = (MirrorStatus) iterator.next();
	        return ms.getScheduleName();
    	} catch (Exception e) {
    		Log.exception(this, METHOD, e);
    		return null;
    	}
    	
    }
    /**
     * Attempts to contact HW to see what its current Schedule is set to
     * and sets that to be the Current schedule for the copyRulesScheduleValue
     * doesn't throw exception.  if it can't set one, just logs the exception
     * 
     */
    private void changeCopyRulesScheduleToCurrentScheduleOnHW(IXIVHardwareClient client, String currentScheduleName) {
    	final String METHOD = "changeScheduleToCurrentScheduleOnHW";
    	ScheduleOption so = new ScheduleOption(this.getSequenceName());
    	
    	boolean updateRules = false;
    	try {
	    	// MIN_INTERVAL is matched ignoring case but NEVER is matched exactly. Any other name
	    	// is looked up on the hardware, and the interval of the first schedule that can be
	    	// applied is taken.
	    	if (currentScheduleName != null && 
		        (currentScheduleName.equalsIgnoreCase(ScheduleOption.Schedule.MIN_INTERVAL.getSchedule()) ||
		         currentScheduleName.equals(ScheduleOption.Schedule.NEVER.getSchedule()))) {	
		        	so.setSchedule(currentScheduleName);
		        	updateRules = true;
		    } 
	        else {
		    	for (Schedule schedule : client.getXivClient().getRemoteMirroringService().getSchedule(currentScheduleName)) {
		    		try {
			    		so.setSchedule(schedule.getInterval().getInterval());
			    		updateRules = true;
			    		break;
		    		} catch (Exception e) {
		    			Log.exception(this, METHOD, e);
		    		}
	    		}
	    	}
	    	
	    	// Copy rules are rewritten only if an option already exists under the generic key or
	    	// the sequence-suffixed key. The new option is stored under whichever key was found,
	    	// and every failure is only logged.
	    	if (updateRules) {
	    		String optionName = so.getOptionsName();
		    	Options o = getStateMgr().getCopyRules().getOptions().get(optionName);
	        	if (o == null && so.getSequenceName() != null) {
	            	optionName = so.getOptionsName() + so.getSequenceName();
	            	o = getStateMgr().getCopyRules().getOptions().get(optionName);
	        	}
	        	if (o != null) {
	        		CopyRules rules = getStateMgr().getCopyRules();
	        		rules.getOptions().put(optionName, so);
	        		getStateMgr().changeSessionCopyRules(rules);
	        	}
	    	}
    	} catch (Exception e) {
    		Log.exception(this, METHOD, e);
    	}
    }
    
    
    
    
    private CommandResult changeScheduleWithCreateIfNeeded(
			IXIVHardwareClient client, String cgName, String scheduleName, int time, String target) {
    	final String METHOD = "changeScehdeuleWithCreateIfNeeded";
    	Log.entry(this, METHOD, cgName, scheduleName);    	
    	CommandResult changeSchedule = client.changeConsistencyGroupMirrorSchedule(
    			cgName, scheduleName, target);
		// Only SCHEDULE_DOES_NOT_EXIST leads to creating the schedule. After that the attach is
		// retried unless creation reported ILLEGAL_INTERVAL, in which case the creation result is
		// returned. For any other first failure, the failed attach result is returned unchanged.
		if (!changeSchedule.isSuccessful()) { 
			if ("SCHEDULE_DOES_NOT_EXIST".equals(changeSchedule.getStringReturnCode())) {
				changeSchedule = client.createSchedule(scheduleName, time);
				if (!"ILLEGAL_INTERVAL".equals(changeSchedule.getStringReturnCode())) {
					changeSchedule = client.changeConsistencyGroupMirrorSchedule(cgName, scheduleName, target);
				}
			}
		}
		Log.exit(this, METHOD);
		return changeSchedule;
	}

    /**
     * Starts the XIV Remote Copy Pairs on this driver.
     * 
     * @param flags
     *            the set of flags to be used on this start
     * @param timestamp
     *            the timestamp of this command
     */
    @Override
    public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    	final String METHOD = "start";
    	Log.entry(this, METHOD);
    	Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    	Collection<PairExtended> pairs = getPairsInDriver();
    	ResultPackage resultPack = new ResultPackage(cmdDate);
    	
    	Collection<PairExtended> unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
    	// Pairs still Unknown after a state check get warning IWNR2053W, but start carries on with
    	// them.
    	if (!unknownPairs.isEmpty()) {
    		Log.debug(this, METHOD, "There are unknown pairs, running state check");
    		stateCheck();
    		pairs = getPairsInDriver();
    		unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
    		for (PairExtended pair : unknownPairs) {
    			pair.setNewMsgID("IWNR2053W", cmdDate);
    		}
    	}
    	
    	//if we get a start activate only flag, do not try to change anything on the secondary
    	if (!flags.isOptionSet(ContinuousCmdOption.XIV_START_ACTIVATE_ONLY)) {
			String mmRelatedSeq = null;
			String gmStandbyRelatedSeq = null;
			boolean relatedSeqPairsTA = false;
			getSequenceDirection();
	    	if (isMTRules() && mmRelationshipExists()) {
	    		setPartOfMultisite(true);
	    		mmRelatedSeq = getRelatedSequence("MM_RELATIONSHIP");
	    		gmStandbyRelatedSeq = getRelatedSequence("GM_MASTER_IR_RELATIONSHIP");
	    		relatedSeqPairsTA = areRelatedSeqPairsTA(mmRelatedSeq);
	    	} else {
	    		setPartOfMultisite(false);
	    	}
	    	
			setIsMirrorStandby(false);
			
			removeAnyRpoLaggingMessage();
			
			/** Check if the consistency groups are present, if they are not, create them */
			try {
				XIVConsistencyGroup cg = null;
				if (isPartOfMultisite()) {
					if (mmRelatedSeq != null) {
						cg = getConsistencyGroupFromRelatedSeq(mmRelatedSeq, true);
					}
					// Multisite is dropped when the MM related sequence or its primary CG cannot
					// be found. In that case a null cg goes to saveOrUpdatePrimaryCG.
					if (mmRelatedSeq == null || cg == null) {
						Log.trace(this, METHOD, "primary consistency group could not be found for Multi-target related seq, " +
								"turn off multisite");
		    			setPartOfMultisite(false);
					}
				}
				saveOrUpdatePrimaryCG(resultPack, cg);
				createOrUpdateSecondaryCG(resultPack);
			} catch(ControlException controlEx){
				Log.exception(this, METHOD, controlEx);
				Log.exit(this, METHOD);
				return returnCmdFailed(pairs, resultPack,new CmdResult(controlEx.getMessageID(),
					controlEx.getInserts()));
			}
			/* Create the schedule and the consistency group mirror */
	    	//an existing schedule only gets its interval updated
			CopyRules rules = getStateMgr().getCopyRules();
			int rpoLocal = getRPO(rules);
			ScheduleOption.Schedule schedule = getSchedule(rules);
			CmdResult cmdResult = null;
	    	// Built-in schedules already exist on the hardware, so only a named schedule is
	    	// created. An existing one just has its interval reset.
	    	if (!ScheduleOption.Schedule.NEVER.equals(schedule) && 
	    			!ScheduleOption.Schedule.MIN_INTERVAL.equals(schedule)) {
	    		cmdResult = createPrimarySchedule(schedule.getSeconds());
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Create Primary Schedule failed");
					return returnCmdFailed(pairs, resultPack,cmdResult);
				}
				cmdResult = createSecondarySchedule(schedule.getSeconds());
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Create Primary Schedule failed");
					return returnCmdFailed(pairs, resultPack,cmdResult);
				}
	    	}
	    	//errors handled in createAsyncCGMirror method
			cmdResult = createAsyncConsistencyGroupMirror(rpoLocal);
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Failed to create async cg mirror");
				return returnCmdFailed(pairs, resultPack,cmdResult);
			}
			
			// Failures from applying RPO and schedule become additional messages and do not fail
			// the start.
			resultPack = synchUpRPOAndSchedules(resultPack);
			Map<String, Collection<PairExtended>> pairsByState = 
					PairCollections.getMapOfPairsByState(pairs);
			Collection<PairExtended> definedPairs = pairsByState.get("Defined");
			createDefinedPairs(definedPairs, cmdDate);
			
			/** Log any additional messages from defining the pair */
			if (definedPairs != null){
				for(PairExtended pair : definedPairs){
					if (pair.getLastResult() != null){
						if (!pair.getLastResult().isSuccessful()){
							resultPack.setAdditionalMsg(pair.getLastResult());
						}
					}
				}
			}
			//pairs defined by other sequences may be in suspend state because we didn't have the mirror before
			checkIfPairsAreInCG(pairs, cmdDate);
			
			//update pairs that were created
			pairs = getPairsInDriver();
			
			/** Update the role of the target consistency group */
			cmdResult = changeTargetCGRoleToSlave(pairs, cmdDate);
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Failed to change the secondary role");
				return returnCmdFailed(pairs, resultPack,cmdResult);
			}
			
			/** assign the target volumes to the tgt cg */
			pairsByState = PairCollections.getMapOfPairsByState(pairs);
			changeTargetVolumeRolesToSlave(pairsByState.get("Target Available"), cmdDate);
			
			//let's establish multisite relationships if needed
			CmdResult[] msResults = null;
			//setup multisite when not already established
			if (isPartOfMultisite() && !relatedSeqPairsTA) {
	    		XIVConsistencyGroup mmSecondaryCG = getConsistencyGroupFromRelatedSeq(mmRelatedSeq, false);
	    		if (mmSecondaryCG != null) {
	    			msResults = setupMultisite(pairs, timestamp, gmStandbyRelatedSeq, 
	    					mmSecondaryCG, getSecondaryConsistencyGroup());
	    			for (CmdResult result : msResults) {
	        			if (!result.isSuccessful()) {
	        				Log.exit(this, METHOD, "Failed to set up multisite");
	        				setPartOfMultisite(false);
	        				return returnCmdFailed(pairs, resultPack, msResults);
	        			}
	        		}
	    		} else {
	    			Log.debug(this, METHOD, "MM secondary CG is null, multisite for H1-H2 must not be set up yet. " +
	    					"Bypass defining multisite ");
	    		}
	    	} 
			
    	}
    	
    	//activate the mirrors unless activation is to be skipped
		if (!flags.isOptionSet(ContinuousCmdOption.XIV_START_SKIP_ACTIVATE)) {
			startConsistencyGroupMirror(pairs, cmdDate);
			
			Map<String, Collection<PairExtended>> pairsByState = 
					PairCollections.getMapOfPairsByState(pairs);
				// In activate-only mode, the pair states used here are those read at the top of
				// the method or after the state check.
				startDefinedPairs(pairsByState.get("Defined"), cmdDate);
				startTargetAvailableOrSuspendedPairs(pairsByState.get("Target Available"), cmdDate);
				startTargetAvailableOrSuspendedPairs(pairsByState.get("Suspended"), cmdDate);
		}
    	updatePairsInDB(pairs);
    	Log.exit(this, METHOD);
    	return localCmdExit(pairs, resultPack);
    }
    
    /**
     * Applies the RPO and schedule of the copy rules to the hw and adds
     * any failures as additional messages
     */
    protected ResultPackage synchUpRPOAndSchedules(ResultPackage resultPack) throws ControlException{
    	CmdResult[] results = setOptions();
		if (results != null){
			for ( CmdResult r : results ){
				if(!r.isSuccessful()){
					resultPack.setAdditionalMsg(r);
	           	}
			}
       	}
    	return resultPack;
    }
    
    /**
     * The group mirror of a mirror query to the box named: the list's last one whose target it is,
     * as the remote copy driver reads a group's mirror; null when there is none.
     */
    private static XIVMirror mirrorTo(XIVQueryMirrorResult result, String targetBox) {
        XIVMirror found = null;
        for (XIVMirror m : result.getMirrorList() == null ? new XIVMirror[0] : result.getMirrorList()) {
            found = m != null && targetBox.equals(m.getTargetName()) ? m : found;
        }
        return found;
    }

    /**
     * Returns the schedule option for the sequence
     * @param rules
     * @return
     */
    private ScheduleOption.Schedule getSchedule(CopyRules rules) {
    	// The generic option wins. Next comes the option keyed with the sequence name, for example
    	// "SCHEDULE_TYPE" plus "S1" giving "SCHEDULE_TYPES1", and the default schedule applies
    	// when neither exists.
    	ScheduleOption.Schedule schedule = DEFAULT_SCHEDULE;
        ScheduleOption option = (ScheduleOption)rules.getOptions().get("SCHEDULE_TYPE");
        if (option == null ) {
            option = (ScheduleOption)rules.getOptions().get("SCHEDULE_TYPE" + sequenceName);
        }
        if (null != option) {
        	schedule = option.getSchedule();
        } 
        return schedule;
    }
    
    /**
     * Get the RPO option to apply
     * @param rules to lookup the option
     * @return
     */
    public int getRPO(CopyRules rules) {
        final String METHOD = "getRPO";
    	// The generic "RPO" option is looked up first, then "RPO" plus the sequence name. If
    	// neither is present, RPO_DEFAULT of 30 seconds is used and a warning is logged.
    	RPOOption rpo = (RPOOption) rules.getOptions().get("RPO");
        if (rpo == null) {
            rpo = (RPOOption) rules.getOptions().get("RPO" + sequenceName);
        }
        
        int rpoLocal;
        if(rpo!=null){
        	rpoLocal = rpo.getDesiredRPO();
        } else {
        	Log.warning(this, METHOD, "getDesiredRPO failed with null.");
        	rpoLocal = RPO_DEFAULT;
        }
        return rpoLocal;
    } 
    
    protected CmdResult createPrimarySchedule(int time) {
    	/** Formulate the name of the primary schedule */
    	String primaryScheduleName = getPrimaryScheduleName();
    	/** Return a reference to the primary hwClient */
    	IXIVHardwareClient primaryClient = getPrimaryHWClient();
    	return createSchedule(time, primaryScheduleName, primaryClient);
    }
    
    protected CmdResult createSecondarySchedule(int time) {
    	/** Formulate the name of the secondary schedule */ 
    	String secondaryScheduleName = getSecondaryScheduleName();
    	/** Return a reference to the secondary hwClient */
    	IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    	return createSchedule(time, secondaryScheduleName, secondaryClient);
    }


	private CmdResult createSchedule(int time, String scheduleName, IXIVHardwareClient client) {
		final String METHOD = "createSchedule";
		Log.entry(this, METHOD, scheduleName, time);
		CommandResult result = client.createSchedule(scheduleName, time);
        if (!result.isSuccessful()) {
        	// An existing schedule is matched case-insensitively and counts as success with
        	// IWNH1000I once its interval has been reset to the given time. The result of that
        	// interval change is not checked.
        	if ("SCHEDULE_EXISTS".equalsIgnoreCase(result.getStringReturnCode())) {
            	/** change the interval to what we are given */
            	client.changeScheduleInterval(scheduleName,time);
            	Log.exit(this, METHOD, "SCHEDULE_EXISTS");
            	return new CmdResult("IWNH1000I", new String[]{});
        	}
        }
        Log.exit(this, METHOD, result.getMsgKey());
        return result;
	} 
    
    /**
     * The copy rules and the chosen schedule are read once, when the helper is constructed. A
     * helper created before the rules change keeps naming the old schedule.
     */
    public class ScheduleHelper {
    	CopyRules rules = getStateMgr().getCopyRules();
        ScheduleOption.Schedule newSchedule = getSchedule(rules);
	    
        public String getPrimaryName() {
        	return buildName(getPrimaryScheduleName());
        }
        
        public String getSecondaryName() {
        	return buildName(getSecondaryScheduleName());
        }
        
        /**
         * MIN_INTERVAL and NEVER replace the driver's own schedule name with the built-in schedule
         * of that name. Every other choice keeps the given name.
         */
        private String buildName(String name) {
        	if (ScheduleOption.Schedule.NEVER.equals(newSchedule) ||
        			ScheduleOption.Schedule.MIN_INTERVAL.equals(newSchedule)) {
        		// should be 'never' or 'min_interval'
        		return newSchedule.getSchedule();
        	}
        	return name;
        }
    }
    
    protected CmdResult createAsyncConsistencyGroupMirror(int rpo) throws ControlException {
    	final String METHOD = "createAsyncConsistencyGroupMirror";
    	Log.entry(this, METHOD, rpo, isPartOfMultisite());
		IXIVHardwareClient primaryClient =  getPrimaryHWClient();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
		
		ScheduleHelper sh = new ScheduleHelper();
        String primaryScheduleName = sh.getPrimaryName();
		String secondaryScheduleName = sh.getSecondaryName();
		String secondaryBoxName = getSecondaryBoxName();
    	
		CommandResult result = primaryClient.
                createAsyncConsistencyGroupMirror(primaryGroup.getCGroupName(), 
                								  secondaryGroup.getCGroupName(), 
                								  secondaryBoxName, 
                								  rpo, 
                								  primaryScheduleName, 
                								  secondaryScheduleName,
                								  isPartOfMultisite());
		// An already existing CG mirror is reported with message key IWNH1000I instead of the
		// hardware's error message. This keeps repeated starts from looking like new failures.
		if ("CONS_GROUP_HAS_MIRROR".equalsIgnoreCase(result.getStringReturnCode())) {
			Log.debug(this, METHOD, "Consistency group mirror already exists.");
			result.setMsgKey("IWNH1000I");
		}
		Log.exit(this, METHOD, result);
		return result;
    }
    
    public CmdResult[] createMultiSiteStandbyMirror(XIVConsistencyGroup primaryGroup,
			XIVConsistencyGroup secondaryGroup, 
			String timestamp) throws ControlException {
    	final String METHOD = "createMultiSiteStandbyMirror";
    	Log.entry(this, METHOD);
    	// The driver is marked as the multisite standby before anything else, so the hardware
    	// calls below run in standby mode.
    	setPartOfMultisite(true);
		setIsMirrorStandby(true);
    	Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    	Collection<PairExtended> pairs = getPairsInDriver();
    	ResultPackage resultPack = new ResultPackage(cmdDate);
    	
    	Collection<PairExtended> unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
    	if (!unknownPairs.isEmpty()) {
    		Log.debug(this, METHOD, "There are unknown pairs, running state check");
    		stateCheck();
    		pairs = getPairsInDriver();
    		unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
    		for (PairExtended pair : unknownPairs) {
    			pair.setNewMsgID("IWNR2053W", cmdDate);
    		}
    	}
    	
    	removeAnyRpoLaggingMessage();
    	
    	savePrimaryConsistencyGroup(primaryGroup);
    	saveSecondaryConsistencyGroup(secondaryGroup);
    	
		CopyRules rules = getStateMgr().getCopyRules();
		int rpoLocal = getRPO(rules);
		ScheduleOption.Schedule schedule = getSchedule(rules);
		// The result starts out empty so that built-in schedules, which create nothing, go
		// straight to the mirror creation.
		CmdResult cmdResult = new CmdResult();
    	if (!ScheduleOption.Schedule.NEVER.equals(schedule) && 
    			!ScheduleOption.Schedule.MIN_INTERVAL.equals(schedule)) {
    		cmdResult = createPrimarySchedule(schedule.getSeconds());
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Create Primary Schedule failed");
				return returnCmdFailed(pairs, resultPack,cmdResult);
			}
			cmdResult = createSecondarySchedule(schedule.getSeconds());
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Create Primary Schedule failed");
				return returnCmdFailed(pairs, resultPack,cmdResult);
			}
    	}
		cmdResult = createAsyncConsistencyGroupMirror(rpoLocal);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Failed to create async cg mirror");
			return returnCmdFailed(pairs, resultPack,cmdResult);
		}
		//sync up numbers for copyRules in driver
		resultPack = synchUpRPOAndSchedules(resultPack);
		Map<String, Collection<PairExtended>> pairsByState = 
				PairCollections.getMapOfPairsByState(pairs);
		Collection<PairExtended> definedPairs = pairsByState.get("Defined");
		createDefinedPairs(definedPairs, cmdDate);
		checkIfPairsAreInCG(pairs, cmdDate);
		//update pairs that were created
		pairs = getPairsInDriver();
		cmdResult = registerMultisiteStandbyCG(pairs, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Failed to register multisite async cg mirror");
			return returnCmdFailed(pairs, resultPack,cmdResult);
		}
		Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
		cmdResult = registerMultisiteStandbyVolumes(pairsNotInCG, cmdDate);
		// Pairs are saved before the volume registration result is checked. Partial progress is
		// therefore stored even when the method then fails.
		updatePairsInDB(pairs);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Failed to register multisite async volume mirrors");
			return returnCmdFailed(pairs, resultPack,cmdResult);
		}
			
    	Log.exit(this, METHOD);
    	return localCmdExit(pairs, resultPack);
    }
    
    public CmdResult[] createMultiSiteStandbyVolumes(Collection<PairExtended> pairsToEstablish,
			String timestamp) throws ControlException{
    	final String METHOD = "createMultiSiteStandbyVolumes";
    	Log.entry(this, METHOD);
    	setPartOfMultisite(true);
		setIsMirrorStandby(true);
    	Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    	ResultPackage resultPack = new ResultPackage(cmdDate);
    	createDefinedPairs(pairsToEstablish, cmdDate);
    	// The registration result is not checked here. Per-pair outcomes reach the caller only
    	// through localCmdExit.
    	registerMultisiteStandbyVolumes(pairsToEstablish, cmdDate);
		updatePairsInDB(pairsToEstablish);
    	Log.exit(this, METHOD);
    	return localCmdExit(pairsToEstablish, resultPack);
    }
    
    /**
     * Stops the Remote Copy Pairs on this driver
     */
    @Override
    public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		// Stopping is the same operation as freezing.
		return freeze(flags, timestamp);
	}
  	
	/**
     * Resume the Remote Copy Pairs on this driver 
     * -- Continuous Copy has no need to resume on individual pairs */
    @Override
    public CmdResult[] thaw(CmdFlags flags, String timestamp)
            throws ControlException {
        // null is returned because there is nothing to resume per pair, and callers must accept
        // null.
        return null;
    }
    
    /**
     * Creates the async volume mirrors for the given source and target volumes.
     * @param sources
     * @param targets
     * @param targetBoxName
     * @return
     * @throws ControlException
     */
    @Override
    public CommandResult hwCreatePairs(List<String> sources, List<String> targets, 
    		String targetBoxName) throws ControlException {
    	final String METHOD = "hwCreatePairs";
    	Log.entry(this, METHOD,
    			getPairTraceString(sources, targets),
    			"TargetBox=" + targetBoxName);
    	IXIVHardwareClient primaryClient = getPrimaryHWClient();
    	CopyRules rules = getStateMgr().getCopyRules();
    	int rpo = getRPO(rules);
    	ScheduleHelper sh = new ScheduleHelper();
        String primaryScheduleName = sh.getPrimaryName();
    	String secondaryScheduleName = sh.getSecondaryName(); 
    	CommandResult result = primaryClient.createAsyncVolumeMirrors(sources, targets, targetBoxName, rpo, primaryScheduleName, secondaryScheduleName,
    			isPartOfMultisite());
    	Log.exit(this, METHOD, result.getMsgKey());
    	return result;
    }

	@Override
	protected AbstractAssimilationLogic getAssimilationLogic() {
		return new GlobalMirrorAssimilationLogic(this);
	}
	
	public CommandResult changeVolumeSchedule(PairExtended pEx, String currentHwSchedule,
			int currentRPO, int desiredRPO) throws ControlException {
    	final String METHOD = "ChangeVolumeSchedule";
    	Log.entry(this, METHOD, desiredRPO);
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		//change the RPO first as it is not dependent on the schedule
    	//if we have to change the schedule first, we will have to change the
    	//RPO again
		boolean retryChangeRPO = false;
    	// The same RPO-before-schedule order as in setOptions applies. A rejection with
    	// INTERVAL_SHOULD_BE_SHORTER_THAN_RPO is retried once after the schedule change.
    	if (currentRPO != desiredRPO) {
        	CommandResult changeRPO = primaryClient.changeVolumeMirrorRPO(
        			getSourceVolumeName(pEx), desiredRPO);
        	if (!changeRPO.isSuccessful()) {
        		if (!"INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(
        				changeRPO.getStringReturnCode())) {
        			Log.exit(this, METHOD, changeRPO);
        			return changeRPO;
        		} else {
        			/* The RPO cannot be set before the schedule is changed, try to set it later */
        			Log.debug(this, METHOD, "Need to change the schedule first");
        			retryChangeRPO = true;
        		}
        	}
    	}
    	
    	ScheduleHelper sh = new ScheduleHelper();
        String primaryScheduleName = sh.getPrimaryName();
		String secondaryScheduleName = sh.getSecondaryName();
	    
		String primaryBox = getPrimaryBoxName();
		String secondaryBox = getSecondaryBoxName();
		
		// The schedules are changed only when the primary name differs from the schedule currently
		// on the hardware. Success is reported as an empty CommandResult.
		if (!primaryScheduleName.equals(currentHwSchedule)) {
			Log.debug(this, METHOD, "Changing schedule from " + currentHwSchedule +
					" to " + primaryScheduleName);
			CommandResult changeSchedule = primaryClient.changeVolumeMirrorSchedule(getSourceVolumeName(pEx), primaryScheduleName, secondaryBox);
			if (!changeSchedule.isSuccessful()) { 
				Log.exit(this, METHOD, "Failed to change the schedule of the primary: " + changeSchedule);
				return changeSchedule;
			}
			changeSchedule = getSecondaryHWClient().changeVolumeMirrorSchedule(
					getTargetVolumeName(pEx), secondaryScheduleName, primaryBox);
			if (!changeSchedule.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to change the schedule of the secondary: " + changeSchedule);
				return changeSchedule;
			}
		}
    	if (retryChangeRPO) {
    		CommandResult changeRPO = primaryClient.changeVolumeMirrorRPO(
        			getSourceVolumeName(pEx), desiredRPO, secondaryBox);
        	if (!changeRPO.isSuccessful()) {
    			Log.exit(this, METHOD, changeRPO);
    			return changeRPO;
        	}
    	}
    	Log.exit(this, METHOD, "all success");
		return new CommandResult();
	}
    
    @Override
    public Collection<CmdResult> destroy() {
		final String METHOD = "destroy";
		Log.entry(this, METHOD);
		// The schedule names are read before the superclass destroy runs.
		String primaryScheduleName = getPrimaryScheduleName();
    	String secondaryScheduleName = getSecondaryScheduleName();
		Collection<CmdResult> result = new ArrayList<CmdResult>();
    	result.addAll(super.destroy());
		result.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
    	Log.exit(this, METHOD);
		return result;
    }
    
    @Override public CmdResult[] recover(CmdFlags flags, String timestamp) {
    	//erase any unneeded rpo lagging msg
		removeAnyRpoLaggingMessage();
    	//check multisite again
    	if (isMTRules() && mmRelationshipExists(true)){
    		//if we are MT and in Masterseq, set multisite for this seq
    		//basically signaling that we have a mmLeg for this leg of the mt seq
    		setPartOfMultisite(true);
    	}else{
    		setPartOfMultisite(false);
    	}
    	return super.recover(flags, timestamp);
    }
      
	/**
	 * Putting the msg in the led in a severe state
	 */
	@Override
	public void handleRpoLagging(){
		final String METHOD = "handleRpoLagging";
		
		// RPO lagging is flagged only while the session is Prepared.
		if (!isPrepared()){
			Log.trace(this, METHOD, "Session defined or TA, do nothing with RPO lagging.");
			return;
		}
			
		/** 
		 * Add a severe status message to the processor state.
		 */
		StateMgr stateMgr = getStateMgr();
		// The message carries the RPO option value, or -1 when no option exists. Removal builds
		// its message the same way.
		int schedule = getScheduleFromOptions();
		Log.trace(this, METHOD, "Adding RPO Lagging Message");
		stateMgr.addSevereStatusMessage(new RpoLaggingMessage(sessionName,sequenceName,schedule));
	}
	
	/**
	 * @return true when the session is in the Prepared state
	 */
	private boolean isPrepared(){
		StateMgr stateMgr = getStateMgr();
		String state = stateMgr.getState();
		return (state.equals("Prepared"));
	}
	
	/**
	 * Removing the message in the led in a severe state
	 */
	@Override
	public void removeAnyRpoLaggingMessage(){
		final String METHOD = "handleRpoOK";
		
		/** 
		 * remove any existing severe status messages from the processor state.
		 */
		StateMgr stateMgr = getStateMgr();
		int schedule = getScheduleFromOptions();
		Log.trace(this, METHOD, "Removing RPO Lagging Message");
		stateMgr.removeSevereStatusMessage(new RpoLaggingMessage(sessionName,sequenceName,schedule));
	}
	
	/*********************************************************************
	 * For the Global Mirror Driver.
	 * 
	 * getScheduleFromOptions determines what RPO was selected on the
	 * GUI. The general option is taken first; if it isn't there, the
	 * one associated with the sequence is taken.
	 * @return the RPO selected at the GUI, or -1 if none was found
	 *******************************************************************/ 
	private final int getScheduleFromOptions(){
		// The value returned is the desired RPO of the XIV RPO option, not a schedule. The generic
		// key is tried first, then the sequence-suffixed key, and -1 means neither exists.
		StateMgr stateMgr = getStateMgr();
		CopyRules cr = stateMgr.getCopyRules();
		RPOXIVOption rpoXivOption = 
			(RPOXIVOption) cr.getOptions().get(RPOXIVOption.getRPO_TYPE());
		if (rpoXivOption == null){
			rpoXivOption =
				(RPOXIVOption) cr.getOptions().get(RPOXIVOption.getRPO_TYPE() + sequenceName);
			if (rpoXivOption == null){
				return -1;
			}
		}
		return rpoXivOption.getDesiredRPO();
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName)
			throws ControlException {
		// null is returned for every name, so callers must handle null.
		return null;
	}

}
