package com.ibm.csm.common.options;

/**
 * The options of the Lock command on snapshot groups; it takes none.
 */
public class LockOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public LockOptions() {
        super("Lock");
    }
}
