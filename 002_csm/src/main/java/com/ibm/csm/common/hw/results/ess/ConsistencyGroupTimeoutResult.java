package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The consistency group timeout of an LSS, or why it could not be read or set.
 */
public class ConsistencyGroupTimeoutResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    public ConsistencyGroupTimeoutResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
