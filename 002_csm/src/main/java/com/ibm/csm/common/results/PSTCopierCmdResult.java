package com.ibm.csm.common.results;

/**
 * The result of a command to the PST copier, with the results of its steps under it.
 */
public class PSTCopierCmdResult extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    public PSTCopierCmdResult() {
        super();
    }

    public PSTCopierCmdResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
