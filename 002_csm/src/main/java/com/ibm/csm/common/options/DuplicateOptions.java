package com.ibm.csm.common.options;

/**
 * The options of the Duplicate command on snapshot groups; it takes none.
 */
public class DuplicateOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public DuplicateOptions() {
        super("Duplicate");
    }
}
