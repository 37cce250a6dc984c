/*
 * Defines the named options a FlashCopy terminate (withdraw) command can take. Each is a shared
 * constant built from its name and the parent class's NO_HW_OPTION, so none carries a hardware
 * option value of its own. The rules pass these constants to commands.
 */
package com.ibm.csm.common.policy.flags;

/**
 * The options of a FlashCopy terminate (withdraw).
 */
public class ESSFCTerminateCmdOption extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    /**
     * The rules' Terminate operation passes this option when it terminates each visible FlashCopy
     * sequence, after terminating the copying sequences.
     */
    public static final ESSFCTerminateCmdOption BYPASS_IF_DEFINED = new ESSFCTerminateCmdOption("BYPASS_IF_DEFINED", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption BYPASS_IF_FREESPACE_DISABLED = new ESSFCTerminateCmdOption("BYPASS_IF_FREESPACE_DISABLED", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption BYPASS_IF_INCREMENTAL = new ESSFCTerminateCmdOption("BYPASS_IF_INCREMENTAL", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption DO_NOT_FREE_SE_SPACE = new ESSFCTerminateCmdOption("DO_NOT_FREE_SE_SPACE", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption INITIATE_BACKGROUND_COPY = new ESSFCTerminateCmdOption("INITIATE_BACKGROUND_COPY", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption STOP_CHANGE_RECORDING = new ESSFCTerminateCmdOption("STOP_CHANGE_RECORDING", NO_HW_OPTION);
    public static final ESSFCTerminateCmdOption TERM_LEAVE_TGT_AVAIL = new ESSFCTerminateCmdOption("TERM_LEAVE_TGT_AVAIL", NO_HW_OPTION);

    protected ESSFCTerminateCmdOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

    /**
     * Builds a CmdFlags through its no-argument constructor and adds none of the options above to
     * it.
     */
    public static CmdFlags getCmdFlagsWithDefaultOptions() {
        return new CmdFlags();
    }

}
