/*
 * Carries nothing beyond what CopyTypeFlags keeps; both constructors simply forward their command
 * and options.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

public class ManageSessionFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    public ManageSessionFlags(int command) {
        super(command);
    }

    public ManageSessionFlags(int command, int[] options) {
        super(command, options);
    }
}
