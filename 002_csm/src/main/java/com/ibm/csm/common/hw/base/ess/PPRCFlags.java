/*
 * Keeps no fields of its own and hands the command code and optional options straight to
 * CopyTypeFlags.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class PPRCFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public PPRCFlags(int command) {
        super(command);
    }

    public PPRCFlags(int command, int[] options) {
        super(command, options);
    }
}
