/*
 * A distinct flag type that only passes its command code, and optional option array, to
 * CopyTypeFlags.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class ManageAsyncPPRCFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public ManageAsyncPPRCFlags(int command) {
        super(command);
    }

    public ManageAsyncPPRCFlags(int command, int[] options) {
        super(command, options);
    }
}
