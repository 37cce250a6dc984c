package com.ibm.csm.common.policy;

import com.ibm.csm.common.options.BackupIdCommandOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;
import com.ibm.csm.common.policy.flags.OptionParameter;

/**
 * Runs a command of the drivers (start, suspend, flash...) on every driver of a sequence, with the
 * given options.
 */
public class CommandAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String cmdName;
    private final String sequenceName;
    private final CmdFlags inputParms;
    private boolean allAffectedDrivers;
    private boolean checkIfAlreadyStarted;
    private boolean ignoreErrors;
    private boolean setStatusMessage;

    public CommandAction(String cmdName, String sequenceName, CmdFlagOption... options) {
        this.cmdName = cmdName;
        this.sequenceName = sequenceName;
        this.inputParms = new CmdFlags(options);
    }

    /** @return the name of the driver method that runs the command */
    public String getCmdName() {
        return cmdName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    /** @return a copy of the options the command runs with */
    public CmdFlags getInputParms() {
        return inputParms.clone();
    }

    /**
     * @param options
     *            the options the user gave with the command, may be null; a backup ID is passed on
     *            as the parameter of the backup option
     * @return a copy of the options the command runs with, with the user's options added
     */
    public CmdFlags getInputParms(Options options) {
        CmdFlags flags = getInputParms();
        if (options instanceof BackupIdCommandOption) {
            flags.setOptionParameterOnly(new OptionParameter(ESSBackupCmdFlagOption.option,
                    ((BackupIdCommandOption) options).getBackupID()));
        }
        return flags;
    }

    /** @return whether the command goes to the drivers of every sequence it affects */
    public boolean isAllAffectedDrivers() {
        return allAffectedDrivers;
    }

    public CommandAction allAffectedDrivers() {
        this.allAffectedDrivers = true;
        return this;
    }

    /** @return whether drivers that are already started are skipped */
    public boolean isCheckIfAlreadyStarted() {
        return checkIfAlreadyStarted;
    }

    public CommandAction checkIfAlreadyStarted() {
        this.checkIfAlreadyStarted = true;
        return this;
    }

    /** @return whether errors of the command leave the operation's result alone */
    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public CommandAction ignoreErrors() {
        this.ignoreErrors = true;
        return this;
    }

    /** @return whether a status message shows the command while it runs */
    public boolean isSetStatusMessage() {
        return setStatusMessage;
    }

    public CommandAction setStatusMessage() {
        this.setStatusMessage = true;
        return this;
    }

    @Override
    public String toString() {
        return "CommandAction " + cmdName + " " + sequenceName + " " + inputParms;
    }
}
