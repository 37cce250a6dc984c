/*
 * Carries a path command's code and optional option codes, passing both unchanged to the copy type
 * flag base.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the SVC path (partnership) commands.
 */
public class PathFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public PathFlags(int command) {
        super(command);
    }

    public PathFlags(int command, int[] options) {
        super(command, options);
    }
}
