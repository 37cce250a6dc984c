package com.ibm.ess.api.command;

/**
 * Resumes suspended PPRC pairs from one source LSS to one target LSS: establish CCWs, whose
 * options (such as copying only the out of sync tracks) make the establish a resynchronisation.
 */
public class PPRCResume extends PPRCEstablish {

	public PPRCResume(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int[] targetVolumeID, int targetSSID,
			int sourceLssDeviceType, boolean shouldThrottle) throws CommandCreationException {
		super(options, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetVolumeID, targetSSID, sourceLssDeviceType, shouldThrottle);
	}
}
