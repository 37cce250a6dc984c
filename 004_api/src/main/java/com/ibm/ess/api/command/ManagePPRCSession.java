package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Opens or closes a PPRC session on an LSS (suborder 0x68). Laid out as: device type at byte 1,
 * LSS at byte 2, device address at byte 3, box at bytes 4-13, session number at byte 14, and
 * option n (0 to 31) as bit n of bytes 16-19.
 */
public class ManagePPRCSession extends CCWBuffer {

	private static final byte DSO_SUBORDER = (byte) 0x68;
	private static final int TRIM_VALUE = 20;
	protected static final int OPTION_FLAGS_BYTE = 16;

	private final int lssNumber;

	public ManagePPRCSession(int[] options, String boxName, int lssNumber, int deviceType, int sessionNumber,
			int deviceAddress) throws CommandCreationException {
		this(DSO_SUBORDER, TRIM_VALUE, options, boxName, lssNumber, deviceType, sessionNumber, deviceAddress);
	}

	protected ManagePPRCSession(byte dsoSuborder, int trimValue, int[] options, String boxName, int lssNumber,
			int deviceType, int sessionNumber, int deviceAddress) throws CommandCreationException {
		super(FUNCTION_CCW_COMMAND, dsoSuborder, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		this.lssNumber = lssNumber;
		setByteValue(1, (byte) deviceType);
		setByteValue(2, (byte) lssNumber);
		setByteValue(3, (byte) deviceAddress);
		setBoxName(boxName, 4);
		setByteValue(14, (byte) sessionNumber);
		for (int option = 0; option < 32; option++) {
			if (hasOption(option)) {
				setBitValue(OPTION_FLAGS_BYTE * 8 + option, true);
			}
		}
		trimCCWBuffer(trimValue);
	}

	protected final void setBoxName(String boxName, int startIndex) throws CommandCreationException {
		try {
			setBoxNameBytes(boxName, 10, startIndex);
		} catch (UnsupportedEncodingException uee) {
			Logger.exception(this, "setBoxName", uee);
			throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
		}
	}

	/**
	 * Sets the bit of each device address in the 32-byte bitmap at startIndex.
	 */
	protected final void setVolumeBitmap(int[] volumes, int startIndex) {
		for (int i = 0; i < volumes.length; i++) {
			setBitValue(startIndex * 8 + (volumes[i] & 0xFF), true);
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
}
