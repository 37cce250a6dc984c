package com.ibm.csm.common.hw.base.svc;

/**
 * Flags of the SVC synchronous copy relationship commands.
 */
public class SyncFlags extends RemoteCopyFlags {

    private static final long serialVersionUID = 1L;

    public SyncFlags(int command) {
        super(command);
    }

    public SyncFlags(int command, int[] options) {
        super(command, options);
    }
}
