package com.ibm.ess.api.command;

/**
 * Adds volumes to or removes them from a PPRC session (suborder 0x69): the ManagePPRCSession
 * layout, then a bitmap of the volumes at bytes 20-51, the target box at bytes 52-61, the target
 * LSS at byte 62 and a bitmap of the target volumes at bytes 64-95.
 */
public class ManagePPRCSessionMembers extends ManagePPRCSession {

	private static final byte DSO_SUBORDER = (byte) 0x69;
	private static final int TRIM_VALUE = 96;

	public ManagePPRCSessionMembers(int[] options, String boxName, int lssNumber, int deviceType,
			int sessionNumber, int[] volumes, int deviceAddress, String targetBoxName, int targetLssNumber,
			int[] targetVolumes) throws CommandCreationException {
		super(DSO_SUBORDER, TRIM_VALUE, options, boxName, lssNumber, deviceType, sessionNumber, deviceAddress);
		if (volumes == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		setVolumeBitmap(volumes, 20);
		if (targetBoxName != null && targetVolumes != null) {
			setBoxName(targetBoxName, 52);
			setByteValue(62, (byte) targetLssNumber);
			setVolumeBitmap(targetVolumes, 64);
		}
	}
}
