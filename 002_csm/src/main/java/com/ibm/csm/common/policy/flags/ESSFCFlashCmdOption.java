package com.ibm.csm.common.policy.flags;

/**
 * The options of a FlashCopy flash.
 */
public class ESSFCFlashCmdOption extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    public static final ESSFCFlashCmdOption ALLOW_PPRC_PRIMARY = new ESSFCFlashCmdOption("ALLOW_PPRC_PRIMARY", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption ASSIMILATE_EXISTING_PAIRS = new ESSFCFlashCmdOption("ASSIMILATE_EXISTING_PAIRS", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption ASSIMILATE_IF_IN_ANOTHER_GM_FC_SEQUENCE = new ESSFCFlashCmdOption("ASSIMILATE_IF_IN_ANOTHER_GM_FC_SEQUENCE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption BYPASS_PERSISTENT_CHECK_FOR_PRACTICE = new ESSFCFlashCmdOption("BYPASS_PERSISTENT_CHECK_FOR_PRACTICE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS = new ESSFCFlashCmdOption("DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED = new ESSFCFlashCmdOption("DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption ENABLE_SEFC = new ESSFCFlashCmdOption("ENABLE_SEFC", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FAIL_FC_SEFC_OUT_OF_SPACE = new ESSFCFlashCmdOption("FAIL_FC_SEFC_OUT_OF_SPACE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_ALWAYS_SET_ISCONSISTENT_FALSE = new ESSFCFlashCmdOption("FLASH_ALWAYS_SET_ISCONSISTENT_FALSE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_CONSISTENT_PAIRS_ONLY = new ESSFCFlashCmdOption("FLASH_CONSISTENT_PAIRS_ONLY", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER = new ESSFCFlashCmdOption("FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_IS_PREPARED = new ESSFCFlashCmdOption("FLASH_IS_PREPARED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_NEW_PAIRS_ONLY = new ESSFCFlashCmdOption("FLASH_NEW_PAIRS_ONLY", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL = new ESSFCFlashCmdOption("FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT = new ESSFCFlashCmdOption("FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption FREEZE = new ESSFCFlashCmdOption("FREEZE", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption INCREMENTAL = new ESSFCFlashCmdOption("INCREMENTAL", 1);
    public static final ESSFCFlashCmdOption NO_COPY = new ESSFCFlashCmdOption("NO_COPY", 2);
    public static final ESSFCFlashCmdOption NO_FLASH_MARK_INCONSISTENT = new ESSFCFlashCmdOption("NO_FLASH_MARK_INCONSISTENT", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption NO_ONLINE_TARGET = new ESSFCFlashCmdOption("NO_ONLINE_TARGET", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption PERSISTENT = new ESSFCFlashCmdOption("PERSISTENT", 3);
    public static final ESSFCFlashCmdOption PMIR_NO = new ESSFCFlashCmdOption("PMIR_NO", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption PMIR_PREFERRED = new ESSFCFlashCmdOption("PMIR_PREFERRED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption PMIR_REQUIRED = new ESSFCFlashCmdOption("PMIR_REQUIRED", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption PREPARE_FOR_FLASH = new ESSFCFlashCmdOption("PREPARE_FOR_FLASH", NO_HW_OPTION);
    public static final ESSFCFlashCmdOption RESTORE = new ESSFCFlashCmdOption("RESTORE", 4);
    public static final ESSFCFlashCmdOption REVERSE_RESTORE = new ESSFCFlashCmdOption("REVERSE_RESTORE", 5);

    protected ESSFCFlashCmdOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

    /** @return flags for a flash with the defaults: an incremental, persistent copy */
    public static CmdFlags getCmdFlagsWithDefaultOptions() {
        return new CmdFlags(new CmdFlagOption[] {INCREMENTAL, PERSISTENT});
    }

    /** @return flags for a flash to a space-efficient target: no background copy */
    public static CmdFlags getCmdFlagsWithDefaultOptionsSEFC() {
        return new CmdFlags(new CmdFlagOption[] {NO_COPY, ENABLE_SEFC});
    }

}
