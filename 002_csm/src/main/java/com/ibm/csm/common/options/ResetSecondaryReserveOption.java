package com.ibm.csm.common.options;

import com.ibm.csm.common.results.CmdPrompt;

import java.util.Date;

/**
 * Whether a start resets the reserves held on the secondary volumes.
 */
public class ResetSecondaryReserveOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "RESET_SECONDARY_RESERVE";

    /** The warning the command checkers give when the option is set. */
    public static final String WARNING_KEY = "IWNR1903W";

    public static final ResetSecondaryReserveOption ENABLED = new ResetSecondaryReserveOption(true);

    public static final ResetSecondaryReserveOption DISABLED = new ResetSecondaryReserveOption(false);

    public ResetSecondaryReserveOption(boolean set) {
        super(NAME, set);
    }

    public ResetSecondaryReserveOption(String sequenceName, boolean set) {
        super(NAME, sequenceName, set);
    }

    /** @return the warning a user confirms before a start resets the reserves of the secondaries */
    public CmdPrompt getWarnings() {
        return new CmdPrompt(WARNING_KEY, new String[0], new Date(), 0);
    }
}
