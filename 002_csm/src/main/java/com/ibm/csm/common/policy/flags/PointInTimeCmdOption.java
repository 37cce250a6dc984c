package com.ibm.csm.common.policy.flags;

/**
 * The options of the point-in-time commands that are not FlashCopy specific.
 */
public class PointInTimeCmdOption extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    public static final PointInTimeCmdOption NO_FLASH_EXTERNAL_FAILOVER = new PointInTimeCmdOption("NO_FLASH_EXTERNAL_FAILOVER", NO_HW_OPTION);

    protected PointInTimeCmdOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

}
