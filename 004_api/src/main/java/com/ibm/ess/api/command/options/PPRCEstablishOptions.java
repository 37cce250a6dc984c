package com.ibm.ess.api.command.options;

/* PPRC - Establish Options */
public interface PPRCEstablishOptions {

    /**
     * This must be set to zero, may be used in the future to tell the
     * secondary volume to compare the data with the primary and return the initial VTOC
     * errors (if any) in the data field.
     */
    static final int PPRC_EST_OPTION_MESSAGE_REQUIRED = 0;

    /**
     * This permits this Establish command to specify an alternate PPRC session which can be used
     * to start the pairs in 'duplex' state at the end of the initial synchronization.
     */
    static final int PPRC_EST_OPTION_SECONDARY_DEVICE_CONTROL = 0x64; //  100,

    /**
     * Reset Secondary Device Reserved commands as part of the establish command 
     */
    static final int PPRC_EST_OPTION_RESET_SECONDARY_RESERVE = 2; //  reset reserve on secondary volumes
    /**
     * These are option ids, not byte or bit positions. The constants below give their byte and bit
     * separately: 33 is byte 0x0A bit 1, 36 is byte 0x0A bit 5, and 40 is byte 0x0B bit 0. No
     * formula maps an id to its bit, so look each one up by name.
     */
    static final int PPRC_EST_OPTION_EXTENDED_FUNCTION_CONTROL = 3; //  Extended function control
    static final int PPRC_EST_OPTION_CRITICAL_VOLUME_MODE = 4; //  Critical volume mode
    static final int PPRC_EST_OPTION_DEVICE_TYPE = 5; //  bypass 512 byte info device type
    static final int PPRC_EST_OPTION_DEVICES_SYNC = 6; //  devices synchronous
    /**
     * Copy all tracks (7) and copy out-of-sync tracks only (8) are separate ids, and each one is
     * tested on its own.
     */
    static final int PPRC_EST_OPTION_COPY_ALL_TRKS = 7; //  copy all tracks = initial
    static final int PPRC_EST_OPTION_COPY_OUT_OF_SYNC_TRKS = 8; //  copy out-of-sync tracks only
    /**
     * This name has no EST_OPTION prefix but is numbered with the ids above. Value 9 is
     * unassigned, so this is 10.
     */
    static final int PPRC_BYPASS_OPTION = 0xa; //  bypass nonvolatile storage

    /**
     * Extended Distance specified by establish byte 0x00, bit 4, CSS flag
     */
    static final int PPRC_EST_OPTION_PPRC_XD = 32;                     //  PPRC Extended Distance

    /**
     * SessionID valid specified by establish byte 0x0A, bit 1, session id flag valid
     */
    static final int PPRC_EST_OPTION_SESSION_ID_VALID = 33;               //  session id flag valid

    /*
     * Perform Device Management specified by establish byte 0x0A, bit 2,
     * perform device management
     */
    static final int PPRC_EST_OPTION_PERFORM_DEVICE_MNGEMNT = 34;          // perform device management

    /*
     * Enable Suspension after Timeout specified by establish byte 0x0A, bit 3,
     * suspend session after timeout DeviceBitMaps Specified by establish byte
     * 0x0A, bit 4
     */
    static final int PPRC_EST_OPTION_ENABLE_SUSPENSION_AFTER_TIMEOUT = 35;       // suspend session after timeout

    /*
     * Enable Suspension after Timeout specified by establish byte 0x0A, bit 5,
     * suspend session after establish complete.
     */
    static final int PPRC_EST_OPTION_ENABLE_SUSPENSION_AFTER_ESTBLISH_COMPLETE = 36; // suspend session after establish complete

    /*
     * Space Efficient volume specified by establish byte 0x0A, bit 6, space
     * efficient volume flag valid
     */
    static final int PPRC_EST_OPTION_ENABLE_SECONDARY_SPACE_EFFICIENT_VOLUME = 37;   // enable secondary is space efficient

    /*
     * Prevent Read on Secondary specified by establish byte 0x0B, bit 0, prevent
     * read on secondary
     */
    static final int PPRC_EST_OPTION_PREVENT_READ_ON_SECONDARY = 40;               // prevent read on secondary

    /*
     * PPRC Failover Mode specified by establish byte 0x12, bit 0
     * failover mode automatic allowed WriteModifySynchronized - establish preserve setting (bit=1)
     */
    static final int PPRC_EST_OPTION_PPRC_FAILOVER_MODE = 41;       /* pprc failover allow or not */

    /*
     * PPRC Failback Mode specified by establish byte 0x12, bit 1
     * failback mode automatic allowed
     */
    static final int PPRC_EST_OPTION_PPRC_FAILBACK_MODE = 42;       /*pprc failback allow or not*/

    /*
     * Cascading PPRC Mode specified by establish byte 0x12, bit 2
     * cascading mode
     */
    static final int PPRC_EST_OPTION_CASCADING_PPRC_MODE = 43;             /*pprc cascading mode */

    /*
     * Start Incremental Resync with Time Stamp update and Initialization specified by establish byte 0x12, bit 04
     * start incremental resync with time stamp update and initialization
     */
    static final int PPRC_EST_OPTION_START_INCREMENTAL_RESYNC_WITH_INIT = 44; //  start incremental resync with time stamp update and initialization - e0 01

    /*
     * Start Incremental Resync No Initialization specified by establish byte 0x12, bit 05
     * start incremental resync with time stamp update and no initialization
     */
    static final int PPRC_EST_OPTION_START_INCREMENTAL_RESYNC_WITH_NO_INIT = 45; //  start incremental resync with time stamp update and no initialization - d8 01

    /*
     * Establish with Incremental Resync
     * start incremental resync with samsync set to yes
     */
    static final int PPRC_EST_OPTION_ESTABLISH_WITH_INCREMENTAL_RESYNC = 46; //  start incremental resync with samsync set to yes - f0 01

    /*
     * Override Incremental ResyncTime Stamp check or Sequence check or Volume check specified by establish byte 0x12, bit 06
     * Override Incremental ResyncTime Stamp check
     */
    static final int PPRC_EST_OPTION_OVERRIDE_INC_RESYNC_TIME_SEQ_OR_VOL_CHK = 47; //  override time stamp or sequence or volume check - 01 c0

}
