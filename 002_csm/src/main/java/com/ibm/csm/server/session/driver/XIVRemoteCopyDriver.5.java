package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {

	/**
	 * Deletes the consistency group mirror on one box. The deletion is redriven at most once,
	 * after a deactivation or a role change to master. On success every pair is set to
	 * Tgt_Defined. On failure every pair gets the last return code.
	 */
	private CommandResult hwDeleteConsistencyGroupMirror(Collection<PairExtended> pairs, boolean atPrimary, Date timestamp) {
		final String METHOD = "hwDeleteConsistencyGroupMirror";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Performing deletion of consistency group mirror (atPrimary = " + atPrimary + ")");
		
		IXIVHardwareClient client = (atPrimary) ? this.getPrimaryHWClient() : this.getSecondaryHWClient();
		XIVConsistencyGroup group = (atPrimary) ? this.getPrimaryConsistencyGroup() : this.getSecondaryConsistencyGroup();
		String target = null;
		try {
			// If the box name lookup throws, target stays null and the calls below run without a
			// target.
			target = (atPrimary) ? this.getSecondaryBoxName() : this.getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(XIVRemoteCopyDriver.this, METHOD, e);
		}
		
		// With no saved group there is nothing to delete, so no hardware call is made.
		if (group == null) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD, "No group to delete the cg mirror for, returning success.");
			return new CommandResult();
		}
		
		CommandResult result;
		
		if (this.isInHyperswapMode()) {
			result = client.deleteCGHyperswap(group.getCGroupName());
		} else {
			result = client.deleteCGMirror(group.getCGroupName(), target);
		}
		
		boolean retryDeletion = false;
		boolean forceOnSlave = false;
		boolean failure = false;
		
		// 1) If the first deletion failed with CONS_GROUP_BAD_TARGET, retry it without a target.
		if (!this.isMirrorDeletionResultSuccessful(result) && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Attempting to redrive the deletion of the mirror without a target (forceOnSlave = " + forceOnSlave + ")");
			if (this.isInHyperswapMode()) {
				result = client.deleteCGHyperswap(group.getCGroupName(), forceOnSlave);
			} else {
				result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave, null);
			}
		}
		
		// 2) The deletion succeeded; mark the pairs as target defined.
		if (this.isMirrorDeletionResultSuccessful(result)) {
			result.setMsgKey("IWNH1000I");
			for (PairExtended pEx : pairs) {
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2013I", timestamp);
				pEx.setNewIsConsistent(false);
			}
		// 3) If the result returned says the cg mirror is still active, we need to do a deactivation.
		} else if ("MIRROR_IS_ACTIVE".equals(result.getStringReturnCode()) ||
				   "HA_IS_ACTIVE".equals(result.getStringReturnCode())) {
			
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Primary cg mirror is reporting active, deactivating now.");
			
			CommandResult deactResult;
			
			if (this.isInHyperswapMode()) {
				deactResult = client.deactivateConsistencyGroupHyperswap(group.getCGroupName());
			} else {
				deactResult = client.deactivateConsistencyGroupMirror(group.getCGroupName(), target);
			}
			
			if (this.isDeactivationResultSuccessful(deactResult)) {
				retryDeletion = true;
			} else {
				failure = true;
			}
		// 4) The local cg mirror is a slave; change its role to master before retrying.
		} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(result.getStringReturnCode())) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "cg mirror is not the master, changing role to be master");
			CommandResult changeRoleResult;
			if (this.isInHyperswapMode()) {
				changeRoleResult = client.changeConsistencyGroupHyperswapRole(group.getCGroupName(), XIVMirrorRole.Master, target);
			} else {
				changeRoleResult = client.changeConsistencyGroupMirrorRole(group.getCGroupName(), XIVMirrorRole.Master, target);
			}
			// 4a) A cg mirror still in the initial state is deleted with force on slave.
			if ("MIRROR_IS_INITIAL".equals(changeRoleResult.getStringReturnCode()) ||
				"HA_IS_INITIAL".equals(changeRoleResult.getStringReturnCode())) {
				
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "hardware reporting cg is initial, need to delete with force on slave.");
				retryDeletion = true;
				forceOnSlave = true;
			} else if (changeRoleResult.isSuccessful() || "MIRROR_IS_STANDBY".equals(changeRoleResult.getStringReturnCode())){
				retryDeletion = true;
			} else {
				failure = true;
			}
			
		} else {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Received another error message. Not sure how to handle.");
			failure = true;
		}
		
		// The deletion is retried at most a single time.
		if (retryDeletion) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Attempting to redrive the deletion of the mirror (forceOnSlave = " + forceOnSlave + ")");
			if (this.isInHyperswapMode()) {
				result = client.deleteCGHyperswap(group.getCGroupName(), forceOnSlave);
			} else {
				result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave, target);
			}
			if (this.isMirrorDeletionResultSuccessful(result)) {
				// Clears the failure flag so that pairs are not marked with an error after a
				// successful redrive.
				failure = false;
				result.setMsgKey("IWNH1000I");
				for (PairExtended pEx : pairs) {
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
					pEx.setNewIsConsistent(false);
				}
			} else {
				failure = true;
			}
		}
		
		if (failure) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "There was a failure attempting to delete the primary cg mirror");
			for (PairExtended pEx : pairs) {
				// Every pair gets the same code: that of the last delete call, or of the first
				// delete when deactivation or the role change failed.
				PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), timestamp);
			}
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	/**
	 * Codes meaning there is no mirror or HA relation left also count as success, so deleting an
	 * already deleted mirror does not fail.
	 */
	protected boolean isMirrorDeletionResultSuccessful(CommandResult result) {
		return result.isSuccessful() ||
				"VOLUME_NO_MIRROR".equals(result.getStringReturnCode()) ||
				"CONS_GROUP_NO_MIRROR".equals(result.getStringReturnCode()) ||
				"VOLUME_IS_NOT_HA".equals(result.getStringReturnCode()) ||
				"CONS_GROUP_IS_NOT_HA".equals(result.getStringReturnCode());
	}

	protected boolean deleteVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
		
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		if (pairs == null || pairs.isEmpty()) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD);
			return true;
		}
		
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Deleting mirrors at the primary");
		
		Collection<PairExtended> successfulPairs = this.deleteVolumeMirrorsHelper(pairs, true, timestamp);
		
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Deleting mirrors at the secondary");
		// Only pairs that were deleted at the primary are tried at the secondary. A pair that
		// fails at the primary is never touched at the secondary.
		Collection<PairExtended> successfulSecondaryPairs = this.deleteVolumeMirrorsHelper(successfulPairs, false, timestamp);
		
		// Keeps only pairs that succeeded at both boxes.
		successfulPairs.retainAll(successfulSecondaryPairs);
		
		int fullyDeletedCount = 0;
		for (PairExtended pEx : successfulPairs) {
			if (pEx.isNewMsgIDSuccess()) {
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				fullyDeletedCount += 1;
			}
		}
		
		// Compared against the original pair count. For example, with 5 pairs of which 4 were
		// fully deleted, false is returned even though 4 pairs were moved to Defined.
		boolean allDeleted = (fullyDeletedCount == pairs.size());
		Log.exit(XIVRemoteCopyDriver.this, METHOD, allDeleted);
		return allDeleted;
		
	}
	
	// This will basically step through all of the pairs and attempt pair deletions. After each deletion
	// attempt, any failed pairs will be added to collections based on the return code.
	// 1. Volumes with specific return codes will be suspended. These are active and need to deactivate.
	// 2. Volumes with specific return codes will be have their role changed to Master. These are a slave
	//    which must be changed to a master role.
	// 3. After a successful deactivation and/or a successful change role, the volumes will be added to
	//    another collection to retry deletion.
	// 4. Where the change role fails because the volume is in the initial state, these volumes will be
	//    added to another list to be deleted with a force.
	// Returns a list of successful(for deletion) pairs to the caller. If this list is not the same as the
	// original, pairs will be left in a dirty state.
	private Collection<PairExtended> deleteVolumeMirrorsHelper(Collection<PairExtended> pairs, boolean atSource, Date timestamp) {
		
		final String METHOD = "deleteVolumeMirrorsHelper";
		Log.entry(XIVRemoteCopyDriver.this, METHOD, atSource);
		
		hwDeleteVolumeMirrors(pairs, atSource, timestamp, false);
		
		ArrayList<PairExtended> successfulPairs = new ArrayList<PairExtended>();
		
		ArrayList<PairExtended> pairsToSuspend = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToChangeRole = new ArrayList<PairExtended>();
		// Pairs failing with any other code go into no list. They keep the hardware error set by
		// hwDeleteVolumeMirrors and are not returned as successful.
		for (PairExtended pEx : pairs) {
			if (pEx.isNewMsgIDSuccess()) {
				successfulPairs.add(pEx);
				pEx.setNewPendingState("Tgt_Defined");
				continue;
			} else if ("MIRROR_IS_ACTIVE".equals(pEx.getHWReturnCode()) ||
				"HA_IS_ACTIVE".equals(pEx.getHWReturnCode())) {
				
				pairsToSuspend.add(pEx);
				continue;
			} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(pEx.getHWReturnCode())) {
				pairsToChangeRole.add(pEx);
			}
		}
		
		ArrayList<PairExtended> reAttemptDeletePairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> forceDeleteOnSlavePairs = new ArrayList<PairExtended>();
		
		// Deactivate-retry pairs after deactivation
		if (!pairsToSuspend.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Suspending pairs that are currently active ...");
			
			deactivateVolumeMirrors(pairsToSuspend, timestamp);
			
			// Pairs whose deactivation failed are dropped here and are not retried.
			for (PairExtended pEx : pairsToSuspend) {
				if (pEx.isNewMsgIDSuccess()) {
					reAttemptDeletePairs.add(pEx);
				}
			}
		}
		
		// Retry pairs after change role
		if (!pairsToChangeRole.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Changing the role of pairs that are currently slaves ...");
			
			this.hwChangeRole(pairsToChangeRole, atSource, XIVMirrorRole.Master, timestamp);
			
			for (PairExtended pEx : pairsToChangeRole) {
				if (pEx.isNewMsgIDSuccess()) {
					reAttemptDeletePairs.add(pEx);
				} else if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode()) ||
						   "HA_IS_INITIAL".equals(pEx.getHWReturnCode())) {
					
					forceDeleteOnSlavePairs.add(pEx);
				} else if ("MIRROR_IS_STANDBY".equals(pEx.getHWReturnCode())) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
				}
			}
		}
		
		// Retry deleting the pairs that succeeded after deactivation/or change role
		if (!reAttemptDeletePairs.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			this.hwDeleteVolumeMirrors(reAttemptDeletePairs, true, timestamp, false);
			
			for (PairExtended pEx : reAttemptDeletePairs) {
				if (pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		if (!forceDeleteOnSlavePairs.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			this.hwDeleteVolumeMirrors(forceDeleteOnSlavePairs, false, timestamp, true);
			
			for (PairExtended pEx : forceDeleteOnSlavePairs) {
				if (pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, "Returning " + successfulPairs.size() + " pairs");
		
		return successfulPairs;
	}

	/**
	 * Deletes the volume mirrors of the given pairs on one box and records the outcome on each
	 * pair as a message ID. Return codes are kept on the pairs so callers can sort failures into
	 * deactivate, change-role and force groups.
	 */
	private CommandResult hwDeleteVolumeMirrors(Collection<PairExtended> pairs, boolean atSource, Date timestamp, boolean forceOnSlave) {

		final String METHOD = "hwDeleteVolumeMirrors";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = (atSource) ? getPrimaryHWClient() : getSecondaryHWClient();
		boolean direction = getSequenceDirection();
		
		Collection<String> sourceVolumes;
		if (atSource) {
			// Volume names follow the sequence direction at the source box and its inverse at the
			// target box, so each box is given its own local volume names.
			sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		} else {
			sourceVolumes = PairCollections.getVolumeNames(pairs, !direction);
		}
		
		String target = null;
		try {
			// If the box name lookup throws, target stays null and the deletion still goes ahead,
			// the same as the no-target deletion.
			target = (atSource) ? getSecondaryBoxName() : getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(XIVRemoteCopyDriver.this, METHOD, e);
		}
		
		CommandResult result;
		
		if (this.isInHyperswapMode()) {
			result = client.deleteVolumeHyperswap(sourceVolumes, forceOnSlave);
		} else {
			result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave, target);
		}

		boolean allSuccess = true;
		ArrayList<PairExtended> retryDeleteNoTarget = new ArrayList<PairExtended>();
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			// One result per pair is read by position. This relies on getVolumeNames and the
			// client keeping the iteration order of pairs, so that result i belongs to the i-th
			// pair.
			CommandResult pairResult = result.getTheResults()[i];
			if (this.isMirrorDeletionResultSuccessful(pairResult)) {
				pEx.setNewMsgID("IWNR2013I", timestamp);
			} else if ("VOLUME_TARGET_MISMATCH".equals(pairResult.getStringReturnCode())) {
				if (isMTRules()) {
					pEx.setNewMsgID("IWNR2013I", timestamp);
				} else {
					Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
					retryDeleteNoTarget.add(pEx);
				}
			} else {
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				allSuccess = false;
			}
			i++;
		}
		
		// Pairs whose target did not match are deleted again without a target
		if (!retryDeleteNoTarget.isEmpty()) {
			if (atSource) {
				sourceVolumes = PairCollections.getVolumeNames(retryDeleteNoTarget, direction);
			} else {
				sourceVolumes = PairCollections.getVolumeNames(retryDeleteNoTarget, !direction);
			}
			
			if (this.isInHyperswapMode()) {
				result = client.deleteVolumeHyperswap(sourceVolumes, forceOnSlave);
			} else {
				result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave, null);
			}
			
			i = 0;
			for (PairExtended pEx : retryDeleteNoTarget) {
				CommandResult pairResult = result.getTheResults()[i];
				if (this.isMirrorDeletionResultSuccessful(pairResult)) {
					pEx.setNewMsgID("IWNR2013I", timestamp);
				} else {
					Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccess = false;
				}
				i++;
			}
			
		}
		
		// The success message key is set only when every pair, including the no-target retries,
		// ended successfully. The returned result is that of the last hardware call.
		if (allSuccess) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	protected CmdResult unlockSecondaryVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumes";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();
		boolean sequenceDir = this.getSequenceDirection();
		
		// Secondary volumes are named by the inverse of the sequence direction.
		Collection<String> volumes = PairCollections.getVolumeNames(pairs, !sequenceDir);
		
		CommandResult result = secondaryClient.unlockVolumes(volumes);
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult pairResult = result.getTheResults()[i];
			if (!pairResult.isSuccessful()) {
				// The log names the source nickname regardless of the sequence direction.
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to unlock secondary volumes with: " + pairResult.getStringReturnCode());
				// VOLUME_IS_SLAVE is logged but not recorded on the pair as a hardware error.
				if (!"VOLUME_IS_SLAVE".equals(pairResult.getStringReturnCode())) {
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			}
			i++;
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}

	/**
	 * Per-volume results are not examined here. The caller in deleteConsistencyGroup also ignores
	 * the result.
	 */
	protected CmdResult unlockSecondaryVolumesByName(Collection<String> volumeNames, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumesByName";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();

		CommandResult result = secondaryClient.unlockVolumes(volumeNames);		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	protected CommandResult deletePrimaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
			throws ControlException {
		final String METHOD = "deletePrimaryConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = this.getPrimaryHWClient();
		CommandResult cmdResult = this.deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		// The saved group is cleared only when the delete result is successful. On failure it
		// stays, so a later delete can find it again.
		if (cmdResult.isSuccessful()) {
			this.savePrimaryConsistencyGroup(null);
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}

	protected CommandResult deleteSecondaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
			throws ControlException {
		final String METHOD = "deleteSecondaryConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = this.getSecondaryHWClient();
		CommandResult cmdResult = this.deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		if (cmdResult.isSuccessful()) {
			this.saveSecondaryConsistencyGroup(null);
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}
	
	private CommandResult deleteConsistencyGroup(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup,
			Date cmdDate) throws ControlException {
		final String METHOD = "deleteConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		CommandResult cmdResult;

		// A null group causes no hardware call.
		if (xivConsistencyGroup == null) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD, "null consistency group");
			return new CommandResult();
		}

		cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
		if (!cmdResult.isSuccessful()) {
			String returnCode = cmdResult.getStringReturnCode();
			// A non-empty group is emptied first: its volumes are queried, removed from the group,
			// unlocked on the secondary, and the delete is tried once more. Any failure in that
			// chain returns at once.
			if ("CONS_GROUP_NOT_EMPTY".equals(returnCode) || "REMOTE_CONS_GROUP_NOT_EMPTY".equals(returnCode)) {

				XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
				if (!xivQueryVolumeResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "querying for list of volumes in CG failed");
					return xivQueryVolumeResult;
				}
				Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);
				cmdResult = removeVolumesFromCG(client, xivConsistencyGroup, volumes, cmdDate);
				if (!cmdResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "Removing volumes from CG failed");
					return cmdResult;
				}
				// The unlock result is ignored, so an unlock failure does not stop the second
				// delete.
				unlockSecondaryVolumesByName(volumes, cmdDate);
				cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
				if (!cmdResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "Deleting consistency group failed");
					return cmdResult;
				}

			} else if ("CONS_GROUP_BAD_NAME".equals(returnCode)) {
				// Assume the cgroup is gone and allow the delete to succeed.
				cmdResult.setMsgKey("IWNH1000I");
			} else if (isMTRules() && "CONS_GROUP_HAS_MIRROR".equals(returnCode)) {
				XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
				if (!xivQueryVolumeResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "querying for list of volumes in CG failed");
					return xivQueryVolumeResult;
				}

				Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);
				if (volumes.isEmpty()) {
					cmdResult.setMsgKey("IWNH1000I");
				}
			} else {
				String msg = "Deleting consistency group failed";
				Log.exit(XIVRemoteCopyDriver.this, METHOD, msg);
				return cmdResult;
			}
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}
}
