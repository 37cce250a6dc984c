/*
 * Only a named CopyTypeFlags subtype; its two constructors forward the command code and any
 * options unchanged.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class ManageSessionMemberFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public ManageSessionMemberFlags(int command) {
        super(command);
    }

    public ManageSessionMemberFlags(int command, int[] options) {
        super(command, options);
    }
}
