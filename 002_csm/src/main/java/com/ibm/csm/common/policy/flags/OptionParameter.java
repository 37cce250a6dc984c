package com.ibm.csm.common.policy.flags;

import java.io.Serializable;

/**
 * A value that goes with one option of a command, e.g. the sequence a flash has to be consistent
 * with or the ID of a backup.
 */
public class OptionParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CmdFlagOption option;
    private final String parameter;

    public OptionParameter(CmdFlagOption option, String parameter) {
        this.option = option;
        this.parameter = parameter;
    }

    public CmdFlagOption getOption() {
        return option;
    }

    public String getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return option + "=" + parameter;
    }
}
