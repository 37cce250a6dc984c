/*
 * Integer codes for a Safeguarded Copy recovery request: flags, volume types, validity markers, an
 * action index with four consecutive actions from 0x39 to 0x3c, and the positions for the sequence
 * number and the remote secondary.
 */
package com.ibm.ess.api.command.options;

public interface SafeguardedCopyRecoveryOptions {

    static final int SGC_FLAG_MESSAGE_REQUIRED = 0x8;
    static final int SGC_FLAG_REMOTE_RECOVERY = 0x9;
    static final int SGC_CKD_VOLUME_TYPE = 0x10;
    static final int SGC_FB_VOLUME_TYPE = 0x11;
    static final int SGC_OPTION_BACKGROUND_COPY = 0x12;  // start background copy or suspend after correcting logical state
    static final int SGC_OPTION_RECOVER_PERSISTENT = 0x16;

    static final int SGC_PUBLIC_KEY_VALID = 0x13;
    static final int SGC_DIGITAL_SIGNATURE_VALID = 0x14;
    static final int SGC_TRACK_EXTENT_LIST_VALID = 0x15;// valid extent list

    static final int SGC_RECOVERY_ACTION_INDEX = 0x07;
    static final int SGC_ACTION_RECOVER = 0x39;
    static final int SGC_ACTION_RESTORE = 0x3a;
    static final int SGC_ACTION_REVERT = 0x3b;
    static final int SGC_ACTION_REMOVE = 0x3c;
    /**
     * These three values repeat 0x08, 0x10 and 0x12, which the message flag, the CKD volume type
     * and the background copy option above also use, so each value must be read in the context
     * where the caller places it.
     */
    static final int SGC_SEQUENCE_NUMBER_INDEX = 0x08;
    static final int SGC_PPRC_SECONDARY_SSID = 0x10; //ssid for use with remote consistency group
    static final int SGC_PPRC_SECONDARY_CU_SERIAL = 0x12;

}
