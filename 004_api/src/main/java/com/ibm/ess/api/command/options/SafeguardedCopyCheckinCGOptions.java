/*
 * Integer codes for checking in a Safeguarded Copy consistency group: flags from 0x8 to 0x14, an
 * LSS device number, remote secondary identifiers and two indexes.
 */
package com.ibm.ess.api.command.options;

public interface SafeguardedCopyCheckinCGOptions {

	static final int SGC_FLAG_MESSAGE_REQUIRED = 0x8;
	static final int SGC_FLAG_REMOTE_START_CG = 0x9;
	static final int SGC_FLAG_FREEZE_VOLUMES = 0xA;
	static final int SGC_FLAG_RELATIONSHIP_TYPE = 0xF;
	static final int SGC_VOLUME_TYPE = 0x11;
	static final int SGC_DEVICE_BITMAP_VALID = 0x12;
	static final int SGC_PUBLIC_KEY_VALID = 0x13;
	static final int SGC_DIGITAL_SIGNATURE_VALID = 0x14;

	static final int SGC_LSS_DEVICE_NUMBER = 0x28; // Multi-LSS(current LSS id) + Single-LSS ( volidered by LSS and Volume ID )

	static final int SGC_PPRC_SECONDARY_SSID = 0x40; // use for remote consistency group
	static final int SGC_PPRC_SECONDARY_CU_SERIAL = 0x50;

	/**
	 * The sequence number index 0x14 equals SGC_DIGITAL_SIGNATURE_VALID, so only the place where a
	 * caller uses the value tells the two apart.
	 */
	static final int SGC_SEQUENCE_NUMBER_INDEX = 0x14; // 20
	static final int SGC_DEVICE_BITMAP_INDEX = 0x20;

}
