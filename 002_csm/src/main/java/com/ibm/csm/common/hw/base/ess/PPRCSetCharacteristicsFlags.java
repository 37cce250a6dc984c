/*
 * A CopyTypeFlags subtype with no fields of its own, which can also be built with no arguments.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the ESS PPRC set-characteristics command.
 */
public class PPRCSetCharacteristicsFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;


    /**
     * With no arguments the command code is 0.
     */
    public PPRCSetCharacteristicsFlags() {
        this(0);
    }

    public PPRCSetCharacteristicsFlags(int command) {
        super(command);
    }

    public PPRCSetCharacteristicsFlags(int command, int[] options) {
        super(command, options);
    }
}
