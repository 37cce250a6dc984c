package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.replication.hw.xiv.XIVClient;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Base driver that turns XIV consistency group events into pair state updates and session state
 * change events. Subclasses decide when a mirror counts as prepared and may fill in the RPO hooks.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {
	
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		
		String METHOD = "changeConsistencyGroupState";
		Log.entry(this, METHOD, event);
		
		if (!(event instanceof XIVConsistencyGroupEvent)) {
			Log.exit(this, METHOD, "Not an XIVConsistencyGroupEvent.");
			return null;
		}
		
		if (!(getStateMgr().isSequenceParticipating(getSequenceName()))){
			Log.exit(this, METHOD, "Sequence is not currently participating so ignore the cg event");
			return null;
		}
		
		StateChangeEvent sce = null;
		XIVConsistencyGroupEvent xivEvent = (XIVConsistencyGroupEvent) event;
		Log.debug(this, METHOD, "event type: " + xivEvent.getConsistencyGroupEventType());
		switch(xivEvent.getConsistencyGroupEventType()) {
			case ACTIVATED: sce = handleConsistencyGroupActivatedEvent(xivEvent);
							break;
			case DEACTIVATED: sce = handleConsistencyGroupDeactivatedEvent(xivEvent);
							  break;
			// falls through to the sync ended handling
			case RPO_OK: this.removeAnyRpoLaggingMessage();
			case SYNC_ENDED:
			case CONVERT_TO_HA_END: sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
									break;
			case MEMBER_DELETED:
			// The cast through Object compiles whatever the type relation is, but it throws
			// ClassCastException at runtime if the event object is not a member changed event.
			case MEMBER_ADDED: sce = handleMemberChangedEvent((XIVConsistencyGroupMemberChangedEvent) (Object) xivEvent);
							   break;
			case RENAMED: this.handleCGRenamedEvent((XIVConsistencyGroupRenameEvent) (Object) xivEvent);
						  break;
			case MIRROR_DELETED: sce = this.handleCGMirrorDeletedEvent(xivEvent);
								 break;
			// The lagging hook runs first. Then the group is re-checked exactly as for sync ended,
			// so a lagging group can still be marked Prepared.
			case RPO_LAGGING: this.handleRpoLagging();
							  sce = this.handleConsistencyGroupSyncEndedEvent(xivEvent);
							  break;
							  
			case REVERSE_ROLES_TO_MASTER: sce = handleCGMirrorReverseRolesEvent(xivEvent);
										  break;
			case FAILOVER:
			case ROLES_TO_MASTER:
			case MULTISITE_SWITCH_ROLES_TO_MASTER: 
								 sce = handleConsistencyGroupSwapEvent(xivEvent);
								  break;
								  
			case CONVERT_TO_MIRROR: sce = this.handleConvertToMirrorEvent(xivEvent);
									break;
			case CONVERT_TO_HA_START: sce = this.handleConvertToHAStartEvent(xivEvent);
									  break;
			case HA_ENABLED: 
			case QW_COMM_UP: sce = this.handleHyperswapEnabledEvent(xivEvent);
							 break;
			case HA_DISABLED: 
			case QW_COMM_DOWN: sce = this.handleHyperswapDisabledEvent(xivEvent);
							   break;
			default: Log.debug(this, METHOD, "Not handling event type: " + xivEvent.getConsistencyGroupEventType());
				break;
		}
		
		return sce;
	}
	
	/**
	 * Empty hook. Subclasses override it to react to RPO lagging.
	 */
	protected void handleRpoLagging() {
		
	}
	
	/**
	 * Empty hook. It runs before sync ended handling when the RPO is back within limits.
	 */
	protected void removeAnyRpoLaggingMessage() {
		
	}
	
	
	
	/*================================================================================================================*
	 * This method is responsible for the following:                                                                  *
	 *       1) Getting both the primary and secondary mirrors to determine the status                                *
	 *       2) If the primary CG is prepared and the state field is not so, update the state                         *
	 *       3) If all pairs are in the CG and it is prepared and HA failover capable, enable hyperswap               *
	 *----------------------------------------------------------------------------------------------------------------*/
	protected StateChangeEvent handleConsistencyGroupActivatedEvent(XIVConsistencyGroupEvent xivEvent){
		
		String METHOD = "handleConsistencyGroupActivatedEvent";
		Log.entry(this, METHOD, xivEvent);
		StateChangeEvent sce = null;
		//This get the pairs defined in the pair table
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		//Get the pairs belonging to this CG
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		//Query CG to find out if current CG is prepared or not 
		XIVMirror primaryMirror, secondaryMirror;
		try {
			// If either query fails, the event is dropped and no pair is touched.
			primaryMirror = getPrimaryCGMirrorStatus(); secondaryMirror =getSecondaryCGMirrorStatus();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
			Log.exit(this, METHOD, "Unable to handle cg mirror status");
			return null;
		}
		
		// An inactive primary means a later deactivation has overtaken this event. Updating pairs
		// here would undo the suspension.
		if (!primaryMirror.isActive()) {
			Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
			return null;
		}
		
		Date timestamp = new Date();
		boolean isPrepared = isMirrorPrepared(primaryMirror);
		boolean isFailoverCapable = isHAFailoverCapable(secondaryMirror);
		
		// Pairs already Prepared are left alone in both branches, so this handler never demotes a
		// Prepared pair to Preparing.
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			
			//-----------------------------------------------\
			//If cg is not prepared, pairs in CG must be preparing
			//-----------------------------------------------/
			if (!isPrepared && !"Prepared".equals(pEx.getState())) {
				pEx.setNewState("Preparing");
				pEx.setNewPendingState("Prepared");
				pEx.setNewIsConsistent(false);
				pEx.setNewIsShadowing(true);
				pEx.setNewTimestamp("");
				pEx.setNewMsgID("IWNR2077I", timestamp);
			}
			//-------------------\
			//If prepared, pairs under this CG must be prepared
			//-------------------/
			else if (isPrepared && !"Prepared".equals(pEx.getState())) {
				pEx.setNewState("Prepared");
				pEx.setNewPendingState("");
				pEx.setNewIsConsistent(true);
				pEx.setNewIsShadowing(true);
				pEx.setNewTimestamp("");
				pEx.setNewMsgID("IWNR2076I", timestamp);
			}			
		}
		
		updatePairsInDB(pairsInCG);
		
		// The ALL event and hyperswap enabling happen only when every pair in the driver is in the
		// CG. For example, with 5 pairs in the driver and 4 in the CG, this returns null and
		// hyperswap stays off.
		if (pairsInDriver.size() == pairsInCG.size()) {
			String state = isPrepared ? "Prepared" : "Preparing";
			sce = new StateChangeEvent("ALL " + getSequenceName() + state);
			
			//the group is prepared and HA failover capable, enable hyperswap
			if (isPrepared && isFailoverCapable){
				enableHyperswapCmd();
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;

		
	}
	
	protected StateChangeEvent handleConsistencyGroupDeactivatedEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleConsistencyGroupDeactivatedEvent";
		Log.entry(this, METHOD, xivEvent);
		
		//if the event cg is the secondary, drop it
		if (xivEvent.getXIVConsistencyGroup().equals(getSecondaryConsistencyGroup())){
			Log.exit(this, METHOD, "Deactivation event is from the secondary, drop it.");
			return null;
		}
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		if (primaryGroup == null) {
			Log.exit(this, METHOD, "Deactivation event occurred but the primary group is null, terminate prior?");
			return null;
		}
		
		String primaryCGName = primaryGroup.getCGroupName();
		
		XIVQueryMirrorResult result;
		
		// In hyperswap mode the group has to be queried through the hyperswap query instead of the
		// mirror query.
		if (isInHyperswapMode()){
			result = getPrimaryHWClient().queryConsistencyGroupHyperswap(primaryCGName);
		} else {
			result = getPrimaryHWClient().queryConsistencyGroupMirror(primaryCGName);
		}
		
		// The event is thrown out only when the query succeeds and shows an active mirror. A
		// failed query still goes on to suspend the pairs.
		if (result.isSuccessful() && result.getMirror() != null && result.getMirror().isActive()) {
			Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
			return null;
		}
		
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		Date timestamp = new Date();
		String formattedTimestamp = RMUtil.getFormattedDate(timestamp);
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			// Defined, Suspended and Target Available pairs keep their state.
			if (!"Defined".equals(pEx.getState())) {
				if (!isPairSuspendedOrTargetAvailable(pEx)) {
					// The suspended message is set only on the first transition, so repeated
					// deactivations do not restamp it.
					if (!"Suspended".equals(pEx.getPendingState()) && !"Suspended".equals(pEx.getState())) {
						PairCollections.setSuspendedMessageOnPair(pEx, result.getMirror(), timestamp);
					}
					pEx.setNewState("Suspended");
					pEx.setNewTimestamp(formattedTimestamp);
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
				}
			}
		}

		updatePairsInDB(pairsInCG);
		
		Collection<PairExtended> pairsShadowingNotInCG = PairCollections.getPairsShadowingAndNotInCG(pairsInDriver);
		StateChangeEvent event;
		// Unlike activation, the ALL event here needs no pair that is shadowing outside the CG,
		// not an exact size match.
		if (pairsShadowingNotInCG.isEmpty()) {
			event = new StateChangeEvent("ALL " + getSequenceName() + "Suspended");
		} else {
			event = null;
		}
		
		//on deactivation turn off hyperswap if the option is enabled
		if (isHyperswapOptionEnabled(getSequenceName())) {
			disableHyperswapMode();
		}
		
		Log.exit(this, METHOD, event);
		return event;
	}
	
	/**
	 * True only for the states Suspended or Target Available.
	 */
	protected <P extends PairLocal> boolean isPairSuspendedOrTargetAvailable(P pair) {
		return "Suspended".equals(pair.getState()) || "Target Available".equals(pair.getState());
	}
	
	
	
	protected StateChangeEvent handleConsistencyGroupSyncEndedEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleConsistencyGroupSyncEndedEvent";
		Log.entry(this, METHOD, xivEvent);
		
		StateChangeEvent sce = null;
		XIVMirror primaryCGMirror = null;
		XIVMirror secondaryCGMirror = null;
		
		try {
			primaryCGMirror = getPrimaryCGMirrorStatus();
			secondaryCGMirror = getSecondaryCGMirrorStatus();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
			Log.exit(this, METHOD, "Error when querying, drop event");
			return sce;
		}
		
		Log.debug(this, METHOD, "Current sync state is: " + primaryCGMirror.getSyncState());
		if (isMirrorPrepared(primaryCGMirror)) {
			// This overwrites every pair in the CG, already Prepared ones included, with message
			// IWNR2076I. Hyperswap is enabled only when an ALL event came back, that is, when
			// every pair in the driver is in the CG.
			sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I", new String[0]), "", true, true);
			if (sce != null) {
				//the group is prepared, enable hyperswap if HA failover capable
				if (isHAFailoverCapable(secondaryCGMirror)){
					enableHyperswapCmd();
				}				
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
		
	}
	
	protected StateChangeEvent handleCGMirrorReverseRolesEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleCGMirrorReverseRolesEvent";
		Log.entry(this, METHOD, xivEvent);
		
		StateChangeEvent sce = null;
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		Date timestamp = new Date();
		XIVMirror primaryMirror = null, secondaryMirror = null;
		
		try {
			primaryMirror = getPrimaryCGMirrorStatus();
			secondaryMirror = getSecondaryCGMirrorStatus();			
		} catch (ControlException cex) {
			Log.debug(this, METHOD, "Either the primary or secondary mirror does not exist.");
			Log.exception(this, METHOD, cex);
			return null;
		}
		
		// Both sides being Master means neither is copying, so every pair not already Target
		// Available or Defined becomes Target Available.
		if (XIVMirrorRole.Master == primaryMirror.getCurrentRole() && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {
			for (PairExtended pEx : pairsInCG) {
				if (pEx == null) continue;
				if (!isPairTargetAvailableOrDefined(pEx)) {
					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
					pEx.setNewMsgID("IWNR2746E", timestamp);	
				}
			}
			updatePairsInDB(pairsInCG);
			if (pairsInDriver.size() == pairsInCG.size()) {
				String state = "Target Available";
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Target Available");
				
			}
		}
		
		/*The secondary mirror is now master and the primary is slave: the roles have been reversed */
		if (XIVMirrorRole.Master == secondaryMirror.getCurrentRole() && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()) {
		    // Read before the pairs are flipped. The switch event below uses this old value, so
		    // true gives "Switch to H2H1".
		    boolean direction = getSequenceDirection();
			// Pairs are rewritten only while the reversed mirror is not yet prepared. A prepared
			// mirror just gets the switch event.
			if (!isMirrorPrepared(secondaryMirror)) {
				
				if (isInHyperswapMode()){
					disableHyperswapMode();
				}
							
				if (isMirrorInitializing(secondaryMirror)) {
					
					for (PairExtended pEx : pairsInCG) {
						pEx.setNewState("Preparing");
						pEx.setNewPendingState("");
						pEx.setNewIsShadowing(true);
						//the roles are reversed, so flip the direction
						pEx.setNewDirection(!direction);
					}
					
				} else {
					for (PairExtended pEx : pairsInCG) {
						pEx.setNewState("Suspended");
						pEx.setNewPendingState("");
						pEx.setNewIsShadowing(false);
						pEx.setNewDirection(!direction);
					}
				}
				
				updatePairsInDB(pairsInCG);
						
			}
			
			if (direction) {
				sce = new StateChangeEvent("Switch to H2H1", true);
			} else {
				sce = new StateChangeEvent("Switch to H1H2", true);
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
		
	}
	
	
	/**
	 * Decides whether the given mirror counts as prepared. Every activation, sync ended and role
	 * reversal decision rests on it.
	 */
	protected abstract boolean isMirrorPrepared(XIVMirror primaryCGMirror);
	
	
	/**
	 * Sets the same values on every pair in the CG, taking the message key and date from
	 * lastResult. It returns an ALL event only when every pair in the driver is in the CG, and
	 * null otherwise.
	 */
	protected StateChangeEvent updateAllPairStatesInCG(String state, CmdResult lastResult, String pendingState, boolean isConsistent, boolean isShadowing) {
		StateChangeEvent event;
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			pEx.setNewState(state);
			pEx.setNewPendingState(pendingState);
			pEx.setNewIsConsistent(isConsistent);
			pEx.setNewIsShadowing(isShadowing);
			pEx.setNewMsgID(lastResult.getMsgKey(), lastResult.getBaseDate());
		}
		
		updatePairsInDB(pairsInCG);
		
		if (pairsInCG.size() == pairsInDriver.size()) {
			event = new StateChangeEvent("ALL " + getSequenceName() + state);
		} else {
			event = null;
		}
		return event;
	}
	
	/*================================================================================================================*
	 * Event handlers
	 *----------------------------------------------------------------------------------------------------------------*/
	
	protected StateChangeEvent handleMemberChangedEvent(XIVConsistencyGroupMemberChangedEvent xivEvent) {
		// Finds the local pair by source first and then by target. It returns null if neither
		// matches the volume.
		String METHOD = "handleMemberChangedEvent";
		Log.entry(this, METHOD, xivEvent);
		XIVVolume vol = xivEvent.getVolume();
		
		//-------------------------------------------------------------------------------------------------------------\
		//Need to build up Element ID for volume to find the pair locally
		//-------------------------------------------------------------------------------------------------------------/
		String systemName = xivEvent.getConsistencyGroup().getSystemName();
		String productID = null;
		try {
			XIVManager xmgr=CSM.getXivHwMgr();
			IXIVHardwareClient xhwclient  = xmgr.findXIVHardwareClient(systemName);
			XIVClient xivClient = xhwclient.getXivClient();
			// On any lookup failure productID stays null and the element ID is still built with
			// it.
			productID = xivClient.getProductID();
		}
		catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}
		
		String volElementID = XIVElementCreator.buildVolumeElementID(systemName, vol.getId(), productID);
		PairLocal pl = Repository.pair.findPairBySourceAndSequence(volElementID, getSessionName(), getSequenceName());
		if (pl == null){
			pl = Repository.pair.findPairByTargetAndSequence(volElementID, getSessionName(), getSequenceName());
		}
		if (pl == null) {
			Log.exit(this, METHOD, "Unable to find " + volElementID + " (" + vol.getName() + ") in the session." );
			return null;
		}
		
		PairExtended pEx = new PairExtended(pl);
		String pairTraceString = pEx.getSourceID() + " (" + pEx.getSourceNickname() + ") -> " +
								 pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";
		if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_DELETED) {
			if (pEx.getIsInHWConsistencyGroup()) {
				//--------------------------------------------------------------------------------------------------------------------------\       
				//query the hardware consistency group to confirm the pair was really removed from it
				//--------------------------------------------------------------------------------------------------------------------------/
				Log.debug(this, METHOD, "Pair " + pairTraceString + " may have been removed from cg...issuing query");
				
				// use the source volume ID if the sequence direction is set, otherwise the target volume ID
				String volumeID = getSequenceDirection() ? pEx.getSourceID() : pEx.getTargetID();
				// The hardware is checked because a delete event can be stale. If the volume is
				// still there, only the unchanged pair is saved.
				if (!this.isVolumeInCG(volumeID)) {
					Log.warning(this, METHOD, "Pair " + pairTraceString + " was removed from CG");
					pEx.setNewIsConsistent(false);
					pEx.setNewIsInHWConsistencyGroup(false);
					if (!"Defined".equals(pEx.getState())) {
						// Defined pairs get no error message.
						pEx.setNewMsgID("IWNR2514E", new Date());
					}
					// Only Prepared falls back to Preparing. Other states are kept.
					if ("Prepared".equals(pEx.getState())){
						pEx.setNewState("Preparing");
					}

				} else {
					Log.warning(this, METHOD, "Pair " + pairTraceString + " was NOT removed from CG.....possibly a stale event");
				}
			}else {
				Log.debug(this, METHOD, "Pair " + pairTraceString + " was already removed from the cg.");
			}
			
		} else if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_ADDED) {
			if (!pEx.getIsInHWConsistencyGroup()) {
				//--------------------------------------------------------------------------------------------\
				//If it was removed in the past and now added back, we should check to see if it is recoverable
				//--------------------------------------------------------------------------------------------/
				Log.debug(this, METHOD, "Pair " + pairTraceString + " was added to the cg");
				
				//---------------------------------------------------\
				//Query the pair on the hardware to verify its state
				//---------------------------------------------------/
				Map<PairExtended, XIVContinuousRelationship> pairMap = hwQueryPairs(Collections.singleton(pEx));
				XIVContinuousRelationship rel = pairMap.get(pEx);
				if (rel != null) {
					// A pair that is Defined on the hardware keeps its local values, including its
					// out-of-CG flag.
					if ("Defined".equals(rel.getPairState())) {
						//looks like we do not need to do anything here, the
						//defined pair state also means nothing happened
						Log.debug(this, METHOD, "Pair " + pairTraceString + " is defined on the hardware.");
					} else {
						pEx.setNewIsInHWConsistencyGroup(true);
						pEx.setLastResult(new CmdResult("IWNR2075I", 
														new String[] { sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName },
														new Date()));
						if ("Prepared".equals(rel.getPairState())) {
							pEx.setNewIsConsistent(true);
						} else {
							pEx.setNewIsConsistent(false);
						}
						// The local state is copied straight from the hardware state. Only
						// Prepared counts as consistent.
						pEx.setNewState(rel.getPairState());
					}
				} else {
					Log.warning(this, METHOD, "Something must have gone wrong, query failed?");
				}
				
			} else {
				Log.debug(this, METHOD, "Pair is already in consistency group");
			}
		}else {
			Log.warning(this, METHOD, "Unknown member change event: " + xivEvent.getConsistencyGroupEventType());
		}
		
		StateChangeEvent sce = null;
		// The same event is returned for adds and deletes, stale ones included, whenever the save
		// reports true.
		if (updatePairsInDB(Collections.singleton(pEx))) {
			sce = new StateChangeEvent(" COPYING BUT NOT RECOVERABLE");
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
	}
	
	
	/**
	 * Checks only the primary CG through the primary client. The argument is matched as an element
	 * ID.
	 */
	private boolean isVolumeInCG(String volumeElementID) {
		String METHOD = "isVolumeInCG";
		
		
		IXIVHardwareClient hwClient = getPrimaryHWClient();
		XIVQueryVolumeResult queryResult = hwClient.queryVolumes(getPrimaryConsistencyGroup());
		XIVVolume volume = queryResult.getVolumeByElementID(volumeElementID);
		
		Log.debug(this, METHOD, "Pair from CG query: " + volume);
		if (volume == null) {
			return false;
		} else {
			return true;
		}
		 
	}
	
	protected void handleCGRenamedEvent(XIVConsistencyGroupRenameEvent renameEvent) {
		final String METHOD = "handleCGRenamedEvent";
		Log.entry(this, METHOD, renameEvent);
		XIVConsistencyGroup oldCGinfo = renameEvent.getOldConsistencyGroupInfo();
		XIVConsistencyGroup newCGinfo = renameEvent.getNewConsistencyGroupInfo();
		XIVConsistencyGroup primaryConsistencyGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup secondaryConsistencyGroup = getSecondaryConsistencyGroup();
		// The old info is matched against the primary first, then the secondary. If neither
		// matches, nothing is saved.
		if (oldCGinfo.equals(primaryConsistencyGroup)) {
			Log.debug(this, METHOD, "Updating the primary cg information");
			savePrimaryConsistencyGroup(newCGinfo);
		} else if (oldCGinfo.equals(secondaryConsistencyGroup)) {
			Log.debug(this, METHOD, "Updating the secondary cg information");
			saveSecondaryConsistencyGroup(newCGinfo);
		} else {
			Log.debug(this, METHOD, "No updates performed - the cg name may have been updated already.");
		}
		Log.exit(this, METHOD);
	}
		
}
