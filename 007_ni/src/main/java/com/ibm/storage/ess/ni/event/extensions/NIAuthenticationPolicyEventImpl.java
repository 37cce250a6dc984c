/*
 * Holds the policy name that authentication policy events are named by; it does not override the
 * listener list, so by default these events go to NIEventListener listeners.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;

/**
 * An event about an authentication policy, named by the policy's name.
 */
public abstract class NIAuthenticationPolicyEventImpl extends NIEventImpl implements NIAuthenticationPolicyEvent {
    private static final long serialVersionUID = 1L;

    private String authPolicyName;

    /**
     * Protected on an abstract class, so only a subclass supplies the name.
     */
    protected NIAuthenticationPolicyEventImpl(String authPolicyName) {
        this.authPolicyName = authPolicyName;
    }

    public String getAuthPolicyName() {
        return authPolicyName;
    }
}
