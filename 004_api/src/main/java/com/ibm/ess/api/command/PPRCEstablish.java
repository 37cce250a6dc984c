package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

/**
 * Establishes PPRC pairs from one source LSS to one target LSS. One PPRCEstablishCCW is built per pair: the first completely, the others from a
 * copy of its bytes with their own device addresses.
 */
public class PPRCEstablish extends PPRCBuffer {

	/**
	 * @param options                the options
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source LSS
	 * @param sourceVolumeID         the source device addresses
	 * @param sourceSSID             the source SSID
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target LSS
	 * @param targetVolumeID         the target device addresses, paired by index
	 * @param targetSSID             the target SSID
	 * @param sourceLssDeviceType    1 for CKD devices, 2 for FB devices
	 * @param shouldThrottle         true if the CCWs are to be throttled at the LSS
	 * @throws CommandCreationException if the device addresses or box names are not valid
	 */
	public PPRCEstablish(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int[] targetVolumeID, int targetSSID,
			int sourceLssDeviceType, boolean shouldThrottle) throws CommandCreationException {
		super(options, sourceVolumeID, sourceBoxName, targetBoxName, shouldThrottle);
		checkPairVolumes(sourceVolumeID, targetVolumeID);

		final CCWBuffer[] ccws = new CCWBuffer[sourceVolumeID.length];
		final PPRCEstablishCCW first = new PPRCEstablishCCW(options, sourceBoxName, sourceLogicalSubsystem,
				sourceVolumeID[0], sourceSSID, targetBoxName, targetLogicalSubsystem, targetVolumeID[0], targetSSID,
				sourceLssDeviceType);
		ccws[0] = first;
		final int totalSize = first.getCCWBufferTotalSize();
		for (int i = 1; i < ccws.length; i++) {
			final byte[] ccwBuffer = new byte[totalSize];
			System.arraycopy(first.getCCWCommandBuffer(), 0, ccwBuffer, 0, totalSize);
			ccws[i] = new PPRCEstablishCCW(options, ccwBuffer, first.getCCWBufferActualSize(), sourceBoxName,
					sourceLogicalSubsystem, sourceVolumeID[i], sourceSSID, targetBoxName, targetLogicalSubsystem,
					targetVolumeID[i], targetSSID);
		}
		setCCWBuffers(ccws);
	}
}
