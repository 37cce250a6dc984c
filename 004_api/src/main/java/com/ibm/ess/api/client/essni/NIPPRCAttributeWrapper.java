/*
 * Reads the remote copy attributes of one relationship: out-of-sync track count, copy state,
 * suspend reason and consistency group flag. It also folds the copy mode flags into a single
 * volume state code.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;

public class NIPPRCAttributeWrapper {

	private final NIPPRCAttribute pprcAttribute;
	
	public NIPPRCAttributeWrapper(NIPPRCAttribute pprcAttribute) {
		this.pprcAttribute = pprcAttribute;
	}

	public long getOutofSyncTracks() {
		return this.pprcAttribute.getOutofSyncTracks();
	}
	
	// Maps the PPRC mode and first-pass state to a volume state code
	public int getPPRCVolumeState() {
		// The synchronous flag takes priority: it gives 0 whatever the other two inputs are. If
		// not synchronous, extended distance gives 1 when firstPassState is 1 and 5 otherwise. If
		// neither flag is set the code is 4. Example: not synchronous, extended distance,
		// firstPassState 2 gives 5.
		int code;
		boolean isSynchronous = this.pprcAttribute.isSynchronous();
		int firstPassState = this.pprcAttribute.getFirstPassState();
		boolean isExtendedDistance = this.pprcAttribute.isExtendedDistance();
		if (isSynchronous)
			code = 0;
		else if (isExtendedDistance) {
			if (firstPassState == 1)
				code = 1;
			else
				code = 5;
		}
		else
			code = 4;
		return code;
	}
	
	public int getCopyState() {
		return this.pprcAttribute.getState().getStateValue();
	}

	public int getSuspendReasonCode() {
		return this.pprcAttribute.getSuspendReason();
	}
	
	public boolean isPPRCConsistencyGroup() {
		return this.pprcAttribute.isPPRCConsistencyGroup();
	}
	
	/**
	 * Adds the first pass state to the attribute's own text, since that value feeds
	 * getPPRCVolumeState.
	 */
	@Override
	public String toString() {
		return this.pprcAttribute.toString() + ", firstPassState = " + this.pprcAttribute.getFirstPassState();
	}
	
	public boolean isValid() {
		return this.pprcAttribute.isValid();
	}
}
