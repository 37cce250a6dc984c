package com.ibm.csm.common.options;

/**
 * The options of a command run on the snapshot groups of a Snapshot session; the options name is
 * the command.
 */
public abstract class CommandSnapGroupOptions extends Options {

    private static final long serialVersionUID = 1L;

    protected CommandSnapGroupOptions(String command) {
        super(command);
    }
}
