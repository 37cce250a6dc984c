package com.ibm.csm.common.options;

/**
 * The options of the Delete command on snapshot groups; it takes none.
 */
public class DeleteOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    public DeleteOptions() {
        super("Delete");
    }
}
