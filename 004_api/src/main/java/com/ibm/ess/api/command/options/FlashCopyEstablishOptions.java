/*
 * Integer codes that select FlashCopy establish options; they are plain constants, so any meaning
 * comes from the code that reads them when building an establish request. Decimal codes run from
 * 10 to 31 and the hex groups start at 0xC2, 0xD0 and 0xE0, while 0x1A and 0x24 are named as a
 * byte and an index rather than as options.
 */
package com.ibm.ess.api.command.options;

public interface FlashCopyEstablishOptions {

	static final int FC_OPTION_FLASH_COPY_FREEZE = 10;
	static final int FC_OPTION_FLASH_COPY_RESTART = 11;  //FC_CG_RESERVATION
	/**
	 * RESTART and CG_RESERVATION both equal 11, so code that tests for the value 11 cannot tell
	 * which name was used.
	 */
	static final int FC_CG_RESERVATION = 11;	    /* CG_RESERVATION is the same as RESTART */
	static final int FC_OPTION_SAFEGUARD = 15;
	static final int FC_OPTION_ACCEL_DESTAGE_MODE = 17;
	static final int FC_OPTION_ADVANCED_FLASH_COPY = 18;
	static final int FC_OPTION_VOLUME_TYPE = 19;
	static final int FC_OPTION_NOCOPY = 20;
	static final int FC_OPTION_NO_ONLINE_TARGET = 21;
	static final int FC_OPTION_DESTAGE_AND_DISCARD = 22;
	static final int FC_OPTION_START_CHANGE_RECORDING = 23;
	static final int FC_OPTION_INHIBIT_TARGET_WRITES = 24;
	static final int FC_OPTION_PERSISTENT_FC = 25;
	static final int FC_OPTION_ALLOW_TARGET_AS_PPRC_PRIMARY = 26;
	static final int FC_OPTION_EXTENDED_FORMAT = 27; // enable Extended Format
	static final int FC_OPTION_RESTORE_FUNCTION = 28;
	static final int FC_OPTION_FULL_VOLUME_RELATION = 31; // allow Full Volume
															// Relation

	static final int FC_OPTION_REVERTIBLE = 0xC2;// bit1 is Establish
	static final int FC_OPTION_INHIBIT_SOURCE_WRITES = 0xC3;// bit1 is Establish
	static final int FC_OPTION_SRC_VOL_ONLY_SPECIFIED = 0xC4;
	static final int FC_OPTION_FAST_REVERSE_RESTORE = 0xC5;
	static final int FC_OPTION_PERMIT_SPACE_EFFICIENT_TARGET = 0xC6;
	static final int FC_OPTION_FAIL_FC_SPACE_EFF_OUT_OF_SPACE = 0xC7;
	static final int FC_OPTION_START_CHANGE_RECORDING_TYPE2 = 0xCA;
	static final int FC_OPTION_CONT_ESTABLISHED_CHNG_RECORDING = 0xCB; // 203

	// SAFEGARD OPTIONS
	static final int FC_BYTE_PRESERVE_MIRROR = 0x1A;
	/**
	 * The three preserve-mirror choices take the consecutive codes 0xD0 to 0xD2.
	 */
	static final int FC_OPTION_PRESERVE_MIRROR_NO = 0xD0; // 208
	static final int FC_OPTION_PRESERVE_MIRROR_PREFERRED = 0xD1; // 209
	static final int FC_OPTION_PRESERVE_MIRROR_REQUIRED = 0xD2; // 210

	static final int FC_OPTION_DEVICE_BITMAP_VALID = 0xE0; // 224
	static final int FC_OPTION_PUBLIC_KEY_VALID = 0xE1; // 225
	static final int FC_OPTION_DIGITAL_SIGNATURE_VALID = 0xE2; // 226

	static final int FC_OPTION_SAFEGUARD_SEQUENCE_INDEX = 0x24; // 36

	/**
	 * -1 is a sentinel for an LSS or volume ID, and it cannot clash with the other constants here
	 * because they are all positive.
	 */
	static final int INVALID_LSS_OR_VOLID = (-1);

}
