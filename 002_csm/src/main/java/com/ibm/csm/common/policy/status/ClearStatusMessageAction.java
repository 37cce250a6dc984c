/*
 * Only carries a message, fixed at construction and read back through the getter;
 * SetStatusMessageAction has the same shape for the adding side.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.policy.Action;

/**
 * Removes a status message from the session.
 */
public class ClearStatusMessageAction extends Action {

    private static final long serialVersionUID = 1L;

    private final StatusMessage statusMessage;

    public ClearStatusMessageAction(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }
}
