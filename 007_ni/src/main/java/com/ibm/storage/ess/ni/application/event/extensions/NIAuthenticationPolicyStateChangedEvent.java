package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The authentication policy state changed event.
 */
public interface NIAuthenticationPolicyStateChangedEvent extends NIAuthenticationPolicyEvent {
    int getOldState();

    int getNewState();

    int getSeverity();
}
