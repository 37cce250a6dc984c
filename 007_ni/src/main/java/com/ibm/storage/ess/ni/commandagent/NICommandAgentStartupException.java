package com.ibm.storage.ess.ni.commandagent;

/**
 * A command agent that cannot start.
 */
public class NICommandAgentStartupException extends Exception {
    private static final long serialVersionUID = 1L;

    public NICommandAgentStartupException(String message) {
        super(message);
    }
}
