/*
 * Defines the continuous-command options as a fixed set of singleton constants, each built with
 * its own field name so that CmdFlagOption.constant, and through it readResolve and
 * CmdFlags.resolveOptions, can find it again by reflection. Most carry NO_HW_OPTION and are seen
 * only through CmdFlags.isOptionSet. Seven carry a hardware code that CmdFlags.getHWCmdOptions
 * passes on: EXTENDED_DISTANCE, FULL_COPY, RESYNC and the four INCREMENTAL_RESYNC options. The
 * static factories build a new CmdFlags on each call, so a caller may change what it gets without
 * touching the flags of other commands.
 */
package com.ibm.csm.common.policy.flags;

/**
 * The options of the continuous (mirror) commands: start, suspend, recover, terminate and the path
 * commands.
 */
public class ContinuousCmdOption extends CmdFlagOption {

    /**
     * A deserialized option with this version is swapped back to the matching constant by
     * readResolve in CmdFlagOption, which keeps comparison by identity working after a stream
     * round trip.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each string must equal its field name, because CmdFlagOption.constant looks the field up by
     * that string; on a mismatch resolveOptions drops the option, and readResolve keeps a second
     * instance that equals no constant.
     */
    public static final ContinuousCmdOption ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH = new ContinuousCmdOption("ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH", NO_HW_OPTION);
    public static final ContinuousCmdOption ALLOW_START_WITH_PRODUCTION_ROLE_TARGET = new ContinuousCmdOption("ALLOW_START_WITH_PRODUCTION_ROLE_TARGET", NO_HW_OPTION);
    /**
     * With no hardware code, this option and SYNCHRONOUS are told apart only by isOptionSet.
     * CmdFlags refuses only an option that is already in its list, so nothing here keeps both from
     * being set together.
     */
    public static final ContinuousCmdOption ASYNCHRONOUS = new ContinuousCmdOption("ASYNCHRONOUS", NO_HW_OPTION);
    public static final ContinuousCmdOption BYPASS_MM_CHECK = new ContinuousCmdOption("BYPASS_MM_CHECK", NO_HW_OPTION);
    public static final ContinuousCmdOption CHECK_OOS_DRAINED_FOR_CONSISTENCY = new ContinuousCmdOption("CHECK_OOS_DRAINED_FOR_CONSISTENCY", NO_HW_OPTION);
    public static final ContinuousCmdOption CHECK_SEQ_X_CONSISTENCY_FIRST = new ContinuousCmdOption("CHECK_SEQ_X_CONSISTENCY_FIRST", NO_HW_OPTION);
    public static final ContinuousCmdOption DISABLE_HEARTBEAT = new ContinuousCmdOption("DISABLE_HEARTBEAT", NO_HW_OPTION);
    public static final ContinuousCmdOption DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING = new ContinuousCmdOption("DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING", NO_HW_OPTION);
    public static final ContinuousCmdOption DO_NOT_ADD_TO_GROUP = new ContinuousCmdOption("DO_NOT_ADD_TO_GROUP", NO_HW_OPTION);
    public static final ContinuousCmdOption DO_NOT_ASSIMILATE_PAIRS = new ContinuousCmdOption("DO_NOT_ASSIMILATE_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption DO_NOT_FREEZE_IF_CONFIG_LOADED = new ContinuousCmdOption("DO_NOT_FREEZE_IF_CONFIG_LOADED", NO_HW_OPTION);
    public static final ContinuousCmdOption DO_NOT_MAKE_DEFINED = new ContinuousCmdOption("DO_NOT_MAKE_DEFINED", NO_HW_OPTION);
    public static final ContinuousCmdOption DO_NOT_TERM_TO_SEC_AS_SEC = new ContinuousCmdOption("DO_NOT_TERM_TO_SEC_AS_SEC", NO_HW_OPTION);
    public static final ContinuousCmdOption ESTABLISH_REVERSE_PATHS = new ContinuousCmdOption("ESTABLISH_REVERSE_PATHS", NO_HW_OPTION);
    /**
     * Has a hardware code, so when it is set getHWCmdOptions includes 32 at the position at which
     * it was added.
     */
    public static final ContinuousCmdOption EXTENDED_DISTANCE = new ContinuousCmdOption("EXTENDED_DISTANCE", 32);
    public static final ContinuousCmdOption FAILOVER_TGTAVAIL_PAIRS = new ContinuousCmdOption("FAILOVER_TGTAVAIL_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption FORCE_REMOVE_PAIR = new ContinuousCmdOption("FORCE_REMOVE_PAIR", NO_HW_OPTION);
    public static final ContinuousCmdOption FORCE_TERM_F12_PAIRS = new ContinuousCmdOption("FORCE_TERM_F12_PAIRS", NO_HW_OPTION);
    /**
     * Has a hardware code, so getHWCmdOptions carries 7 when it is set. If RESYNC is added first
     * and then this option, the array is [8, 7], because codes follow the order in which options
     * were set.
     */
    public static final ContinuousCmdOption FULL_COPY = new ContinuousCmdOption("FULL_COPY", 7);
    public static final ContinuousCmdOption IF_6K_800_IN_COPYSET = new ContinuousCmdOption("IF_6K_800_IN_COPYSET", NO_HW_OPTION);
    public static final ContinuousCmdOption IF_8000_ONLY_IN_COPYSET = new ContinuousCmdOption("IF_8000_ONLY_IN_COPYSET", NO_HW_OPTION);
    public static final ContinuousCmdOption IF_SEQ_X_FROZEN = new ContinuousCmdOption("IF_SEQ_X_FROZEN", NO_HW_OPTION);
    public static final ContinuousCmdOption IF_TGT_ESE = new ContinuousCmdOption("IF_TGT_ESE", NO_HW_OPTION);
    public static final ContinuousCmdOption INCLUDE_SUSPENDED_PAIRS = new ContinuousCmdOption("INCLUDE_SUSPENDED_PAIRS", NO_HW_OPTION);
    /**
     * This option and the next three carry four different codes, 44 to 47, so getHWCmdOptions
     * passes on each one that is set. Its removal of duplicates only merges options that share a
     * code.
     */
    public static final ContinuousCmdOption INCREMENTAL_RESYNC = new ContinuousCmdOption("INCREMENTAL_RESYNC", 44);
    public static final ContinuousCmdOption INCREMENTAL_RESYNC_FAILBACK_FORCE = new ContinuousCmdOption("INCREMENTAL_RESYNC_FAILBACK_FORCE", 47);
    public static final ContinuousCmdOption INCREMENTAL_RESYNC_INIT = new ContinuousCmdOption("INCREMENTAL_RESYNC_INIT", 45);
    public static final ContinuousCmdOption INCREMENTAL_RESYNC_NO_INIT = new ContinuousCmdOption("INCREMENTAL_RESYNC_NO_INIT", 46);
    public static final ContinuousCmdOption ISSUE_TO_SEC = new ContinuousCmdOption("ISSUE_TO_SEC", NO_HW_OPTION);
    public static final ContinuousCmdOption KEEP_MASTER_SELECTION = new ContinuousCmdOption("KEEP_MASTER_SELECTION", NO_HW_OPTION);
    public static final ContinuousCmdOption MM_CONSISTENT_AFTER_STOP = new ContinuousCmdOption("MM_CONSISTENT_AFTER_STOP", NO_HW_OPTION);
    public static final ContinuousCmdOption NOT_SUSPENDED_PAIRS = new ContinuousCmdOption("NOT_SUSPENDED_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption NO_CASCADING = new ContinuousCmdOption("NO_CASCADING", NO_HW_OPTION);
    public static final ContinuousCmdOption NO_PRE_PURGE = new ContinuousCmdOption("NO_PRE_PURGE", NO_HW_OPTION);
    public static final ContinuousCmdOption NO_TERMINATE_MARK_TGT_DEFINED = new ContinuousCmdOption("NO_TERMINATE_MARK_TGT_DEFINED", NO_HW_OPTION);
    public static final ContinuousCmdOption ONLY_PAIRS_IN_CG = new ContinuousCmdOption("ONLY_PAIRS_IN_CG", NO_HW_OPTION);
    public static final ContinuousCmdOption ONLY_PAIRS_NOT_IN_CG = new ContinuousCmdOption("ONLY_PAIRS_NOT_IN_CG", NO_HW_OPTION);
    public static final ContinuousCmdOption ONLY_PREPARED_PAIRS = new ContinuousCmdOption("ONLY_PREPARED_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption PATHS_NO_CG = new ContinuousCmdOption("PATHS_NO_CG", NO_HW_OPTION);
    public static final ContinuousCmdOption PATHS_WITH_CG = new ContinuousCmdOption("PATHS_WITH_CG", NO_HW_OPTION);
    public static final ContinuousCmdOption REESTABLISH_PAIRS = new ContinuousCmdOption("REESTABLISH_PAIRS", NO_HW_OPTION);
    /**
     * One of the two default start options. Its code 8 is the only hardware code in the default
     * flags, since SYNCHRONOUS has none.
     */
    public static final ContinuousCmdOption RESYNC = new ContinuousCmdOption("RESYNC", 8);
    public static final ContinuousCmdOption SEQUENCE_X_DETERMINES_FULLCOPY = new ContinuousCmdOption("SEQUENCE_X_DETERMINES_FULLCOPY", NO_HW_OPTION);
    public static final ContinuousCmdOption SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST = new ContinuousCmdOption("SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST", NO_HW_OPTION);
    public static final ContinuousCmdOption SET_TA_PAIRS_TO_SUSPENDED = new ContinuousCmdOption("SET_TA_PAIRS_TO_SUSPENDED", NO_HW_OPTION);
    public static final ContinuousCmdOption SKIP_SUSPEND_GC = new ContinuousCmdOption("SKIP_SUSPEND_GC", NO_HW_OPTION);
    public static final ContinuousCmdOption SKIP_UNFENCE = new ContinuousCmdOption("SKIP_UNFENCE", NO_HW_OPTION);
    /**
     * Marks the synchronous mode in the default flags, but it never reaches the hardware array; a
     * driver must check it with isOptionSet.
     */
    public static final ContinuousCmdOption SYNCHRONOUS = new ContinuousCmdOption("SYNCHRONOUS", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_6K_ESS_PAIRS_ONLY = new ContinuousCmdOption("TERM_6K_ESS_PAIRS_ONLY", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_DEFINED_PAIRS = new ContinuousCmdOption("TERM_DEFINED_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_FAILED_OVER_PRIMARY_ONLY = new ContinuousCmdOption("TERM_FAILED_OVER_PRIMARY_ONLY", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_FAILED_OVER_SECONDARY_ONLY = new ContinuousCmdOption("TERM_FAILED_OVER_SECONDARY_ONLY", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_IF_6K_800_IN_COPYSET = new ContinuousCmdOption("TERM_IF_6K_800_IN_COPYSET", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_ONLY_DEFINED_PAIRS = new ContinuousCmdOption("TERM_ONLY_DEFINED_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_ONLY_IF_SEQ_X_DEFINED = new ContinuousCmdOption("TERM_ONLY_IF_SEQ_X_DEFINED", NO_HW_OPTION);
    public static final ContinuousCmdOption TERM_ONLY_NON_FAILED_OVER_MT_PAIRS = new ContinuousCmdOption("TERM_ONLY_NON_FAILED_OVER_MT_PAIRS", NO_HW_OPTION);
    public static final ContinuousCmdOption THAW_ONLY_IF_FREEZE_STOP_SET = new ContinuousCmdOption("THAW_ONLY_IF_FREEZE_STOP_SET", NO_HW_OPTION);
    public static final ContinuousCmdOption USE_SEQ_X_CONSISTENCY = new ContinuousCmdOption("USE_SEQ_X_CONSISTENCY", NO_HW_OPTION);
    public static final ContinuousCmdOption XIV_START_ACTIVATE_ONLY = new ContinuousCmdOption("XIV_START_ACTIVATE_ONLY", NO_HW_OPTION);
    public static final ContinuousCmdOption XIV_START_SKIP_ACTIVATE = new ContinuousCmdOption("XIV_START_SKIP_ACTIVATE", NO_HW_OPTION);

    /**
     * Protected, so only this package and subclasses can add options. The two-argument super
     * constructor reuses the option name as the shown text, so getText and getOptionName return
     * the same string for each constant here.
     */
    protected ContinuousCmdOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

    /** @return flags for a start with the defaults: a synchronous copy of the changed tracks */
    public static CmdFlags getCmdFlagsWithDefaultOptions() {
        // CmdFlags adds these in array order through addCmdOption, so the list is [SYNCHRONOUS,
        // RESYNC] and getHWCmdOptions returns [8].
        return new CmdFlags(new CmdFlagOption[] {SYNCHRONOUS, RESYNC});
    }

    /**
     * The flags hold no options, no parameters and no consistency group, and getHWCmdOptions
     * returns a zero-length array.
     */
    public static CmdFlags getCmdFlagsWithNoOptions() {
        return new CmdFlags();
    }

    /** @return flags for the thaw a start issues itself: only if freeze-and-stop is set */
    public static CmdFlags getCmdFlagsForInternalThawOnStart() {
        // The single option carries NO_HW_OPTION, so these flags give getHWCmdOptions an empty
        // array; the thaw condition is visible only to code that calls isOptionSet.
        return new CmdFlags(new CmdFlagOption[] {THAW_ONLY_IF_FREEZE_STOP_SET});
    }

}
