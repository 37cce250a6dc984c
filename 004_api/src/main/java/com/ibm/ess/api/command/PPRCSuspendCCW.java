package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCSuspendOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.Logger;

/**
 * An implementation of CCWBuffer that represents an suspend pair CCW.
 *
 */
public final class PPRCSuspendCCW extends PPRCPairCommandCCW implements PPRCSuspendOptions {

	/**
	 * The suborder byte.
	 */
	public final static byte DSO_SUBORDER = (byte) 0x63;
	/**
	 * Byte offset of the flag byte that setOptions writes.
	 */
	private final static int PPRC_FLAGS_BYTE_1 = 1;
	private int lssNumber = -1;

	/**
	 * The suspend CCW is 40 bytes long. This length is handed to the parent constructor instead of
	 * trimming after the options are set.
	 */
	private final static int TRIM_VALUE = 40;

	/**
	 * 
	 * Constructor.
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
	 *                               devices.
	 * @throws CommandCreationException
	 */
	public PPRCSuspendCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID,
			int sourceLssDeviceType) throws CommandCreationException {
		super(options, TRIM_VALUE, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
		// Option 1 sends the command to the secondary, so the target LSS becomes the LSS number
		// reported for this CCW.
		if (hasOption(1)) {
			lssNumber = targetLogicalSubsystem;
		} else {
			lssNumber = sourceLogicalSubsystem;
		}
		setOptions(sourceLssDeviceType);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param options                the options
	 * @param ccwBuffer              the raw buffer used to created the
	 *                               PPRCSuspendCCW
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
	 *                               devices.
	 */
	public PPRCSuspendCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID, int targetSSID, int sourceLssDeviceType) {
		// Unlike the establish CCW, the raw-buffer constructor still applies setOptions. The
		// option bits are set on top of the supplied buffer.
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
		// Option 1 sets both this bit and the target LSS in the constructor, so the flag and
		// getLSSNumber stay consistent.
		if (hasOption(1)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 1, true);
			Logger.debug(this, "setOptions", "Bit 1 of Byte 1 (issue command to secondary) has been set.");
		}

		if (hasOption(2)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 2, true);
			Logger.debug(this, "setOptions", "Bit 2 of Byte 1 (suspension time) has been set.");
		}
		// the suspension order bit is always set
		setBitValue(PPRC_FLAGS_BYTE_1, 6, true);
		Logger.debug(this, "setOptions", "Bit 6 of Byte 1 (Suspension order) has been set.");

		// 2 = fixed block device
		if (sourceLssDeviceType == DEVICE_TYPE_FB) {
			setBitValue(PPRC_FLAGS_BYTE_1, 5, true);
			Logger.debug(this, "setOptions", "Bit 0 of Byte 1 (volume is fixed block device) has been set.");
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	/**
	 * Method used to create a CCWReturn object after the sending of the CCW to the
	 * CLibrary. PPRCSuspendCCW overrides this method in order to return a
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
