/*
 * Wraps an array of session overviews as one command result, with its message key and inserts
 * passed to the parent.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The overviews of the sessions.
 */
public class SessionList extends CmdResult {

    private static final long serialVersionUID = 1L;

    private SessionOverview[] overviews = new SessionOverview[0];

    public SessionList(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SessionOverview[] getOverviews() {
        return overviews;
    }

    public void setOverviews(SessionOverview[] overviews) {
        // Null becomes an empty array, so isEmpty and callers can read the length without a null
        // test.
        this.overviews = overviews == null ? new SessionOverview[0] : overviews;
    }

    public boolean isEmpty() {
        return overviews.length == 0;
    }
}
