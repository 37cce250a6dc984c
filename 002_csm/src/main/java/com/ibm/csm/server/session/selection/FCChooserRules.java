package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;

/**
 * Checks compatibility of two Elements for use as source and destination
 * of FlashCopy copy relationships.
 * 
 * Currently only the rules common to all FlashCopy relationship backups are enforced:
 * - Volumes must be on same box and cluster
 * - Volumes must be of the same type and capacity.
 * 
 * Individual copy relationships such as SVC VDisk mirroring may have
 * additional rules that need to be enforced.
 *
 */
public abstract class FCChooserRules extends BaseChooserRules implements ICompatibleSequence {
	/**
	 * Constructs a FCChooserRules object that checks source and target compatibility.
	 * The source and target Elements may not be the actual source and target for that sequence.
	 * They may be candidates for the source or target. Therefore, the sequenceName should identify
	 * the sequence for which the source and target volumes are candidates for, ie, the source and target
	 * volume selections for that sequence.
	 * @param sessionName the session to use with the compatibility check
	 * @param sequenceName the sequence of the session to use for the compatibility check
	 */
	public FCChooserRules(String sessionName, String sequenceName) {
		super(sessionName,sequenceName);
	}

	/**
	 * Checks compatibility of source and target Elements. Returns normally if Elements
	 * are compatible. Otherwise throws a CompatibilityException
	 * @param source source Element to check 
	 * @param target target Element to check
	 * @throws CompatibilityException if the Elements are not compatible (with the exception type indicating the reason for incompatibility)
	 */
	protected void checkCompatibility(Element source, Element target) throws CompatibilityException {
		// Checks run in this order and the first failure decides the exception. The backup check,
		// which looks up the session, only runs for pairs that pass the others.
		if (!isOnSameBox(source,target)) {
			throw new NotOnSameDeviceException(source,target);
		} 
		else if (!isSameType(source,target)) {
			throw new DevicesNotCompatibleException(source,target);
		} else if (!isSameCapacity(source,target)) {
			throw new SizeMismatchException(source,target);
		} else if (!checkBackupCompatibility(source,target)) {
			throw new BackupRecoveryVolumeNotOnSameClusterException(source,target);
		}
	}

	/**
	 * Given a source and target Element and a copyset, returns those Elements as compatible
	 * or not.
	 * @param source source Element to check 
	 * @param target target Element to check
	 * @param copysetID a specific copyset to check
	 * @param cmdDate the performed date for the compatibility check
	 * @return the result whose message key tells whether the source and target Elements are compatible.
	 */
	@Override
	public CmdResult isCompatible(Element source, Element target, String copysetID, Date cmdDate) {
		String[] messageInserts = new String[5];
		messageInserts[0] = source.getElementID();
		messageInserts[1] = target.getElementID();
		messageInserts[2] = getSessionName();
		messageInserts[3] = getSequenceName();
		messageInserts[4] = copysetID;
		// Starts as success with five inserts. A failure changes only the key, so the inserts are
		// reused by the error message.
		CmdResult result = new CmdResult("IWNR5006I", messageInserts, cmdDate);
		try {
			checkCompatibility(source, target);
		} catch (CompatibilityException ex) {
			result = handleCompatibilityException(ex,result);
		}

		return result;
	}

	/**
	 * Subclasses can override this to change how a failure is reported.
	 */
	protected CmdResult handleCompatibilityException(CompatibilityException ex, CmdResult result) {
		result.setMsgKey(ex.getMessageKey());
		return result;
	}

	/**
	 * Returns true if the specified source and target Elements
	 * have the same specific type and element type
	 * @param source
	 * @param target
	 * @return true if the source and target Elements are the same specific
	 *         type and element type.
	 */
	private boolean isSameType(Element source, Element target) {
		return source.getSpecificType().equals(target.getSpecificType()) && source.getElementType().equals(target.getElementType());
	}

	/**
	 * Returns true if the specified source and target Elements
	 * have the same capacity and capacity type
	 * @param source
	 * @param target
	 * @return true if the source and target Elements have the same capacity and capacity type.
	 */
	private boolean isSameCapacity(Element source, Element target) {
		return source.getCapacity() == target.getCapacity() && source.getCapacityType().equals(target.getCapacityType());
	}

	/**
	 * Returns true if both Elements are hosted on the same parent
	 * @param source
	 * @param target
	 * @return true if the source and target Elements have same
	 *         parent ID.
	 */
	private boolean isOnSameBox(Element source, Element target) {
		// Same box means the same super-parent ID.
		return source.getSuperParentID().equals(target.getSuperParentID());
	}

	/**
	 * If this chooserRule is used in a sequence which has a backup relationship associated with it,
	 * make sure the target volume of the source sequence and the source of the backup sequence is on the same
	 * cluster.
	 * @param sourceSeqTargetElement
	 * @param targetSeqSourceElement
	 * @return false if the sequence has a backup relationship and the volumes are on LSSs of different parity,
	 *         true otherwise.
	 */
	private boolean checkBackupCompatibility(Element sourceSeqTargetElement, Element targetSeqSourceElement) {

		// Any exception here, including a missing session or sequence, or a volume ID too short to
		// slice, counts as compatible.
		try {
			SessionMgr mgr = CSM.getCSM().getSessionManager();
			StateMgr sm = mgr.getSessionStateMgr(this.getSessionName());
			Sequence seq = sm.getCopyRules().getSequence(this.getSequenceName());
			String backupSeq = seq.getRelatedSequence("BACKUP_RELATIONSHIP");

			//if there is no associated backup with the sequence in then we don't need to check
			//to verify whether these are in the same cluster.
			if (backupSeq == null) {
				return true;
			}

			// Both IDs must have the same LSS parity. For example, LSS 0x1A (even) and 0x1B (odd)
			// fail.
			if (isVolOnEvenLSS(sourceSeqTargetElement.getElementID()) != isVolOnEvenLSS(targetSeqSourceElement.getElementID())) {
				//they're not both on an even lss or both on an odd so fail the backup compatibility
				return false;
			}
		} catch (Exception e) {
			//any exception occurs then passback that they are compatible
			return true;
		}
		return true;
	}

	/**
	 * Utility method to check if volume is on an even LSS or odd
	 * @param volume The volume id to check is on an even lss or odd.
	 * @return false if the volume is on an odd LSS, true otherwise, including when the
	 * LSS part of the volume id is not a hex number.
	 */
	public boolean isVolOnEvenLSS(String volume) {
		try {
			// These are the two hex digits before the last two. For "1A05" this is "1A" = 26,
			// which is even, so the method returns true. IDs under 4 characters throw an index
			// exception, which is not caught here.
			String lssNumStr = volume.substring(volume.length() - 4, volume.length() - 2);
			if (Integer.valueOf(lssNumStr, 16).intValue() % 2 != 0) {
				return false;
			}
		} catch (NumberFormatException e) {
			return true;
		}
		return true;
	}
}
