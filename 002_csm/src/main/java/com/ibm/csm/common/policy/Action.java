package com.ibm.csm.common.policy;

import java.io.Serializable;

/**
 * One action of a step of an operation. An action may be set to run only if the session has a
 * given sequence.
 */
public abstract class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ifSequenceExists;

    /** @return the sequence the session must have for the action to run, or null */
    public String getIfSequenceExists() {
        return ifSequenceExists;
    }

    /** Lets the action run only if the session has the sequence. */
    public Action ifSequenceExists(String sequenceName) {
        this.ifSequenceExists = sequenceName;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
