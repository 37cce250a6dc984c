package com.ibm.ess.api.command;

/**
 * Resets the soft fence on volumes of one LSS: the SetSoftFenceCCW layout with action 5.
 */
public class ResetSoftFenceCCW extends SetSoftFenceCCW {

	private static final byte RESET_SOFT_FENCE = 5;

	public ResetSoftFenceCCW(int lss, int[] volumes, int ccwLssDeviceType) {
		super(lss, volumes, ccwLssDeviceType, RESET_SOFT_FENCE);
	}
}
