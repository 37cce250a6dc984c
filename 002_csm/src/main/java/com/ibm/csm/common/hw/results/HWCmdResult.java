package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.results.CmdResult;

/**
 * The result of a command or query of the hardware layer: a message key and its inserts.
 */
public class HWCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    public HWCmdResult() {
        super();
    }

    public HWCmdResult(String msgKey) {
        super(msgKey, new String[0]);
    }

    public HWCmdResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
