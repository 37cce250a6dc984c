/*
 * Holds TERM_LEAVE_TGT_AVAIL for an SVC FlashCopy terminate; it has the ESS option's name but is a
 * separate object.
 */
package com.ibm.csm.common.policy.flags;

/**
 * The options of an SVC FlashCopy terminate.
 */
public class SVCFCTerminateCmdOptions extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    public static final SVCFCTerminateCmdOptions TERM_LEAVE_TGT_AVAIL = new SVCFCTerminateCmdOptions("TERM_LEAVE_TGT_AVAIL", NO_HW_OPTION);

    protected SVCFCTerminateCmdOptions(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

}
