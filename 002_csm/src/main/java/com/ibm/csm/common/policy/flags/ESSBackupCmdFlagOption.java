package com.ibm.csm.common.policy.flags;

import static com.ibm.ess.api.command.options.SafeguardedCopyRecoveryOptions.*;

/**
 * The options of the Safeguarded Copy backup commands. option carries the ID of the backup a
 * command is for; the recovery's background copy and persistence carry their recovery option ids.
 */
public class ESSBackupCmdFlagOption extends CmdFlagOption {

    private static final long serialVersionUID = 1L;

    public static final ESSBackupCmdFlagOption option = new ESSBackupCmdFlagOption("option", NO_HW_OPTION);
    public static final ESSBackupCmdFlagOption ENABLE_BITMAP = new ESSBackupCmdFlagOption("ENABLE_BITMAP", NO_HW_OPTION);
    public static final ESSBackupCmdFlagOption SGC_BACKGROUND_COPY = new ESSBackupCmdFlagOption("SGC_BACKGROUND_COPY", SGC_OPTION_BACKGROUND_COPY);
    public static final ESSBackupCmdFlagOption SGC_RECOVER_PERSISTENT = new ESSBackupCmdFlagOption("SGC_RECOVER_PERSISTENT", SGC_OPTION_RECOVER_PERSISTENT);

    protected ESSBackupCmdFlagOption(String optionName, int hwOption) {
        super(optionName, hwOption);
    }

}
