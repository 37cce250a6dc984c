/*
 * The base of the SVC consistency group flag types; it only forwards the command code and any
 * options to CopyTypeFlags.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the SVC consistency group commands.
 */
public class CGFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public CGFlags(int command) {
        super(command);
    }

    public CGFlags(int command, int[] options) {
        super(command, options);
    }
}
