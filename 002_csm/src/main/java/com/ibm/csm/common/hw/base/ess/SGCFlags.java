/*
 * No state is added here; the command code and any option array go straight to CopyTypeFlags.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class SGCFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public SGCFlags(int command) {
        super(command);
    }

    public SGCFlags(int command, int[] options) {
        super(command, options);
    }
}
