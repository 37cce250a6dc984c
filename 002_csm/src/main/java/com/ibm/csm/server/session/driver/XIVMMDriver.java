package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.server.session.driver.internal.xiv.MetroMirrorAssimilationLogic;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * XIV implementation of command level logic for a Metro Mirror session.
 * 
 */
public class XIVMMDriver extends XIVRemoteCopyDriver implements MMInterface {
	/**
	 * The <code>serialVersionUID</code> of this driver.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for the XIVMMDriver.
	 * 
	 * @param driverName name of the driver for this session
	 * @param sessionName name unique to the DB instance of the session being controlled
	 * @param seqName name of sequence being controlled by the driver
	 */
	public XIVMMDriver(String driverName, String sessionName, String seqName) {
		super(driverName, sessionName, seqName);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isMirrorPrepared(XIVMirror mirror) {
		// A mirror counts as prepared only when all three hold: the sync state is Synchronized or
		// Consistent, the mirror is active, and it is connected. A synchronized mirror that is
		// inactive or disconnected does not qualify.
		return (mirror.getSyncState() == XIVSyncState.Synchronized ||
				mirror.getSyncState() == XIVSyncState.Consistent) &&
				mirror.isActive() &&
				mirror.isConnected();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isPairReadyToAddToCG(PairExtended pair, XIVContinuousRelationship rel) {
		// A pair qualifies if either its current or its pending new state is "Preparing", so a
		// pair whose state change is not yet saved still counts. The relationship's source state
		// must also equal 2.
		return ("Preparing".equals(pair.getState()) ||
				"Preparing".equals(pair.getNewState()))
				&& (rel.getSourceState() == 2);

	}

	/** {@inheritDoc} */
	@Override
	protected boolean ignoreErrorOnAddToConsistencyGroup(CommandResult pairResult, PairExtended pEx) {
		// MIRROR_HAS_SYNC_JOB = ignore
		return "MIRROR_HAS_SYNC_JOB".equals(pairResult.getStringReturnCode()) ||
		"MIRROR_LAST_SYNC_TIMES_DIFFER".equals(pairResult.getStringReturnCode()) ||
		"MULTISITE_IS_NOT_OPERATIONAL".equals(pairResult.getStringReturnCode()) ||
		(("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()) ||
		 "CONS_GROUP_MIRROR_ROLE_MISMATCH".equals(pairResult.getStringReturnCode()))
		 && pEx.getDirection() != getSequenceDirection());
	}

	/** {@inheritDoc} */
	@Override
	public CmdResult[] setOptions() throws ControlException {
		// Callers get null here, not an empty array.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public CmdResult[] start(CmdFlags flags, String CSMtime) throws ControlException {

		String METHOD = "start";
		Log.entry(this, METHOD);

		// This single date stamps every message set on pairs and in the result package during this
		// command.
		Date cmdDate = RMUtil.parseFormattedDate(CSMtime);

		/* Create ResultPackage to store
		 *  a) Command Results
		 *  b) Consistency Group Information
		 */
		Collection<PairExtended> pairs = getPairsInDriver();
		ResultPackage resultPack = new ResultPackage(cmdDate);

		/*
		 * If there are unknown pairs, run a state check
		 * so the pairs have the most up to date state
		 * for the state checking later in this command.
		 */
		Collection<PairExtended> unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
		// The state check runs only when some pair is Unknown. The pairs are then reloaded because
		// the check can change their states.
		if (!unknownPairs.isEmpty()) {
			Log.debug(this, METHOD, "There are unknown pairs, running state check");
			stateCheck();
			pairs = getPairsInDriver();

			//if there are still unknown pairs, go ahead and report that to the user
			unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
			// Pairs still Unknown after the check get a warning, but the command goes on with
			// them.
			for (PairExtended pair : unknownPairs) {
				pair.setNewMsgID("IWNR2053W",cmdDate);
			}
		}

		/*
		 *
		 * Create and set up the Consistency Group(s)
		 * on the primary and secondary storage systems if necessary
		 *
		 */
		if(!flags.isOptionSet(ContinuousCmdOption.XIV_START_ACTIVATE_ONLY)) {
			// XIV_START_ACTIVATE_ONLY skips all consistency group and mirror setup, so only the
			// activation block below runs.
			String gmMasterRelatedSeq = null;
			String gmStandbyRelatedSeq = null;
			boolean direction = getSequenceDirection();
			boolean relatedSeqPairsTA = false;
			/*
			 * determine if this sequence is part of a multi-target setup
			 * with a possible global mirror setup with H3. 
			 */
			if (isMTRules() && gmMasterRelationshipExists()) {
				setPartOfMultisite(true);

				// The direction decides which related relationship is the master and which is the
				// standby. The two names swap when the sequence runs in reverse.
				if (direction) {
					gmMasterRelatedSeq = getRelatedSequence("GM_MASTER_RELATIONSHIP");
					gmStandbyRelatedSeq = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
				} else {
					gmMasterRelatedSeq = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
					gmStandbyRelatedSeq = getRelatedSequence("GM_MASTER_RELATIONSHIP");
				}
				//check whether the pairs of the gmMasterRelatedSeq are target available
				relatedSeqPairsTA = areRelatedSeqPairsTA(gmMasterRelatedSeq);

			} else {
				setPartOfMultisite(false);
			}

			try {
				XIVConsistencyGroup cg = null;
				if (isPartOfMultisite()) {
					if (gmMasterRelatedSeq != null ) {
						//then get the cg so that it may be checked for health
						cg = getConsistencyGroupFromRelatedSeq(gmMasterRelatedSeq, true);
					}
					//if the gm master relationship has not been set up yet,
					//or its cg cannot be found, turn off multisite.
					if (gmMasterRelatedSeq == null || cg == null) {
						// Multisite is turned off here, and saveOrUpdatePrimaryCG below is then
						// passed a null group.
						Log.trace(this, METHOD, "primary consistency group could not be found for Multi-target related seq, turn off multisite");
						setPartOfMultisite(false);
					}
				} 

				saveOrUpdatePrimaryCG(resultPack, cg);
				
				//create or update the secondary cg.
				createOrUpdateSecondaryCG(resultPack);

			} catch (ControlException controlEx) {
				// Any ControlException during group setup fails the whole command with its message
				// ID and inserts. No mirror is created.
				Log.exception(this, METHOD, controlEx);
				Log.exit(this, METHOD);
				return returnCmdFailed(pairs, resultPack,
						new CmdResult(controlEx.getMessageID(), controlEx.getInserts()));
			}//end catch

			// The group mirror must exist before defined pairs are created and checked against the
			// group. On failure every pair in the group gets the hardware return code.
			CommandResult createCGMirrorResult = createConsistencyGroupMirror();
			if (!createCGMirrorResult.isSuccessful()) {
				// set the messages on the pairs
				String hwReturnCode = createCGMirrorResult.getStringReturnCode();

				PairCollections.setHardwareErrorMessageOnPairs(PairCollections.getPairsInCG(pairs), hwReturnCode, cmdDate);

				Log.exit(this, METHOD, "Failed to create cg mirror");
				return returnCmdFailed(pairs, resultPack,createCGMirrorResult);
			}

			//set the hsIOSStatus to disabled.
			if (isHyperswapOptionEnabled(getSequenceName())){
				getStateMgr().setIOSStateForSequence(sequenceName,SequenceInfo.IOSLoadState.HS_Disabled);
			}

			/*
			 * Create defined pairs.
			 */
			Map<String, Collection<PairExtended>> pairsByState = PairCollections.getMapOfPairsByState(pairs);
			Collection<PairExtended> definedPairs = pairsByState.get("Defined");

			createDefinedPairs(definedPairs,cmdDate); 

			// Collect any messages
			if (definedPairs != null) {
				for(PairExtended pair : definedPairs) {
					if( pair.getLastResult() != null && (!pair.getLastResult().isSuccessful())) {
						// Only failed results are collected. Successful pair creations add no
						// message.
						resultPack.setAdditionalMsg(pair.getLastResult());
					}
				}
			}

			checkIfPairsAreInCG(pairs, cmdDate);

			// Refresh the pair objects.  The pairs already in the CG may have changed state.
			pairs = getPairsInDriver();

			/*
			 * change the secondary consistency group's status to be slave role.
			 */
			CommandResult cmdResult = changeTargetCGRoleToSlave(pairs, cmdDate);
			// If the role change fails, the command stops before any target available pair is
			// changed and before multisite setup.
			if (!cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to change the secondary role");
				return returnCmdFailed(pairs, resultPack, cmdResult);
			}

			/*
			 * Set all target available pairs to slave as well.
			 */
			pairsByState = PairCollections.getMapOfPairsByState(pairs);
			// The map is rebuilt because the pairs were reloaded above and their states may
			// differ.
			changeTargetVolumeRolesToSlave(pairsByState.get("Target Available"), cmdDate);

			CmdResult[] msResults = null;

			// Multisite setup is skipped when the pairs of the related master sequence are target
			// available.
			if (isPartOfMultisite() && !relatedSeqPairsTA) {
				//get the cg for the H3 related sequence if any
				XIVConsistencyGroup h3CG = getConsistencyGroupFromRelatedSeq(gmMasterRelatedSeq, false);
				//if we found cg
				if (h3CG != null) {
					msResults = setupMultisite(pairs, CSMtime, gmStandbyRelatedSeq, getSecondaryConsistencyGroup(), h3CG);
					for(CmdResult result: msResults){
						// The first failed result aborts the command and turns multisite off. All
						// multisite results are returned, not just the failed one.
						if (!result.isSuccessful()){
							Log.exit(this, METHOD, "Failed to set up multisite");
							setPartOfMultisite(false);
							return returnCmdFailed(pairs, resultPack, msResults);
						}//end if
					}//end for
				} else {
					Log.debug(this, METHOD, "H3 CG is null, multisite for H1-H3 must not be set up yet. Bypass defining multisite ");
				}
			}
		} //end if - activateOnly


		// XIV_START_SKIP_ACTIVATE skips this block. If both options are set, neither block runs
		// and the pairs are only saved.
		if(!flags.isOptionSet(ContinuousCmdOption.XIV_START_SKIP_ACTIVATE)) {
			/*
			 * Start the consistency group mirror,
			 * even if some pairs are in the error state.
			 */
			CommandResult startCGMirrorResult = startConsistencyGroupMirror(pairs, cmdDate);
			if ( !startCGMirrorResult.isSuccessful() ) {
				// set the messages on the pairs
				String hwReturnCode = startCGMirrorResult.getStringReturnCode();

				PairCollections.setHardwareErrorMessageOnPairs(PairCollections.getPairsInCG(pairs), hwReturnCode, cmdDate);

				Log.exit(this, METHOD, "Failed to start cg mirror");
				return returnCmdFailed(pairs, resultPack,startCGMirrorResult);
			}

			/*
			 * Start the defined pairs after the CG mirror has been started.
			 */
			Map<String, Collection<PairExtended>> pairsByState = PairCollections.getMapOfPairsByState(pairs);
			// The order is: defined pairs, then target available pairs, then suspended pairs, all
			// after the group mirror has started.
			startDefinedPairs(pairsByState.get("Defined"), cmdDate);

			/*
			 * Start the pairs in target available and suspended.
			 */
			startTargetAvailableOrSuspendedPairs(pairsByState.get("Target Available") ,cmdDate);
			startTargetAvailableOrSuspendedPairs(pairsByState.get("Suspended") ,cmdDate);
		} //end if

		// Pairs are saved here only on the success path. Early returns go through returnCmdFailed
		// instead.
		updatePairsInDB(pairs);

		// Return the command results of the pairs and consistency group, if any
		CmdResult[] results = localCmdExit(pairs, resultPack);
		Log.exit(this, METHOD, Arrays.toString(results));
		return results;
	}


	/**
	 * Create mirrors for consistency group if necessary.
	 * @return CommandResult for creating consistency group mirrors
	 * @throws ControlException
	 */
	protected CommandResult createConsistencyGroupMirror() throws ControlException {
		String METHOD = "createConsistencyGroupMirror";
		Log.entry(this, METHOD);
		CommandResult result;
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
		String secondaryBoxName = getSecondaryBoxName();

		/*
		 * Create the Consistency Group mirror.
		 */
		if(isHyperswapOptionEnabled(getSequenceName())) {
			result = primaryClient.createConsistencyGroupHyperswap(primaryGroup.getCGroupName(),
				secondaryGroup.getCGroupName(),
				secondaryBoxName,
				isPartOfMultisite());
		} else {
			result = primaryClient.createConsistencyGroupMirror(primaryGroup.getCGroupName(),
                    secondaryGroup.getCGroupName(),
                    secondaryBoxName);
		}


		// Return codes are compared ignoring case. An existing mirror gets message IWNH1000I, and
		// this method does not change the result's status.
		if ("CONS_GROUP_HAS_MIRROR".equalsIgnoreCase(result.getStringReturnCode())) {
			Log.debug(this, METHOD, "Consistency group mirror already exists.");
			result.setMsgKey("IWNH1000I");
		} else if("CONS_GROUP_NOT_EMPTY".equalsIgnoreCase(result.getStringReturnCode()) ||
				"REMOTE_CONS_GROUP_NOT_EMPTY".equalsIgnoreCase(result.getStringReturnCode())) {
			/*
			 * A consistency group still holds volumes. Remove the volumes from
			 * the primary and secondary cgs, unlock the secondary volumes, and
			 * then try to create the mirror again.
			 */
			Log.debug(this, METHOD, "Consistency group has volumes in it. Remove the volumes.");
			// All pairs in the driver are removed, not only those marked as in the group.
			Collection<PairExtended> allPairsInDriver = getPairsInDriver();
			CmdResult r = removeVolumesFromCG(allPairsInDriver, primaryGroup, new Date());
			
			Log.debug(this, METHOD, "Result of removing volumes from primary cg: "+r);
			if (r.isSuccessful()) {
				// Cleanup runs in a fixed order: primary group, then secondary group, then
				// unlocking the secondary volumes. Each step runs only if the one before it
				// succeeded.
				r = removeVolumesFromSecondaryCG(allPairsInDriver, secondaryGroup, new Date());
				Log.debug(this, METHOD, "Result of removing volumes from secondary cg: "+r);
				if (r.isSuccessful()) {
					r = unlockSecondaryVolumes(allPairsInDriver, new Date());
					Log.debug(this, METHOD, "Result of unlocking volumes on secondary: "+r);
				}
				
				//if r is still successful, then do it again
				if (r.isSuccessful()) {
					Log.debug(this, METHOD, "Removing from both cgs now complete, need to re-drive creation of mirror");
					//run it again
					if (isHyperswapOptionEnabled(getSequenceName())) {
						result = primaryClient.createConsistencyGroupHyperswap(primaryGroup.getCGroupName(),
								secondaryGroup.getCGroupName(),
								secondaryBoxName,
								isPartOfMultisite());
					} else {
						result = primaryClient.createConsistencyGroupMirror(primaryGroup.getCGroupName(),
		                    secondaryGroup.getCGroupName(),
		                    secondaryBoxName);
					}
				}
			}
		}

		Log.exit(this, METHOD, result);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public CmdResult[] stop(CmdFlags flags, String CSMtime) throws ControlException {
		// Stop is carried out as a freeze.
		return freeze(flags, CSMtime);
	}

	/** {@inheritDoc} */
	@Override
	public CmdResult[] thaw(CmdFlags flags, String CSMtime) throws ControlException {
		// Thaw issues no hardware command and returns no results.
		return new CmdResult[0];
	}


	/** {@inheritDoc} */
	@Override
	public CmdResult[] recover(CmdFlags flags, String CSMtime) {
		//first remove the rpo lag message, if it's there
		removeAnyRpoLaggingMessage();

		/*
		 * check for a multisite setup before recovering.
		 */
		if (isMTRules() && gmMasterRelationshipExists(true)) {
			// The multisite flag is set in both branches, so a value left from an earlier command
			// never carries over into recover.
			setPartOfMultisite(true);
		} else {
			setPartOfMultisite(false);
		}

		return super.recover(flags, CSMtime);
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public CommandResult hwCreatePairs(List<String> sources,
			List<String> targets, String targetID) throws ControlException {
		String METHOD = "hwCreatePairs";
		Log.entry(this, METHOD, getPairTraceString(sources, targets), "TargetBox="+targetID);

		CommandResult result;
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		// With hyperswap mode off, plain volume mirrors are created and the multisite flag is not
		// passed.
		if (isHyperswapModeTurnedOff()) {
			result = primaryClient.createVolumeMirrors(sources, targets, targetID);
		} else {
			result = primaryClient.createVolumeHyperswap(sources, targets, targetID, isPartOfMultisite());
		}

		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}
	
	/** {@inheritDoc} */
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairsIn, CmdFlags flags,
			String CSMtime, CommandStatusListener status) throws ControlException {
		//First check if we have a multi-site targets and also see that 'mtrules' is true
		if (isMTRules() && gmMasterRelationshipExists()) {
			// The multisite flag is recomputed on every call, before delegating to the superclass.
			setPartOfMultisite(true);
		} else {
			setPartOfMultisite(false);
		}

		return super.createPairs(pairsIn, flags, CSMtime, status);
	}


	/**
	 * Returns the logic used to assimilate pairs as they are defined.
	 *
	 * @return {@link MetroMirrorAssimilationLogic}
	 */
	@Override
	protected AbstractAssimilationLogic getAssimilationLogic() {
		// A new logic object is returned on each call.
		return new MetroMirrorAssimilationLogic(this);
	}
	

	/** {@inheritDoc} 
	 * Removes the volumes from the primary and secondary consistency groups
	 * and deletes the groups, unless a global mirror relationship in an
	 * MT rules session still uses them.
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String CSMtime) throws ControlException {

		String METHOD = "terminate";
		Log.entry(this, METHOD);
		Date cmdDate = RMUtil.parseFormattedDate(CSMtime);
		ResultPackage resultPack = new ResultPackage(cmdDate);


		/*
		 * Find primary and secondary cg
		 */
		XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();

		// The command does nothing only when both groups are missing. If just one is missing, it
		// goes on.
		if (xivConsistencyGroup == null && xivSecondaryCG == null) {
			Log.trace(this,METHOD, "no pairs to terminate");
			return new CmdResult[0];
		}

		//if the mirror is created, then back to normal flow
		if (isMirrorCreated(getSequenceDirection())) {
			// The superclass terminate runs only when the mirror exists. Any failed result ends
			// the command with those results, and both groups stay in place.
			CmdResult[] results = super.terminate(flags, CSMtime);
			for (CmdResult result: results) {
				if (!result.isSuccessful()) {
					return results;
				}
			}
		}

		Collection<PairExtended> pairs = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
		
		/*
		 * The name of the Consistency Group may have changed, so make sure
		 * the primary and secondary cg names are in sync.
		 */
		checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
		
		boolean gmMasterExists = gmMasterRelationshipExists();
		boolean gmStandbyExists = gmStandbyRelationshipExists();
		
		/*
		 * Assume both the primary and the secondary cg will be removed/deleted.
		 * This may be revised below.
		 */
		boolean removePrimary = true;
		boolean removeSecondary = true;
		
		/*
		 * Debugging aides
		 */
		Log.debug(this,METHOD, "sequence = "+sequenceName+" : direction = "+getSequenceDirection()+" :gmMasterExists = "+gmMasterExists+" : gmStandbyExists = "+gmStandbyExists);
		/*
		 * If this sequence is in an MT rules session with a global mirror
		 * defined already, then we don't remove the volumes from 
		 * the primary cg here.
		 */  
		if (isMTRules()) {
			// Under MT rules, a global mirror master keeps the primary group and a global mirror
			// standby keeps the secondary group. Without MT rules both groups are removed.
			if(gmMasterExists) {
				Log.trace(this, METHOD, "MTRules, GM exists, volumes are not removed from the primary CG");
				removePrimary = false;
			}
			if (gmStandbyExists) {
				removeSecondary = false;
			} 
		} 
		
		/*
		 * else it's MM, and we proceed normally.
		 */

		if(removePrimary) {
			/*
			 * remove pairs from the Consistency Group.
			 */
			CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup,cmdDate);
			// Volumes must leave the group before it can be deleted. A failure here also leaves
			// the secondary group untouched.
			if (!cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Removing pairs from Consistency Group failed");
				return returnCmdFailed(pairs, resultPack, cmdResult);
			}

			CommandResult deleteResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
			if (!deleteResult.isSuccessful()) {
				Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
				return returnCmdFailed(pairs, resultPack, deleteResult);
			}
		}
		
		//now attempt to clean up secondary.
		if (removeSecondary) {
			//remove volumes from the secondary
			CommandResult commandResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG,
					cmdDate);
			/*
			 * If the secondary cg is still a slave, make it a master,
			 * delete the cg mirror and remove the volumes again.
			 * Any other error fails the command.
			 */
			if (!commandResult.isSuccessful()) {
				// Only the first per-pair result is examined, and only CONS_GROUP_IS_SLAVE leads
				// into the recovery below.
				CommandResult firstPairResult = commandResult.getTheResults()[0];
				if(!"CONS_GROUP_IS_SLAVE".equals(firstPairResult.getStringReturnCode())) {
					Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
					return returnCmdFailed(pairs, resultPack, commandResult);
				} 
				
				String target = null;
				IXIVHardwareClient secondaryClient = getSecondaryHWClient();

				//change the secondary cg role to master
				try {
					target = getPrimaryBoxName();
				} catch (ControlException e) {
					Log.exception(this, METHOD, e);
					// A failed box name lookup is logged, not fatal. The role change is then sent
					// with a null target.
					target = null;
				}	
				
				CmdResult cmdResult;
				if(isInHyperswapMode()) {
					cmdResult = secondaryClient.changeConsistencyGroupHyperswapRole(xivSecondaryCG.getCGroupName(), XIVMirrorRole.Master, target);
				} else {
					cmdResult = secondaryClient.changeConsistencyGroupMirrorRole(xivSecondaryCG.getCGroupName(), XIVMirrorRole.Master, target);
				}
				
				if(!cmdResult.isSuccessful()) {
					Log.exit(this, METHOD, "Changing role on Secondary Consistency Group failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}			
				
				//delete the cg mirror
				cmdResult = deleteConsistencyGroupMirrors(pairsInCG,cmdDate);
				if(!cmdResult.isSuccessful()) {
					Log.exit(this, METHOD, "Deleting consistency group mirror failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}			

                /*
				 * remove the secondary volumes from this cg again.
				 */
				cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG,
						cmdDate);
				if(!cmdResult.isSuccessful()) {
					Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}			

			}			

			// The secondary group is deleted only after its volumes have been removed.
			CommandResult deleteResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
			if (!deleteResult.isSuccessful()) {
				Log.exit(this, METHOD, "Deleting Consistency Group on secondary storage system failed");
				return returnCmdFailed(pairs, resultPack, deleteResult);
			}
		} //end if we should remove the secondaries cg


		//remove the record of the primary cg and secondary cg in the session row.
		savePrimaryConsistencyGroup(null);
		saveSecondaryConsistencyGroup(null);
		/*
		 * update each pair in the DB with the currentStatus of the volume
		 */
		updatePairsInDB(pairs);


		//if hyperswap option is enabled, then turn off the IOS state.
		if (isHyperswapOptionEnabled(getSequenceName())) {
			// Start set this state to HS_Disabled. Terminate turns it off completely.
			getStateMgr().setIOSStateForSequence(sequenceName,SequenceInfo.IOSLoadState.TurnedOff);
		}

		Log.exit(this, METHOD);
		return resultPack.cmdExit();
	}



	/**
	 * There is no Consistency Group name for setUserDefinedCGName for this session type.
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String userDefinedCGName)
	throws ControlException {
		// Callers get null here, not an empty collection.
		return null;
	}

}
