package com.ibm.csm.server.session;

import java.util.ArrayList;
import java.util.Collection;

import com.ibm.csm.common.results.CmdResult;

/**
 * Ends an operation; it carries the results gathered so far, to which callers add the fatal one.
 */
public class RMOperationFatalException extends RMException {

    private static final long serialVersionUID = 1L;

    private final Collection<CmdResult> cmdResults = new ArrayList<CmdResult>();

    public RMOperationFatalException() {
        super();
    }

    public RMOperationFatalException(String messageID, String[] inserts, Collection<CmdResult> results) {
        super(messageID, inserts);
        if (results != null) {
            cmdResults.addAll(results);
        }
    }

    public Collection<CmdResult> getCmdResults() {
        return cmdResults;
    }
}
