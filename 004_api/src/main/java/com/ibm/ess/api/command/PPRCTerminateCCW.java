package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCTerminateOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.Logger;

/**
 * An implementation of CCWBuffer that represents a terminate pair CCW.
 *
 */
public final class PPRCTerminateCCW extends PPRCPairCommandCCW implements PPRCTerminateOptions {

	/**
	 * The suborder byte.
	 */
	public final static byte DSO_SUBORDER = (byte) 0x64;
	private final static int PPRC_FLAGS_BYTE_1 = 1;
	private int lssNumber = -1;

	private final static int TRIM_VALUE = 32;

	/**
	 * 
	 * @param options                the options
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceVolumeID         the source volume id.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetVolumeID         the target volume id.
	 * @param targetSSID             the target ssid.
	 * @param sourceLssDeviceType    the device type. 1 for CKD devices, 2 for FB
	 *                               devices
	 * @throws CommandCreationException
	 */
	public PPRCTerminateCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID,
			int sourceLssDeviceType) throws CommandCreationException {
		// The trim value goes to the parent and trimCCWBuffer is also called. All flags set
		// afterwards are in byte 1, inside the 32 bytes.
		super(options, TRIM_VALUE, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
		trimCCWBuffer(TRIM_VALUE);
		// With option 1 the command goes to the secondary, so getLSSNumber reports the target LSS.
		if (hasOption(1)) {
			lssNumber = targetLogicalSubsystem;
		} else {
			lssNumber = sourceLogicalSubsystem;
		}
		setOptions(sourceLssDeviceType);

	}

	/**
	 * 
	 * @param options                the options
	 * @param ccwBuffer              the raw buffer used to created the
	 *                               PPRCTerminateCCW
	 * @param ccwBufferActualSize    the length of the CCWBuffer that is to be
	 *                               used.
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceVolumeID         the source volume id.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetVolumeID         the target volume id.
	 * @param targetSSID             the target ssid.
	 * @param sourceLssDeviceType    the device type. 1 for CKD devices, 2 for FB
	 *                               devices
	 */
	public PPRCTerminateCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID, int targetSSID, int sourceLssDeviceType) {
		// The raw-buffer constructor applies the option bits but does not trim. The supplied
		// buffer length is kept.
		super(options, ccwBuffer, ccwBufferActualSize, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
		if (hasOption(1)) {
			lssNumber = targetLogicalSubsystem;
		} else {
			lssNumber = sourceLogicalSubsystem;
		}
		setOptions(sourceLssDeviceType);
	}

	/**
	 * Called by the constructor to set the correct bytes in the byte buffer.
	 */
	private void setOptions(int sourceLssDeviceType) {
		if (hasOption(1)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 1, true);
			Logger.debug(this, "setOptions", "issue command to secondary bit has been set");
		}

		// Option 2 sets bit 2 of byte 1. The debug message names it global terminate.
		if (hasOption(2)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 2, true);
			Logger.debug(this, "setOptions", "global terminate bit has been set");
		}

		// 2 = fixed block device
		if (sourceLssDeviceType == DEVICE_TYPE_FB) {
			setBitValue(PPRC_FLAGS_BYTE_1, 5, true);
			Logger.debug(this, "setOptions", "message required bit has been set");
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	/**
	 * Method used to create a CCWReturn object after the sending of the CCW to the
	 * CLibrary. PPRCTerminateCCW overrides this method in order to return a
	 * PPRCResult object.
	 * 
	 * @param returnCode   the return code for the CCW
	 * @param responseData the data returned by the CCW.
	 * 
	 * @return a CCWReturn object.
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
}
