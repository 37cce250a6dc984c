package com.ibm.csm.common.options;

/**
 * The options of the Disband command on snapshot groups; it takes none.
 */
public class DisbandOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public DisbandOptions() {
        super("Disband");
    }
}
