package com.ibm.csm.common.results;

/**
 * A result of a HyperSwap (HSIB) operation on a volume pair of a session.
 */
public class HSIBCmdResult extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    public HSIBCmdResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
