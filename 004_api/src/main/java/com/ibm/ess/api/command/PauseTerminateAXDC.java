package com.ibm.ess.api.command;

/**
 * Pauses or terminates a Global Mirror session on its master (suborder 0x6B): the
 * ManagePPRCSession layout for the master, the number of subordinates at byte 15, and from byte 32
 * an entry of 16 bytes per subordinate: master SSID (2), box (10), LSS (1), reserved (1), SSID (2).
 */
public class PauseTerminateAXDC extends ManagePPRCSession {

	private static final byte DSO_SUBORDER = (byte) 0x6B;
	protected static final int SUBORDINATES_START = 32;
	private static final int SUBORDINATE_LENGTH = 16;

	public PauseTerminateAXDC(int[] options, String masterBoxName, int masterLSS, int[] masterSSID,
			String[] subordinateBoxName, int[] subordinateLSS, int[] subordinateSSID, int sessionNumber,
			int deviceAddress) throws CommandCreationException {
		this(DSO_SUBORDER, options, masterBoxName, masterLSS, masterSSID, subordinateBoxName, subordinateLSS,
				subordinateSSID, sessionNumber, deviceAddress);
	}

	protected PauseTerminateAXDC(byte dsoSuborder, int[] options, String masterBoxName, int masterLSS,
			int[] masterSSID, String[] subordinateBoxName, int[] subordinateLSS, int[] subordinateSSID,
			int sessionNumber, int deviceAddress) throws CommandCreationException {
		super(dsoSuborder, SUBORDINATES_START + SUBORDINATE_LENGTH * lengthOf(subordinateBoxName), options,
				masterBoxName, masterLSS, 0, sessionNumber, deviceAddress);
		int count = lengthOf(subordinateBoxName);
		if (subordinateLSS == null || subordinateSSID == null || masterSSID == null || subordinateLSS.length < count
				|| subordinateSSID.length < count || masterSSID.length < count) {
			throw new CommandCreationException("Each subordinate needs a master SSID, an LSS and an SSID");
		}
		setByteValue(15, (byte) count);
		for (int i = 0; i < count; i++) {
			int entry = SUBORDINATES_START + SUBORDINATE_LENGTH * i;
			setSSIDBytes(masterSSID[i], entry);
			setBoxName(subordinateBoxName[i], entry + 2);
			setByteValue(entry + 12, (byte) subordinateLSS[i]);
			setSSIDBytes(subordinateSSID[i], entry + 14);
		}
	}

	private static int lengthOf(String[] names) {
		return names == null ? 0 : names.length;
	}
}
