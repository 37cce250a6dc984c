package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyStateChangedEvent;

/**
 * The state of an authentication policy changed after a test; the severity is that of the system event it gives.
 */
public class NIAuthenticationPolicyStateChangedEventImpl extends NIAuthenticationPolicyEventImpl implements NIAuthenticationPolicyStateChangedEvent {
    private static final long serialVersionUID = 1L;

    private int oldState;
    private int newState;
    private int severity;

    public NIAuthenticationPolicyStateChangedEventImpl(String authPolicyName, int oldState, int newState, int severity) {
        super(authPolicyName);
        this.oldState = oldState;
        this.newState = newState;
        this.severity = severity;
    }

    public int getOldState() {
        return oldState;
    }

    public int getNewState() {
        return newState;
    }

    public int getSeverity() {
        return severity;
    }
}
