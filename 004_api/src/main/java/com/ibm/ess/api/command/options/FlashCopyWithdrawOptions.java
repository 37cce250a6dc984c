/*
 * Integer codes for FlashCopy withdraw options and consistency group actions, plus the indexes
 * where they are placed. 19 and 0xC4 carry the same names as on the establish side, but 15 and
 * 0xC5 name different options here, so a code only has meaning together with the interface it
 * comes from.
 */
package com.ibm.ess.api.command.options;

public interface FlashCopyWithdrawOptions {

	static final int FC_OPTION_CG_ACTION_VALID = 11; // bit valid Consistency
														// Group Action
	static final int FC_OPTION_SGC_RELATIONSHIP_TYPE = 15;
	static final int FC_OPTION_ISSUE_TO_TARGET = 2;

	static final int FC_OPTION_VOLUME_TYPE = 19;
	static final int FC_OPTION_STOP_CHANGE_RECORDING = 4;
	static final int FC_OPTION_START_BACKGROUND_COPY = 5;
	static final int FC_OPTION_RESET_PERSISTENT_FC = 7;
	// Safeguarded
	static final int FC_OPTION_WITHDRAW_SEQUENCE = 0xC0; // 192
	static final int FC_OPTION_REVERT = 26;
	static final int FC_OPTION_COMMIT = 27;
	static final int FC_OPTION_SRC_VOL_ONLY_SPECIFIED = 0xC4; // 196
	static final int FC_OPTION_RELEASE_TGT_SPACE = 0xC5; // 197
	static final int FC_OPTION_WITHDRAW_SEQUENCE_INDEX = 0x1c; // 28

	// Consistency Group Action Index for Withdraw
	static final int FC_OPTION_CG_ACTION_INDEX = 0x0020; // 32
	// Consistency Group Actions
	static final int FC_OPTION_REMOVE_CG_RESERVATION = 0x101; // 257 remove CG reservation
																// of a target
																// volume
	static final int FC_OPTION_WITHDRAW_CG = 0x102; // 258
	static final int FC_OPTION_WITHDRAW_CG_INVALIDATE = 0x103; // 259
	// SAFEGARD OPTIONS
	static final int FC_OPTION_DEVICE_BITMAP_VALID = 0x110; // 272
	static final int FC_OPTION_PUBLIC_KEY_VALID = 0x111; // 273
	static final int FC_OPTION_DIGITAL_SIGNATURE_VALID = 0x112; // 274

}
