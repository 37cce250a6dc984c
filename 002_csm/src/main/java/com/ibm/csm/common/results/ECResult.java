package com.ibm.csm.common.results;

/**
 * The result of one element catalog operation.
 */
public class ECResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    public ECResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
