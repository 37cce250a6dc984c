package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Handles remote-copy pair events, deletion and activation for XIV mirrors. Pair state is changed
 * through PairExtended and written back with updatePairsInDB.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {

	/*
	 * Consistency Group Mirror Deletion Methods
	 */

	/**
	 * The consistency group mirror was deleted.  We need to check if we finished deleting all the mirrors
	 */
	protected StateChangeEvent handleCGMirrorDeletedEvent(XIVConsistencyGroupEvent event) {
		String METHOD = "handleCGMirroDeletedEvent";
		Log.entry(this, METHOD, event);

		StateChangeEvent sce = null;

		//get the mirror status to see if it still exists.  If so, we won't be updating the pairs
		//in the driver.  If not, we will mark all the pairs in the driver as defined.
		XIVMirror primaryMirror = null;
		try{
			// If the mirror status cannot be read, no pair is changed and no event is raised.
			primaryMirror = getPrimaryCGMirrorStatus();
		}catch(ControlException controlEx){
			Log.exception(this, METHOD, controlEx);
			return null;
		}

		Date date = new Date();
		//if no cg mirror control exists, then mark all pairs as defined
		if(primaryMirror == null){
			Log.debug(this, METHOD, "Primary mirror is not found on the hardware.");
			Collection<PairExtended> allPairsInDriver = getPairsInDriver();
			Collection<PairExtended> pairsMarkedAsInCG = PairCollections.getPairsInCG(allPairsInDriver);


			for(PairExtended pEx : pairsMarkedAsInCG) {
				//set the state
				pEx.setNewState("Defined");
				pEx.setNewIsConsistent(false);
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsInHWConsistencyGroup(false);
				//if pair was already defined, reset most recent msg Id
				if("Defined".equals(pEx.getState()) ||
						"Defined".equals(pEx.getPendingState())){
					// A pair that was already Defined still gets its message ID refreshed.
					pEx.setNewMsgID("IWNR2072E", date);
				}
			}

			updatePairsInDB(pairsMarkedAsInCG);

			//if we marked all pairs in the driver as defined
			if(pairsMarkedAsInCG.size() == allPairsInDriver.size()){
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Defined");
			}
		}else {
			Log.debug(this, METHOD, "Mirror Exists, not doing anything for the time being.");
		}


		Log.exit(this, METHOD, sce);
		return sce;
	}


	/**
	 * Decides whether the pair's relationship state allows it to join the consistency group now.
	 */
	protected abstract boolean isPairReadyToAddToCG(PairExtended pEx, XIVContinuousRelationship r);

	/**
	 * Get and update with the results of the event the relationship that corresponds to the provided pair.
	 *
	 * @param pair
	 *            - The pair to get and update.
	 * @return The most recent information about the specified pair from the storage systems under control by this
	 *         XIVBaseDriver and reflect the event condition.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState) {
		String METHOD = "changePairState";
		Log.entry(this,METHOD, getSequenceName());


		//check the relationship information
		XIVVolumeIdentification source = (XIVVolumeIdentification) newRelState.getSource();
		XIVVolumeIdentification target = (XIVVolumeIdentification) newRelState.getTarget();
		//just for tracing
		String[] relInfo = new String[]{
				"source: " + source + " ("+ source.getName() + ")",
				"target: " + target + " ("+ target.getName() + ")",
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"Sequence for pair: " + getSequenceName()
		};
		Log.trace(this, METHOD, "Relationship Information:", relInfo);

		//instantiate the state change event to return
		StateChangeEvent sce = null;

		//cast the relationship to a ContinuousRelationship
		XIVContinuousRelationship relationship = (XIVContinuousRelationship) newRelState;

		// Pairs already in the hardware consistency group follow the group, so their events are
		// ignored. The one exception is a multi-target pair still marked Preparing, which must be
		// processed so it can be added to the group.
		if(pair.getIsInHWConsistencyGroup()){
			//if this is in a multi-target scenario where the pair was already in a cg, but got
			//suspended because a cg wasn't ready for the pair to add.  When the data became in
			//sync again on the second hop, and we get a preparing event, we need to process 
			//the event so we can add the pair to the consistency group.
			if(isMTRules() && "Preparing".equals(pair.getState())){
				Log.trace(this, METHOD, "Pair was already in the hardware consistency group but the pair state was Preparing");
			}else{
				Log.exit(this, METHOD, "Pair is in the hardware consistency group. Not processing event.");
				return sce;
			}
		}
		
		PairExtended pEx = new PairExtended(pair);

		Collection<PairExtended> pExs = Collections.singleton(pEx);

		//the event does not match the expected state - confirm it on the hardware
		if(!pEx.getPendingState().equals(relationship.getPairState()) && !pEx.getState().equals(relationship.getPairState())){
			Log.trace(this, METHOD, "Event was not expected - requerying the hardware to confirm status.");
			//get the relationship state again
			Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pExs, pEx.getDirection());
			XIVContinuousRelationship r = hwQueryMap.get(pEx);
			// If the requery finds nothing, the state from the event is still used.
			if(r == null){
				Log.error(this, METHOD, "Unable to find relationship - an error occurred confirming event.");
			}else{
				Log.trace(this, METHOD, "Updated relationship info: HW event state: " + r.getPairState());
				relationship = r;
			}

			//before we do anything, get the state of the pair again.  If anything in the system has changed the pair status while
			//we were doing this, then we don't want to process the trap (the state may have changed to something
			//this trap doesn't care about - say, by disconnect pairs or resume pairs at target (suspended -> target available)).
			PairLocal updatedPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), getSessionName());
			// Compare against a fresh database read, because a command such as a resume at target
			// may have moved the pair while the hardware was being requeried.
			if(!pEx.getState().equals(updatedPair.getState())){
				Log.trace(this, METHOD, "Some other code changed the pair state - dropping event. " + pair.getSourceID());
				return sce;
			}

			//if not, set the pair with the fresh copy
			pEx = new PairExtended(updatedPair);
			pExs = Collections.singleton(pEx);
		}

		//retrieve current mirror role @secondary
		XIVMirror secMirror = null;
		try{
			secMirror = getSecondaryMirrorStatus(pEx);
		}catch(ControlException cex){
			Log.exception(this, METHOD, cex);
		}

		if("Preparing".equals(relationship.getPairState()) ||
		   "Prepared".equals(relationship.getPairState())){

			//Something happened that caused the storage system to suspend the pair.
			//Now that the data is in sync, we need to add it to the consistency group
			if("Suspended".equals(pEx.getState()) || "Target Available".equals(pEx.getState())){
				//it will set it to prepared if it was ready to be added to the cg, or it will stay in preparing
				pEx.setNewState("Preparing");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(true);
				pEx.setNewMsgID("IWNR2077I", new Date());
				pEx.setNewPendingState("Prepared");
			}

			//pair can now be added to the consistency group
			if(isPairReadyToAddToCG(pEx, relationship)){
				Log.debug(this, METHOD, "Adding pair to consistency group...");
				// A pair added to the group stays Preparing, with pending Prepared, until a
				// Prepared event arrives.
				if(addVolumeMirrorsToCG(pExs, new Date()).isSuccessful()){
					if("Prepared".equals(relationship.getPairState())){
						Log.debug(this, METHOD, "Already in the hw consistency group - marking pair as prepared ");
						pEx.setNewState("Prepared");
						pEx.setNewIsConsistent(true);
					}
				}
			}else if(isMTRules() && pEx.getIsInHWConsistencyGroup() && "Prepared".equals(relationship.getPairState())){
				Log.debug(this, METHOD, "Already in the hw consistency group - marking pair as prepared ");
				pEx.setNewState("Prepared");
				pEx.setNewIsConsistent(true);
			}

		}else if (isUnexpectedSuspend(pair, relationship)){
			Log.debug(this, METHOD, "Marking pair suspended");
			if("Target Available".equals(pEx.getState())){
				Log.debug(this, METHOD, "pair is target available, not changing to suspended.");
			}else if(secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole())){
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");

				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");	
			}else{
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				PairCollections.setSuspendedMessageOnPair(pEx, relationship.getMirror(), new Date());
			}
		}else if (isExpectedSuspend(pair, relationship)){
			Log.debug(this, METHOD, "Checking if pair is Target Available");
			if(secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole()) && !"Target Available".equals(pEx.getState())){
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");	
			}
			//if the newStatus is defined - and we weren't expecting it
		}else if(isUnexpectedDefined(pair, relationship)){
			Log.debug(this, METHOD, "Marking pair defined");
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");	
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(false);
			pEx.setNewMsgID("IWNR2072E", new Date());
		}

		// The state change event is built only if the database update succeeded; otherwise null is
		// returned.
		if(updatePairsInDB(pExs)){
			sce = new StateChangeEvent(null, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(),
					!pEx.getLastResult().isSuccessful(), pEx.getTimestamp(), 
					pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), pEx.isNewMsgIDSuccess(), pEx.getNewTimestamp());
		}

		Log.exit(this, METHOD);
		return sce;
	}

	protected boolean isExpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState) {
		// Both the stored state and the hardware state must be Suspended. A disconnect alone does
		// not qualify here.
		if("Suspended".equals(pair.getState()) &&
				"Suspended".equals(newRelState.getPairState())){
			return true;
		}

		return false;

	}

	protected boolean isUnexpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState) {
		// A disconnected link counts as suspended even when the reported pair state is not
		// Suspended.
		boolean relationshipIsSuspended = "Suspended".equals(newRelState.getPairState()) ||
										  !newRelState.isConnected();
		if(!relationshipIsSuspended){
			return false;
		}

		// The suspend is expected when the pair is, or is heading to, Defined or Suspended.
		if(!"Defined".equals(pair.getState()) &&
				!"Suspended".equals(pair.getState()) && 
				!"Suspended".equals(pair.getPendingState()) &&
				!"Defined".equals(pair.getPendingState())){
			return true;
		}

		return false;
	}

	protected boolean isUnexpectedDefined(PairLocal pair, XIVContinuousRelationship relationship) {
		boolean relationshipIsDefined = "Defined".equals(relationship.getPairState());
		if(!relationshipIsDefined){
			return false;
		}
		
		// A Target Available pair with pending Tgt_Defined is expected to become Defined.
		if("Target Available".equals(pair.getState()) && "Tgt_Defined".equals(pair.getPendingState())){
			return false;
		}
		
		
		if(!"Defined".equals(pair.getState()) && !"Defined".equals(pair.getPendingState())){
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		String METHOD = "deletePair";
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());

		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);

		return deletePairs(pairs, flags, timestamp);
	}


	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		String METHOD = "deletePairs";
		Log.entry(this, METHOD, flags.toString());

		// One parsed date stamps every message and result of this delete.
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		XIVConsistencyGroup xivConsistencyGroup = null;
		XIVConsistencyGroup xivSecondaryCG = null;
		// Command Result objects
		ResultPackage resultPack=new ResultPackage(cmdDate);

		//reference pairs
		ArrayList<PairExtended> pairCollection = new ArrayList<PairExtended> (pairs.size());
		ArrayList<PairExtended> pairsToRemoveFromGroup = new ArrayList<PairExtended>( pairs.size() );


		//determine if there are any pairs that are active.  If so, then we will deactivate and delete.
		//otherwise, just delete
		boolean activePairs=false;

		//reference pairs
		for (PairLocal pair : pairs)
		{
			PairExtended pEx = new PairExtended(pair);

			//add to the pair collection for processing
			pairCollection.add(pEx);

			//if it is in a consistency group, add it for future processing
			if( pEx.getIsInHWConsistencyGroup() ){
				pairsToRemoveFromGroup.add(pEx);
			}

			// A pair that is Defined and not part of a multisite setup has nothing on the hardware
			// and only gets the delete message. Any other pair sends the whole batch through the
			// hardware steps.
			if( "Defined".equals(pair.getState()) &&
					!isPartOfMultisite()){
				//PairState in RM is defined and not part of multisite
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			}else {
				activePairs=true;
			}
		}

		//Step 1. remove pairs from consistency group
		//Step 2. deactivate volume mirrors in storage
		//Step 3. delete multi target volumes
		//Step 4. delete volume mirrors 
		//Step 5. delete snapshots associated with volume mirrors
		//Step 6. unlock secondary volumes
		//Steps 2 to 6 are skipped for a soft delete
		//Step 7. delete last pair
		if(activePairs){

			//STEP 1: REMOVE VOLUMES FROM CG ON PRIMARY AND SECONDARY STORAGE
			if(pairsToRemoveFromGroup.isEmpty() == false ){
				//get the consistency groups and resolve their names on the hardware
				xivConsistencyGroup = getPrimaryConsistencyGroup();
				xivSecondaryCG = getSecondaryConsistencyGroup();
				String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
				// The secondary group is renamed only when the primary group's name on the
				// hardware differs from the stored one.
				if(!primaryGroup.equals(xivConsistencyGroup.getCGroupName())){
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
				CmdResult cmdResult = removeVolumesFromCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Removing pair from consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
				
				cmdResult = removeVolumesFromSecondaryCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Removing pair from secondary consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
			}

			//if this is a soft delete, don't actually delete the mirrors
			if(!flags.getSoftDelete()){
				//STEP 2: DEACTIVATE VOLUME MIRRORS
				CmdResult cmdResult = deactivateVolumeMirrors(pairCollection, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Deactivating volume mirror failed");
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}

				//STEP 3: DELETE MULTI TARGET VOLUMES
				if(isMTRules()){
					deleteMultisiteVolumes(pairCollection);
				}

				//STEP 4: DELETE VOLUME MIRRORS
				if(!deleteVolumeMirrors(pairCollection, cmdDate)){
					updatePairsInDB(pairCollection);
					Log.exit(this, METHOD, "Deleting volume mirror failed");
					return cmdExit(pairCollection, resultPack).toArray(new CmdResult[0]);
				}

				IXIVHardwareClient primaryClient = getPrimaryHWClient();
				IXIVHardwareClient secondaryClient = getSecondaryHWClient();
				//STEP 5: DELETE SNAPSHOTS
				for (PairExtended pair : pairCollection){
					//set source / target names according to the sequence direction.
					String sourceName = getSourceVolumeName(pair);
					String targetName = getTargetVolumeName(pair);

					//STEP 5.1 delete volume's mirror snapshots on primary storage system
					//get snapshots
					XIVQuerySnapshotResult xivQuerySnapshotResult = primaryClient.querySnapshots(sourceName);
					//get only mirror snapshots on source name
					Collection<String> volumes = new ArrayList<String>();
					Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
					// Only mirroring snapshots are removed. Other snapshots of the volume are left
					// alone.
					for(XIVVolume xivVolume: snapshots){
						if(isMirroringSnapshot(xivVolume) == true){
							volumes.add(xivVolume.getName());
						}
					}
					CommandResult commandResult = primaryClient.deleteSnapshot(volumes);
					if(!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, cmdResult);
					}


					//STEP 5.2 delete volume's mirror snapshots on secondary storage system
					xivQuerySnapshotResult = secondaryClient.querySnapshots(targetName);
					//get only mirror snapshots on target name
					volumes = new ArrayList<String>();
					snapshots = xivQuerySnapshotResult.getSnapshots();
					for(XIVVolume xivVolume: snapshots){
						if(isMirroringSnapshot(xivVolume) == true){
							volumes.add(xivVolume.getName());
						}
					}

					commandResult = secondaryClient.deleteSnapshot(volumes);
					if(!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, cmdResult);
					}
				}

				//STEP 6: UNLOCK SECONDARY VOLUMES
				unlockSecondaryVolumes(pairCollection, cmdDate);
			}

			//STEP 7: DELETE LAST PAIR
			int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			Log.trace(this, METHOD, "NumpairsInDriver: " + numPairsInDriver + " pairs.size(): " + pairs.size() );
			// The count is read before the pairs are updated in the database, so the pairs being
			// deleted are still counted. For example, 3 pairs in the driver and 3 being deleted
			// means this is the last pair.
			boolean isLastPair = numPairsInDriver == pairs.size();
			// The consistency group objects are fetched only in step 1, so the group and its
			// mirror are torn down only when at least one deleted pair was in the hardware
			// consistency group.
			if(isLastPair && xivConsistencyGroup != null){
				CmdResult cmdResult = deleteLastPair(pairCollection, xivConsistencyGroup, xivSecondaryCG, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD);
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}
			}



		}

		updatePairsInDB(pairCollection);
		//set the delete message on all pairs
		for(PairExtended pEx: pairCollection ){
			pEx.setNewMsgID("IWNR2002I", cmdDate); 
		}
		

		//invert states if we need to
		boolean sequenceDirection = getSequenceDirection();
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairCollection, true, new ArrayList<>(), cmdDate, sequenceDirection);
	}

	protected String getSourceVolumeName(PairLocal pair) {
		// A true direction means the stored source is the primary volume. A false direction swaps
		// source and target.
		if(getSequenceDirection()){
			return pair.getSourceNickname();
		}else{
			return pair.getTargetNickname();
		}
	}

	protected String getTargetVolumeName(PairLocal pair) {
		if(getSequenceDirection()){
			return pair.getTargetNickname();
		}else{
			return pair.getSourceNickname();
		}
	}

	/**
	 * Zero copysets also counts as the last pair.
	 */
	protected boolean isLastPair() {
		int pairs = getStateMgr().getNumCopysets();
		return pairs <= 1;
	}




	private CmdResult deleteLastPair( ArrayList<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup,  XIVConsistencyGroup xivSecondaryCG, Date cmdDate) throws ControlException {
		String METHOD = "deleteLastPair";

		//STEP 7.1: DEACTIVATE CG MIRROR
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairs, xivConsistencyGroup, cmdDate, true);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deactivating consistency group failed");

			return cmdResult;
		}

		//if the pair is failed over, deactivate the cg at the secondary storage system as well 
		boolean deactivateCGAtSecondary=false;
		for (PairExtended pEx : pairs){
			// A single failed-over pair is enough to require deactivating the group on the
			// secondary as well.
			if("Target Available".equals(pEx.getState())){
				deactivateCGAtSecondary=true;
			}
		}

		if(deactivateCGAtSecondary){
			//STEP 7.2 DEACTIVATE SECONDARY CG MIRROR
			cmdResult = deactivateConsistencyGroupMirror(pairs, xivSecondaryCG, cmdDate, false);
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
				return cmdResult;
			}
		}

		//clean up multisite consistency groups prior to attempting delete
		deleteMultisiteConsistencyGroups(xivConsistencyGroup, xivSecondaryCG);

		//STEP 7.3: DELETE CG MIRROR
		cmdResult = deleteConsistencyGroupMirrors(pairs, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
			return cmdResult;
		}

		//STEP 7.4: DELETE PRIMARY CG
		cmdResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group on primary storage system failed");
			return cmdResult;
		}

		//STEP 7.5: DELETE SECONDARY CG
		cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group on secondary storage system failed");
			return cmdResult;
		}

		if( isInHyperswapMode() ){
			turnOffHyperswapMode();
		}
		// These flags are reset only after every teardown step has succeeded. Any earlier failure
		// returns with them unchanged.
		setPartOfMultisite(false);
		setIsMirrorStandby(false);

		return cmdResult;
	}

	protected void startDefinedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException {
		String METHOD = "startDefinedPairs";
		Log.entry(this, METHOD);

		//no pairs
		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs");
			return;
		}

		//create/format target volumes if we need to
		ArrayList<PairExtended> pairsToActivate = createDefinedPairs(pairs, cmdDate);

		//activate the pairs
		this.activateVolumeMirrors(pairsToActivate, cmdDate);

		Log.exit(this, METHOD);
	}

	protected ArrayList<PairExtended> createDefinedPairs(Collection<PairExtended> pairs, Date cmdDate)
			throws ControlException {
		String METHOD = "createDefinedPairs";
		Log.entry(this, METHOD);

		ArrayList<PairExtended> pairsToActivate = new ArrayList<PairExtended>();

		//no pairs
		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs");
			return pairsToActivate;
		}

		//create the volume mirrors
		createVolumeMirrors(pairs, cmdDate);

		//try again if any errors
		unlockTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);

		formatTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);


		//activate the pairs whose mirror was created and that are neither defined nor target available now
		for (PairExtended pEX : pairs){
			// Only pairs whose latest message shows a created mirror are activated, and only if
			// creation did not leave them Defined or Target Available.
			if( (   "IWNR2511I".equals(pEX.getMostRecentMsgID()) ||
					"IWNR2510I".equals(pEX.getMostRecentMsgID())   )  && 
					!"Defined".equals(pEX.getNewState()) &&
					!"Target Available".equals(pEX.getNewState())) {
				pairsToActivate.add(pEX);
			}
		}


		Log.exit(this, METHOD);
		return pairsToActivate;
	}

	
	
	
}
