package com.ibm.csm.common.options;

/**
 * The options of the Overwrite command on snapshot groups; it takes none.
 */
public class OverwriteOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public OverwriteOptions() {
        super("Overwrite");
    }
}
