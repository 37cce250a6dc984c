package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote-copy driver for XIV boxes. It terminates, suspends, formats and re-mirrors pairs, and
 * reads mirror status. In hyperswap mode it uses the hyperswap variants of the hardware calls
 * instead of the mirror ones.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface{

	/**
	 * This method is responsible for handling xiv-specific tasks for all
	 * terminate commands.
	 * 
	 * For XIV, the implementation is to delete the volume mirrors (or the
	 * hyperswap relations) of the pairs.
	 */
	protected void hwTerminatePairs(Collection<PairExtended> pairs, boolean atSource, Date cmdDate){

		final String METHOD = "hwTerminatePairs";
		Log.entry(this, METHOD, pairs, atSource, cmdDate);

		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "NO pairs");
			return;
		}

		// The sequence direction decides which side of a pair is on the primary box. At the source
		// the names come from that side, and otherwise from the opposite side.
		boolean direction_sequence = getSequenceDirection();

		// Volume names
		Collection<String> volume_names = null;
		IXIVHardwareClient hwClient = null;
		String destSystemName = null;

		if(atSource){
			volume_names = PairCollections.getVolumeNames(pairs, direction_sequence);
			hwClient = getPrimaryHWClient();
			// If the box name cannot be read, the failure is only logged and the delete still runs
			// with a null destination.
			try { destSystemName = getSecondaryBoxName(); } catch(ControlException cex){ Log.exception(this, METHOD, cex);}
		}else{
			volume_names = PairCollections.getVolumeNames(pairs, !direction_sequence);
			hwClient = getSecondaryHWClient();
			try { destSystemName = getPrimaryBoxName(); } catch(ControlException cex){ Log.exception(this, METHOD, cex);}
		}

		CommandResult cmdResult;
		// Hyperswap relations are deleted by volume name alone; only the mirror delete takes the
		// destination system.
		if(isInHyperswapMode()) {
			cmdResult = hwClient.deleteVolumeHyperswap(volume_names);
		} else {
			cmdResult = hwClient.deleteVolumeMirrors(volume_names, destSystemName);
		}
		Log.debug(this, METHOD, "Result from deleting volume mirrors: " + cmdResult);

		// Update the pairs with the result of this command.
		int i = 0;
		for(PairExtended pEx : pairs){
			// The combined result is matched to pairs by position. This relies on the per-volume
			// results coming back in the same order as the pairs iterate, and on there being one
			// result per pair.
			CommandResult perPairResult = cmdResult.getTheResults()[i];
			if(perPairResult.isSuccessful()){
				// A successfully removed relation returns the pair to Defined with no pending
				// state.
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2013I", cmdDate);
			}else{
				PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), cmdDate);
			}

			i++;
		}

		Log.exit(this, METHOD, pairs);
	}
	

	protected void unlockTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "unlockTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);

		// From supplied parameters, figure out which pairs need to be unlocked
		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs) {
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())) {
				pairsToUnlock.add(pEx);
			}
		}
		
		// Call the method to do the unlocking if necessary
		if (!pairsToUnlock.isEmpty()) {
			unlockSecondaryVolumes(pairsToUnlock, timestamp);
		}
		else {
			Log.debug(this, METHOD, "No volumes to unlock");
			Log.exit(this, METHOD);
			return;
		}

		// From unlocked pairs, figure out which pairs need to have the mirror re-established
		Collection<PairExtended> pairsToReestablish = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairsToUnlock) {
			// Only pairs whose return code is still REMOTE_VOLUME_LOCKED after the unlock step are
			// re-established. A pair whose code was changed by that step is left alone.
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())) {
				pairsToReestablish.add(pEx);
			}	
		}
		
		// Re-establish the mirror again.
		if (!pairsToReestablish.isEmpty()) {
			createVolumeMirrors(pairsToReestablish, timestamp);
		}

		Log.exit(this, METHOD);
	}
	
	/**
	 * This method formats the target volumes and again tries to re-establish mirrors.  
	 */
	protected void formatTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "formatTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);

		// 1. Throw out all of the passed in pairs that did not have feature SLAVE_VOLUME_NOT_FORMATTED.  
		// 2. If the rest of the pairs has SLAVE_VOLUME_NOT_FORMATTED, format to target (only on secondary-side)
		Collection<PairExtended> pairsToFormat = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs) {
			if("SLAVE_VOLUME_NOT_FORMATTED".equals(pEx.getHWReturnCode())) {
				Log.debug(this, METHOD, "Pair "+pEx.getSourceNickname()+" -> "+pEx.getTargetNickname()+" needs to be formatted");
				pairsToFormat.add(pEx);
			}
		}	

		// No volumes to work on, return
		if(pairsToFormat.isEmpty()){
			Log.exit(this, METHOD);
			return;
		}

		// 1. Unlock the volumes at the target
		unlockSecondaryVolumes(pairsToFormat, timestamp);

		// 2. Format the volumes
		hwFormatTargetVolumes(pairsToFormat, timestamp);

		// 3. Examine the result of that call.  Any pair that succeeded
		//    should be immediately reestablished.  If the format failed
		//    because of VOLUME_HAS_SNAPSHOTS, then delete them all and
		//    retry the format and establish.
		
		// Reestablish the mirror again after formatting the volume
		Collection<PairExtended> reestablishPairs = new ArrayList<PairExtended>();

		Collection<PairExtended> removeSnapshotPairs = new ArrayList<PairExtended>();

		for(PairExtended pEx : pairsToFormat){
			if(pEx.isNewMsgIDSuccess()){
				reestablishPairs.add(pEx);
			}else if("VOLUME_HAS_SNAPSHOTS".equals(pEx.getHWReturnCode())){
				// The error is recorded first so the user sees it even if the later steps fail. A
				// successful snapshot delete then sets a new message ID on the pair.
				PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_HAS_SNAPSHOTS", timestamp); //notify the user
				removeSnapshotPairs.add(pEx);
			}
		}

		if(!removeSnapshotPairs.isEmpty()){
			Log.debug(this, METHOD, "Removing snapshots at target");
			// The boolean result is not used here. Each pair's message ID decides whether it is
			// formatted again.
			hwDeleteMirroringSnapshotsAtTarget(removeSnapshotPairs, timestamp);

			//Reformat, but only the pairs that successfully deleted their snapshots.
			Collection<PairExtended> pairs2 = new ArrayList<PairExtended>();
			for(PairExtended pEx : removeSnapshotPairs){
				if(pEx.isNewMsgIDSuccess()){
					pairs2.add(pEx);
				}
			}
			if(!pairs2.isEmpty()){
				Log.debug(this, METHOD, "Reformatting the targets now that snapshots have been removed");
				hwFormatTargetVolumes(pairs2, timestamp);

				// Pairs that fail the second format are dropped silently. Their error message is
				// already set on the pair.
				for(PairExtended pEx : pairs2){
					if(pEx.isNewMsgIDSuccess()){
						reestablishPairs.add(pEx);
					}
				}
			}
		}

		if(!reestablishPairs.isEmpty()){
			createVolumeMirrors(reestablishPairs, timestamp);
		}

		Log.exit(this, METHOD);
	}


	/**
	 * This method is responsible for deleting the mirroring snapshots that
	 * exist at all target volumes for each given pair.
	 * 
	 * 1. Look in the pool for the volumes.
	 * 2. Select the snapshots that have mirroring names (last-replicated, most-recent, last-consistent)
	 * 3. For each snapshot: determine parent volume
	 * 4. if parent volume passed into this method, add to a list.
	 * 5. Call delete using the snapshot list
	 */
	protected boolean hwDeleteMirroringSnapshotsAtTarget(Collection<PairExtended> pairs, Date timestamp){
		return hwDeleteMirroringSnapshots(pairs, timestamp, false);
	}

	/**
	 * This method is responsible for deleting the mirroring snapshots that
	 * exist at all source volumes for each given pair.
	 * 
	 * 1. Look in the pool for the volumes.
	 * 2. Select the snapshots that have mirroring names (last-replicated, most-recent, last-consistent)
	 * 3. For each snapshot: determine parent volume
	 * 4. if parent volume passed into this method, add to a list.
	 * 5. Call delete using the snapshot list
	 */
	protected boolean hwDeleteMirroringSnapshotsAtSource(Collection<PairExtended> pairs, Date timestamp){
		return hwDeleteMirroringSnapshots(pairs, timestamp, true);
	}

	private boolean hwDeleteMirroringSnapshots(Collection<PairExtended> pairs, Date timestamp, boolean atSource){
		final String METHOD = "hwDeleteMirroringSnapshots";
		Log.entry(this, METHOD, atSource, pairs);

		// atSource picks the box, the pool and the consistency group together, so all three always
		// refer to the same side.
		IXIVHardwareClient hwClient = atSource ? getPrimaryHWClient() : getSecondaryHWClient();
		String pool_name = atSource ? getPrimaryPool().getNickname() : getSecondaryPool().getNickname();

		boolean direction_sequence = getSequenceDirection();

		XIVConsistencyGroup cg = atSource ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		// With no consistency group, an empty system name is passed to the client lookup and to
		// the element builder.
		String systemName = "";
		if(cg!=null){
			systemName= cg.getSystemName();
		}

		// First, use the pool name to get a list of volumes that are active in that pool.
		XIVQueryVolumeResult qvr = hwClient.queryVolumesByPool(pool_name);
		// A failed pool query returns false without touching any pair.
		if(!qvr.isSuccessful()){
			Log.exit(this, METHOD, "Failed to query for volumes in pool "+pool_name+". Failed with: "+qvr);
			return false;
		}

		boolean returnValue = true;

		// Second, from the volumes in the pool, select the volumes that are snapshots (and have a specific name)
		// Also, for each volume, look up the parent volume to match up which of the target volumes is associated with that snapshot.
		Map<String, PairExtended> snapshotNamesToDelete = new LinkedHashMap<String, PairExtended>(pairs.size());
		String volumeID = "";

		// Seed the Hashmap with all the volume IDs in the pairs.  The value is the pair.
		Map<String, PairExtended> volumeIDPairs=new LinkedHashMap<String, PairExtended>(pairs.size());
		// The IDs used as keys follow the same rule as the names: with the sequence reversed, the
		// source side is the target ID.
		for(PairExtended pEx : pairs){
			if(direction_sequence){
				volumeID = atSource ? pEx.getSourceID() : pEx.getTargetID();
				volumeIDPairs.put(volumeID, pEx);
			}else{
				volumeID = atSource ? pEx.getTargetID() : pEx.getSourceID();
				volumeIDPairs.put(volumeID, pEx);
			}
		}

		for(XIVVolume volume : qvr.getVolumes()){
			if(isMirroringSnapshot(volume)){
				String product_id=null;
				// Get the product id of the system; it is needed to build the
				// element id of the master volume.
				try{
					// The product ID is looked up again for each snapshot. On failure it stays
					// null and is still passed to the element builder.
					XIVManager xmgr = CSM.getXivHwMgr();
					IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(systemName);
					XIVClient xivClient = xhwclient.getXivClient();
					product_id = xivClient.getProductID();
				}catch(Exception ex){
					Log.exception(this,"XIVHardwareClient",ex);
				}
				
				// Use this snapshot to determine the master volume that snapshot was taken of.
				// If the volume's id is not in our volumeIDPairs collection, then this is not
				// the snapshot that we're supposed to delete.
				Element ele = XIVElementCreator.createXIVVolumeElementForMaster(volume, systemName, product_id);
				// The snapshot is kept only when its master volume's element ID is one of the
				// given pairs' volumes.
				PairExtended pEx = volumeIDPairs.get(ele.getElementID());
				if(pEx != null){
					snapshotNamesToDelete.put(volume.getName(), pEx);
				}
			}
		}

		// Third, call the hardware client to delete all these volumes!
		if(!snapshotNamesToDelete.isEmpty()){
			CommandResult cmdResult = hwClient.deleteSnapshot(snapshotNamesToDelete.keySet());
			Log.debug(this, METHOD, "Results from deleting snapshots: "+cmdResult);

			// One failed deletion makes the method return false, while the successful pairs still
			// get IWNR2516I.
			if(!cmdResult.isSuccessful()){
				returnValue = false;
			}

			// Update the pairs with the result of this command.
			int i = 0;
			for(Map.Entry<String, PairExtended> entry : snapshotNamesToDelete.entrySet()){
				CommandResult perPairResult = cmdResult.getTheResults()[i];
				PairExtended pEx = entry.getValue();
				if(perPairResult.isSuccessful()){
					pEx.setNewMsgID("IWNR2516I", timestamp);
				}else{
					PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), timestamp);
				}

				i++;
			}

		}

		Log.exit(this, METHOD, returnValue);
		return returnValue;
	}

	protected boolean isMirroringSnapshot(XIVVolume vol){
		if(vol==null){
			return false;
		}
		return isMirroringName(vol.getName());
	}

	protected boolean isMirroringName(String name){
		if(name==null){
			return false;
		}
		// The names of mirroring snapshots start with one of these three strings.
		return (name.startsWith("last-replicated") || 
				name.startsWith("most-recent")     ||
				name.startsWith("last-consistent"));
	};

	protected CmdResult[] deleteMirroringSnapGroups(IXIVHardwareClient primaryXIVClient,
			XIVConsistencyGroup primaryCG) {

		final String METHOD = "deleteMirroringSnapGroups";
		Log.entry(this,METHOD);
		List<CmdResult> r = new ArrayList<CmdResult>();
		//Get snapgroups to delete
		XIVQuerySnapGroupResult xivQuerySnapGroupResult = primaryXIVClient.querySnapGroups(primaryCG);
		Collection<XIVSnapGroup> xivSnapGroupList = xivQuerySnapGroupResult.getSnapGroups();
		for (XIVSnapGroup snapGroup : xivSnapGroupList) {

			if(isMirroringName(snapGroup.getName())) {
				//delete snap group
				CommandResult cmdResult = primaryXIVClient.deleteSnapGroup(snapGroup);
				// SNAPSHOT_GROUP_BAD_NAME and SNAPSHOT_GROUP_IS_INTERNAL are not treated as
				// failures. Any other failure marks every pair in the consistency group with the
				// error.
				if(!cmdResult.isSuccessful() &&
						!"SNAPSHOT_GROUP_BAD_NAME".equals(cmdResult.getStringReturnCode()) &&
						!"SNAPSHOT_GROUP_IS_INTERNAL".equals(cmdResult.getStringReturnCode())){
					Log.debug(this, METHOD, "Deleting Snapgroup in Consistency Group failed");
					r.add(cmdResult);
					Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
					PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, cmdResult.getStringReturnCode(), new Date());
				}
			}
		}
		// Only the failures are returned, so an empty array means every matching snap group was
		// handled.
		return r.toArray(new CmdResult[r.size()]);
	}

	protected void hwFormatTargetVolumes(Collection<PairExtended> pairs, Date timestamp){
		final String METHOD = "hwFormatTargetVolumes";
		Log.entry(this, METHOD, pairs);

		// The policy check runs before the empty check, so a disabled policy leaves every pair's
		// message unchanged.
		if(!isFormatTargetVolumeAllowed()){
			Log.exit(this, METHOD, "Current policy indicates target volumes should not be formatted");
			return;
		}

		if(pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs to format");
			return;
		}

		IXIVHardwareClient hwClient = getSecondaryHWClient();
		boolean direction_sequence = getSequenceDirection();

		// Formatting always happens on the secondary box, so the names come from the side opposite
		// the sequence direction.
		Collection<String> volume_names = PairCollections.getVolumeNames(pairs, !direction_sequence);

		CommandResult cmdResult = hwClient.formatVolumes(volume_names);
		Log.debug(this, METHOD, "Result from formatting volumes: "+cmdResult);

		// Update the pairs with the result of this command.
		int i = 0;
		for(PairExtended pEx : pairs){
			CommandResult perPairResult = cmdResult.getTheResults()[i];
			if(perPairResult.isSuccessful()){
				pEx.setNewMsgID("IWNR2515I", timestamp);
			}else{
				PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), timestamp);
			}

			i++;
		}

		Log.exit(this, METHOD);
	}

	protected boolean isFormatTargetVolumeAllowed(){
		// Formatting is on unless the configuration turns it off; true is passed as the default.
		return CSMConfiguration.forceGet("xiv.remotecopy.formatTargetVolumes", true); 
	}

	/**
	 * This method is responsible for handling xiv-specific tasks for all
	 * suspend commands.
	 *
	 */
	protected void suspendPairs(Collection<PairExtended> pairs, Date timestamp){

		final String METHOD = "suspendPairs";
		Log.entry(this, METHOD);

		// This method works on pairs, so if none were passed in just bail.
		if(pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs to suspend.");
			return;
		}

		// Deactivating the volume mirrors will implicitly suspend the pairs
		deactivateVolumeMirrors(pairs, timestamp);

		// Persist the pair updates.
		updatePairsInDB(pairs);

		Log.exit(this, METHOD);
	};



	/**
	 * For the primary box, get the consistency group mirror status.
	 * @throws ControlException 
	 */
	public XIVMirror getPrimaryCGMirrorStatus() throws ControlException{
		return _getCGMirrorStatus(true);
	}

	/**
	 * For the secondary box, get the consistency group mirror status.
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryCGMirrorStatus() throws ControlException{
		return _getCGMirrorStatus(false);
	}

	/**
	 * The mirror kept is the one whose target is the other box. If several match, the last one
	 * wins.
	 */
	private XIVMirror _getCGMirrorStatus(boolean refreshPrimary) throws ControlException{
		String METHOD = "_getCGMirrorStatus";

		XIVConsistencyGroup cg = refreshPrimary ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		if(cg == null){
			Log.exit(this, METHOD, "group is null");
			return null;
		}

		IXIVHardwareClient hwClient = refreshPrimary ? getPrimaryHWClient() : getSecondaryHWClient();
		if(hwClient == null){
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			String boxName = refreshPrimary ? getPrimaryBoxName() : getSecondaryBoxName();
			throw new ControlException("IWNH1750E",new String[]{boxName});
		}

		String target_name = refreshPrimary ? getSecondaryBoxName() : getPrimaryBoxName();

		XIVMirror queriedMirror = null;

		XIVQueryMirrorResult result;

		if(isInHyperswapMode()) {
			result = hwClient.queryConsistencyGroupHyperswap(cg.getCGroupName());
		} else {
			result = hwClient.queryConsistencyGroupMirror(cg.getCGroupName());
		}
		if(result.isSuccessful()){
			XIVMirror[] mirrorList = result.getMirrorList();

			// A missing list, or one whose first entry is null, holds no usable mirror.
			if(mirrorList == null || (mirrorList != null && mirrorList[0] == null)){
				mirrorList = null;
			}

			if(mirrorList != null){
				for(XIVMirror m : mirrorList){
					if(m == null){
						continue;
					}
					if(target_name.equals(m.getTargetName())){
						queriedMirror = m;
					}
				}
			}

		}
		// If the query for the current mode gives no match, the other kind of query is tried. A
		// failed first query falls through to here silently, but a failed second query throws.
		if(queriedMirror == null){
			// No matching mirror was found; retry with the other kind of
			// consistency group query (mirror vs. hyperswap).

			if(!isInHyperswapMode()) {
				result = hwClient.queryConsistencyGroupHyperswap(cg.getCGroupName());
			} else {
				result = hwClient.queryConsistencyGroupMirror(cg.getCGroupName());
			}
			if(result.isSuccessful()){
				XIVMirror[] mirrorList = result.getMirrorList();

				// A successful fallback with no list yields null rather than an exception.
				if(mirrorList == null){
					Log.exit(this, METHOD, mirrorList);
					return null;
				}

				queriedMirror = null;
				for(XIVMirror m : mirrorList){
					if(m == null){
						continue;
					}
					if(target_name.equals(m.getTargetName())){
						queriedMirror = m;
					}
				}

				Log.exit(this, METHOD, queriedMirror);
				return queriedMirror;
			}else{
				Log.exit(this, METHOD, "query failed: "+result.toString());
				throw new ControlException(result.getMsgKey(), result.getInserts());
			}
		}

		Log.exit(this, METHOD, queriedMirror);
		return queriedMirror;
	}

	/**
	 * For the secondary box, get the mirror status of the given pair's volume.
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryMirrorStatus(PairExtended pEx) throws ControlException{
		final String METHOD = "getSecondaryMirrorStatus";

		IXIVHardwareClient hwClient = getSecondaryHWClient();
		if(hwClient == null){
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			throw new ControlException("IWNH1750E",new String[]{getSecondaryBoxName()});
		}

		// Queried from the secondary box, so the volume is the target when the sequence is normal
		// and the source when it is reversed.
		String volume_name = getSequenceDirection() ? pEx.getTargetNickname() : pEx.getSourceNickname();

		XIVQueryMirrorResult result;
		if(isInHyperswapMode()) {
			result = hwClient.queryVolumeHyperswap(volume_name);
		} else {
			result = hwClient.queryVolumeMirror(volume_name);
		}
		if(!result.isSuccessful()){
			Log.exit(this, METHOD, "query failed: "+result);
			throw new ControlException(result.getMsgKey(), result.getInserts());
		}

		XIVMirror queriedMirror = null;
		// Seen from the secondary, the matching mirror points back at the primary box.
		String target_name = getPrimaryBoxName();
		XIVMirror[] mirrorList = result.getMirrorList();
		if(mirrorList != null && mirrorList[0] != null){
			for(XIVMirror m : mirrorList){
				if(m != null && target_name.equals(m.getTargetName())){
					queriedMirror = m;
				}
			}
		}else{
			queriedMirror = null;
		}

		Log.exit(this, METHOD, queriedMirror);
		return queriedMirror;
	}


    /**     
     * This method is primarily responsible for the following tasks:
     * 1. Make sure the consistency group is still as expected
     * 2. Look at pairs in the session to determine if they are out of sync
     *
     * Unlike other drivers, this method may have to handle more than one box, and issue commands
     * to multiple hardware clients.
     */ 
    @Override
    public void stateCheck(){
    	String METHOD = "stateCheck";
    	Log.entry(this, METHOD);

    	StateMgr sm = getStateMgr();
    	if(sm == null){
    		Log.exit(this, METHOD, "StateMgr not found, session may still be initializing");
    		return;
    	}

    	// Check whether mirroring has been created. If not, return.
    	boolean direction = getSequenceDirection();
    	// The primary side follows the sequence direction.
    	boolean isPrimary = direction; 
    	if(!isMirrorCreated(isPrimary)){
    		Log.exit(this, METHOD, "Mirroring is not active. Exiting statecheck");
    		return;
    	}

    	// For both primary and secondary, update the CG in the driver
    	try {
    		updatePrimaryConsistencyGroup();
		} catch (ControlException ce) {
			Log.exception(this, METHOD+" (primary)", ce);
		}
    	
    	try {
        	updateSecondaryConsistencyGroup();
		} catch (ControlException ce) {
			Log.exception(this, METHOD+" (secondary)", ce);
		}
    	
    	// Membership must be checked before reading the pairs, because it can change which pairs
    	// are in the consistency group.
    	checkConsistencyGroupMembership();

    	// Get list of pairs (again) in case membership was changed above
    	Collection<PairExtended> pairsInDriver = getPairsInDriver();

    	// Call method to validate the CG mirror status
    	checkConsistencyGroupMirrorStatus();

    	// Call method to validate volume mirrors.
    	checkVolumeMirrorStatus(PairCollections.getPairsNotInCG(pairsInDriver));

    	Log.exit(this, METHOD);
    }

	@Override
	public StateMgr getStateMgr() {
		return StateMgr.getStateMgr(getSessionName());
	}
	
	/**
	 * 
	 * @return true if the session is in defined state
	 */
	protected boolean isSessionDefined(StateMgr sm) {
		return ("Defined".equals(sm.getState()));
	}
	
}
