package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Removes the PPRC paths from a source LSS to a target LSS (suborder 0x61). Laid out as: source
 * LSS at byte 2, device address at byte 3, source WWNN at bytes 4-11, source SSID at 12-13, target
 * LSS at 14, target WWNN at 16-23, target SSID at 24-25; option n (0 to 31) sets bit n of bytes
 * 28-31.
 */
public class PathRemove extends CCWBuffer {

	private static final byte DSO_SUBORDER = (byte) 0x61;
	private static final int TRIM_VALUE = 32;

	private final int sourceLSS;

	public PathRemove(int[] options, long sourceWWNN, int sourceLSS, int sourceSSID, long targetWWNN, int targetLSS,
			int targetSSID, int deviceAddress) {
		this(DSO_SUBORDER, TRIM_VALUE, options, sourceWWNN, sourceLSS, sourceSSID, targetWWNN, targetLSS, targetSSID,
				deviceAddress);
	}

	protected PathRemove(byte dsoSuborder, int trimValue, int[] options, long sourceWWNN, int sourceLSS,
			int sourceSSID, long targetWWNN, int targetLSS, int targetSSID, int deviceAddress) {
		super(FUNCTION_CCW_COMMAND, dsoSuborder, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		this.sourceLSS = sourceLSS;
		setByteValue(2, (byte) sourceLSS);
		setByteValue(3, (byte) deviceAddress);
		setMultipleBytes(ByteArrayConverter.buildByteArrayFromLong(sourceWWNN), 4);
		setSSIDBytes(sourceSSID, 12);
		setByteValue(14, (byte) targetLSS);
		setMultipleBytes(ByteArrayConverter.buildByteArrayFromLong(targetWWNN), 16);
		setSSIDBytes(targetSSID, 24);
		for (int option = 0; option < 32; option++) {
			if (hasOption(option)) {
				setBitValue(28 * 8 + option, true);
			}
		}
		trimCCWBuffer(trimValue);
	}

	@Override
	public int getLSSNumber() {
		return sourceLSS;
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
}
