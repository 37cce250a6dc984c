package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PerformStorageControllerCommandCCWResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Sets the soft fence on volumes of one LSS: a perform storage controller command (suborder 0x28)
 * with action 4 at byte 2, bit 5 of byte 1 for fixed block devices, the LSS at byte 4 and a bitmap
 * of the device addresses at bytes 8-39 (bit 0 of byte 8 is address 0).
 */
public class SetSoftFenceCCW extends CCWBuffer {

	private static final byte DSO_SUBORDER = (byte) 0x28;
	private static final byte SET_SOFT_FENCE = 4;
	private static final int BITMAP_START = 8;
	private static final int TRIM_VALUE = 50;

	private final int lss;

	/**
	 * @param lss the LSS of the volumes
	 * @param volumes the device addresses
	 * @param ccwLssDeviceType 1 for CKD devices, 2 for FB devices
	 */
	public SetSoftFenceCCW(int lss, int[] volumes, int ccwLssDeviceType) {
		this(lss, volumes, ccwLssDeviceType, SET_SOFT_FENCE);
	}

	protected SetSoftFenceCCW(int lss, int[] volumes, int ccwLssDeviceType, byte action) {
		super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, new int[] {}, ByteArrayConverter.buildByteArrayFromIntArray(volumes));
		this.lss = lss;
		trimCCWBuffer(TRIM_VALUE);
		setByteValue(2, action);
		if (ccwLssDeviceType == DEVICE_TYPE_FB) {
			setBitValue(1, 5, true);
		}
		setByteValue(4, (byte) lss);
		for (int i = 0; i < volumes.length; i++) {
			setBitValue(BITMAP_START * 8 + (volumes[i] & 0xFF), true);
		}
	}

	@Override
	public int getLSSNumber() {
		return lss;
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PerformStorageControllerCommandCCWResult(returnCode, responseData);
	}
}
