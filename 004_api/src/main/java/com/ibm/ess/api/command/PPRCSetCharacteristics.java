package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;

/**
 * Sets the characteristics of PPRC pairs from one source LSS to one target LSS: one pair CCW
 * (suborder 0x65, in the PPRCPairCommandCCW layout without SSIDs) per pair, with option n (0 to
 * 63) as bit n of bytes 32-39 and bit 5 of byte 1 for fixed block devices.
 */
public class PPRCSetCharacteristics extends PPRCBuffer {

	public PPRCSetCharacteristics(int[] options, String sourceBoxName, int sourceLogicalSubsystem,
			int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int[] targetVolumeID,
			int sourceLssDeviceType) throws CommandCreationException {
		super(options, sourceVolumeID, sourceBoxName, targetBoxName, false);
		checkPairVolumes(sourceVolumeID, targetVolumeID);
		CCWBuffer[] ccws = new CCWBuffer[sourceVolumeID.length];
		for (int i = 0; i < ccws.length; i++) {
			ccws[i] = new SetCharacteristicsCCW(options, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i],
					targetBoxName, targetLogicalSubsystem, targetVolumeID[i], sourceLssDeviceType);
		}
		setCCWBuffers(ccws);
	}

	private static final class SetCharacteristicsCCW extends PPRCPairCommandCCW {

		private static final byte DSO_SUBORDER = (byte) 0x65;
		private static final int TRIM_VALUE = 40;

		private final int lssNumber;

		SetCharacteristicsCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
				String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int sourceLssDeviceType)
				throws CommandCreationException {
			super(options, TRIM_VALUE, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, 0,
					targetBoxName, targetLogicalSubsystem, targetVolumeID, 0);
			this.lssNumber = sourceLogicalSubsystem;
			for (int option = 0; option < 64; option++) {
				if (hasOption(option)) {
					setBitValue(32 * 8 + option, true);
				}
			}
			if (sourceLssDeviceType == DEVICE_TYPE_FB) {
				setBitValue(1, 5, true);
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
}
