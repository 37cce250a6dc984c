/*
 * Integer codes for a thaw request: a thaw-to-FlashCopy setting, Safeguarded Copy type and volume
 * positions, four consecutive validity markers from 0x18 to 0x1b, and the index, size and field
 * type of the sequence number.
 */
package com.ibm.ess.api.command.options;

public interface ThawOptions {
	// Thaw
	static final int THAW_TO_FLASHCOPY = 0x43; // bit0=1, thaw to flashcopy
	static final int SGC_COPY_TYPE = 0x9;
	static final int SGC_THAW_VOLUME_TYPE_INDEX = 0xB;
	static final int SGC_SAFEGUARD_COPY_VOLUMES = 0xD;
	static final int SGC_THAW_SEQUENCE_NUMBER_VALID = 0x18;
	static final int SGC_THAW_DEVICE_BITMAP_VALID = 0x19;
	static final int SGC_THAW_PUBLIC_KEY_VALID = 0x1a;
	static final int SGC_THAW_DIGITAL_SIGNATURE_VALID = 0x1b;
	static final int SGC_THAW_SEQUENCE_NUMBER_INDEX = 0x28;
	static final int SGC_THAW_SEQUENCE_NUMBER_SIZE = 0x21;
	static final int SGC_THAW_SEQUENCE_FIELD_TYPE_IDENT = 0x22;

}
