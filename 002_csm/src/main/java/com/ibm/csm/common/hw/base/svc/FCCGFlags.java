package com.ibm.csm.common.hw.base.svc;

/**
 * Flags of the SVC FlashCopy consistency group commands.
 */
public class FCCGFlags extends CGFlags {

    private static final long serialVersionUID = 1L;

    public FCCGFlags(int command) {
        super(command);
    }

    public FCCGFlags(int command, int[] options) {
        super(command, options);
    }
}
