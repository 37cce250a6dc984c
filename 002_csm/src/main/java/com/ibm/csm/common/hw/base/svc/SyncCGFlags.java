package com.ibm.csm.common.hw.base.svc;

/**
 * Flags of the SVC synchronous copy consistency group commands.
 */
public class SyncCGFlags extends RemoteCopyCGFlags {

    private static final long serialVersionUID = 1L;

    public SyncCGFlags(int command) {
        super(command);
    }

    public SyncCGFlags(int command, int[] options) {
        super(command, options);
    }
}
