/*
 * Holds a session's name, copy rules and state as given to the constructor, with no setters.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;

/**
 * The name, copy rules and state of a session at one moment.
 */
public class CurrentSessionInfo {

    private final String sessionName;

    private final CopyRules copyRules;

    private final String state;

    /**
     * The values are stored as given, and null is not rejected.
     */
    public CurrentSessionInfo(String sessionName, CopyRules copyRules, String state) {
        this.sessionName = sessionName;
        this.copyRules = copyRules;
        this.state = state;
    }

    public String getSessionName() {
        return sessionName;
    }

    public CopyRules getCopyRules() {
        return copyRules;
    }

    public String getState() {
        return state;
    }
}
