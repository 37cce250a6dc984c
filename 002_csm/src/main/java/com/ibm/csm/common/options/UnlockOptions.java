package com.ibm.csm.common.options;

/**
 * The options of the Unlock command on snapshot groups; it takes none.
 */
public class UnlockOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public UnlockOptions() {
        super("Unlock");
    }
}
