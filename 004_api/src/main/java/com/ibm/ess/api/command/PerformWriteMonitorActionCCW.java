package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PerformStorageControllerCommandCCWResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Represents a CCW command that performs an action on the write monitor.
 *
 */
public abstract class PerformWriteMonitorActionCCW extends CCWBuffer {

	private static final byte DSO_SUBORDER = (byte) 0x28;
	private final int lss;

	/**
	 * Creates the write monitor action CCW
	 * 
	 * @param lss  the target lss
	 * @param cca  the CCA of any address in the ssid containing the lss
	 * @param type the write monitor action to perform
	 */
	public PerformWriteMonitorActionCCW(int lss, int cca, WriteMonitorActionOptions type) {
		// No options are passed. The CCA is converted to bytes for the parent, and the LSS is kept
		// only for getLSSNumber.
		super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, new int[] {},
				ByteArrayConverter.buildByteArrayFromInteger(cca));
		// Trimmed to 50 bytes before the action byte is written. Offset 2 lies inside that length.
		trimCCWBuffer(50);
		this.lss = lss;
		// The action code from the options value goes into byte 2. It is the only byte that
		// differs between write monitor actions.
		setByteValue(2, type.getAction());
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
