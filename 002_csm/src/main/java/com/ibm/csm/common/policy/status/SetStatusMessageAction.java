/*
 * Only carries a message, fixed at construction and read back through the getter;
 * ClearStatusMessageAction has the same shape for the removing side.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.policy.Action;

/**
 * Adds a status message to the session.
 */
public class SetStatusMessageAction extends Action {

    private static final long serialVersionUID = 1L;

    private final StatusMessage statusMessage;

    public SetStatusMessageAction(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }
}
