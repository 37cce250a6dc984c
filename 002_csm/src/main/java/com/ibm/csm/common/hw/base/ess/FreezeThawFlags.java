/*
 * Adds no state to CopyTypeFlags; both constructors only hand the command code, and any option
 * array, to it.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class FreezeThawFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public FreezeThawFlags(int command) {
        super(command);
    }

    public FreezeThawFlags(int command, int[] options) {
        super(command, options);
    }
}
