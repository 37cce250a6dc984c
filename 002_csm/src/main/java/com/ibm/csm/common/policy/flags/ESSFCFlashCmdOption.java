/*
 * Defines the FlashCopy flash options as singleton constants. Each option the box takes carries an
 * id from the statically imported FlashCopyEstablishOptions, and the NO_HW_OPTION ones only steer
 * the drivers. CmdFlags.getHWCmdOptions collects the ids of the set options in the order set,
 * skips NO_HW_OPTION and repeats, and hands them on. The two factories return new flag sets: an
 * incremental persistent flash, and a no-copy flash to a space-efficient target.
 */
package com.ibm.csm.common.policy.flags;

import static com.ibm.ess.api.command.options.FlashCopyEstablishOptions.*;

/**
 * The options of a FlashCopy flash. An option the box takes carries its FlashCopy establish option
 * id. INCREMENTAL carries the change recording (ESSFCDriver adds the persistent id to it, or swaps
 * the change recording for its type 2 ids); REVERSE_RESTORE carries none: ESSFCDriver adds the fast
 * reverse restore id only where it issues one.
 */
public class ESSFCFlashCmdOption extends CmdFlagOption {

    /**
     * A deserialized option with this version is mapped back to the constant of the same name by
     * readResolve, so identity checks such as isOptionSet still match it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each string must equal its field name, or CmdFlagOption.constant cannot resolve options read
     * by name, and resolveOptions removes them.
     */
    public static final ESSFCFlashCmdOption ALLOW_PPRC_PRIMARY = new ESSFCFlashCmdOption("ALLOW_PPRC_PRIMARY", FC_OPTION_ALLOW_TARGET_AS_PPRC_PRIMARY);
    public static final ESSFCFlashCmdOption ASSIMILATE_EXISTING_PAIRS = new ESSFCFlashCmdOption("ASSIMILATE_EXISTING_PAIRS", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption ASSIMILATE_IF_IN_ANOTHER_GM_FC_SEQUENCE = new ESSFCFlashCmdOption("ASSIMILATE_IF_IN_ANOTHER_GM_FC_SEQUENCE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption BYPASS_PERSISTENT_CHECK_FOR_PRACTICE = new ESSFCFlashCmdOption("BYPASS_PERSISTENT_CHECK_FOR_PRACTICE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS = new ESSFCFlashCmdOption("DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED = new ESSFCFlashCmdOption("DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption ENABLE_SEFC = new ESSFCFlashCmdOption("ENABLE_SEFC", FC_OPTION_PERMIT_SPACE_EFFICIENT_TARGET);
    public static final ESSFCFlashCmdOption FAIL_FC_SEFC_OUT_OF_SPACE = new ESSFCFlashCmdOption("FAIL_FC_SEFC_OUT_OF_SPACE", FC_OPTION_FAIL_FC_SPACE_EFF_OUT_OF_SPACE);
    public static final ESSFCFlashCmdOption FLASH_ALWAYS_SET_ISCONSISTENT_FALSE = new ESSFCFlashCmdOption("FLASH_ALWAYS_SET_ISCONSISTENT_FALSE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_CONSISTENT_PAIRS_ONLY = new ESSFCFlashCmdOption("FLASH_CONSISTENT_PAIRS_ONLY", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER = new ESSFCFlashCmdOption("FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_IS_PREPARED = new ESSFCFlashCmdOption("FLASH_IS_PREPARED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_NEW_PAIRS_ONLY = new ESSFCFlashCmdOption("FLASH_NEW_PAIRS_ONLY", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL = new ESSFCFlashCmdOption("FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT = new ESSFCFlashCmdOption("FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FREEZE = new ESSFCFlashCmdOption("FREEZE", FC_OPTION_FLASH_COPY_FREEZE);
    /**
     * In the default flags this option is set together with PERSISTENT, so getHWCmdOptions returns
     * both ids, with this one first.
     */
    public static final ESSFCFlashCmdOption INCREMENTAL = new ESSFCFlashCmdOption("INCREMENTAL", FC_OPTION_START_CHANGE_RECORDING);
    public static final ESSFCFlashCmdOption NO_COPY = new ESSFCFlashCmdOption("NO_COPY", FC_OPTION_NOCOPY);
    public static final ESSFCFlashCmdOption NO_FLASH_MARK_INCONSISTENT = new ESSFCFlashCmdOption("NO_FLASH_MARK_INCONSISTENT", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption NO_ONLINE_TARGET = new ESSFCFlashCmdOption("NO_ONLINE_TARGET", FC_OPTION_NO_ONLINE_TARGET);
    public static final ESSFCFlashCmdOption PERSISTENT = new ESSFCFlashCmdOption("PERSISTENT", FC_OPTION_PERSISTENT_FC);
    /**
     * This option and the next two each carry their own preserve-mirror id. CmdFlags does not make
     * them exclusive, so each one that is set reaches the hardware array.
     */
    public static final ESSFCFlashCmdOption PMIR_NO = new ESSFCFlashCmdOption("PMIR_NO", FC_OPTION_PRESERVE_MIRROR_NO);
    public static final ESSFCFlashCmdOption PMIR_PREFERRED = new ESSFCFlashCmdOption("PMIR_PREFERRED", FC_OPTION_PRESERVE_MIRROR_PREFERRED);
    public static final ESSFCFlashCmdOption PMIR_REQUIRED = new ESSFCFlashCmdOption("PMIR_REQUIRED", FC_OPTION_PRESERVE_MIRROR_REQUIRED);
    public static final ESSFCFlashCmdOption PREPARE_FOR_FLASH = new ESSFCFlashCmdOption("PREPARE_FOR_FLASH", NO_HW_OPTION);
    /**
     * Carries a hardware id, unlike REVERSE_RESTORE below. With both set, getHWCmdOptions holds
     * only this option's id.
     */
    public static final ESSFCFlashCmdOption RESTORE = new ESSFCFlashCmdOption("RESTORE", FC_OPTION_RESTORE_FUNCTION);
    public static final ESSFCFlashCmdOption REVERSE_RESTORE = new ESSFCFlashCmdOption("REVERSE_RESTORE", NO_HW_OPTION);

    /**
     * Protected, so the set of flash options stays fixed outside the package and subclasses. The
     * option name also serves as the shown text.
     */
    protected ESSFCFlashCmdOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

    /** @return flags for a flash with the defaults: an incremental, persistent copy */
    public static CmdFlags getCmdFlagsWithDefaultOptions() {
        // Returns a new CmdFlags on each call, so adding options to it leaves the defaults
        // unchanged for other callers.
        return new CmdFlags(new CmdFlagOption[] {INCREMENTAL, PERSISTENT});
    }

    /** @return flags for a flash to a space-efficient target: no background copy */
    public static CmdFlags getCmdFlagsWithDefaultOptionsSEFC() {
        // Both options carry ids, so getHWCmdOptions returns the NO_COPY id, then the ENABLE_SEFC
        // id. INCREMENTAL and PERSISTENT are not in this set.
        return new CmdFlags(new CmdFlagOption[] {NO_COPY, ENABLE_SEFC});
    }

}
