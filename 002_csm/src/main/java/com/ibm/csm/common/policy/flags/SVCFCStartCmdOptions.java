/*
 * Holds the one option of an SVC FlashCopy start, START_FORCE_FLASH, built from its name and
 * NO_HW_OPTION.
 */
package com.ibm.csm.common.policy.flags;

/**
 * The options of an SVC FlashCopy start.
 */
public class SVCFCStartCmdOptions extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    public static final SVCFCStartCmdOptions START_FORCE_FLASH = new SVCFCStartCmdOptions("START_FORCE_FLASH", NO_HW_OPTION);

    protected SVCFCStartCmdOptions(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

}
