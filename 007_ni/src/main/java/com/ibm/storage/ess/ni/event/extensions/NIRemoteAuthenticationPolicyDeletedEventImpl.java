/*
 * Signals a deleted remote authentication policy by its name alone. The constructor passes that
 * name to the base policy event and adds no state of its own.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyDeletedEvent;

/**
 * A remote authentication policy was deleted.
 */
public class NIRemoteAuthenticationPolicyDeletedEventImpl extends NIAuthenticationPolicyEventImpl implements NIRemoteAuthenticationPolicyDeletedEvent {
    private static final long serialVersionUID = 1L;

    public NIRemoteAuthenticationPolicyDeletedEventImpl(String authPolicyName) {
        super(authPolicyName);
    }
}
