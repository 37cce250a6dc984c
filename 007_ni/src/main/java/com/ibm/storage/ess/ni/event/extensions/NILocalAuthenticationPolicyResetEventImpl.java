/*
 * Carries the local authentication policy after a reset, passing its policy name up to the policy
 * event base and keeping the policy object for getPolicy.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyResetEvent;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * The local authentication policy was reset to its defaults.
 */
public class NILocalAuthenticationPolicyResetEventImpl extends NIAuthenticationPolicyEventImpl implements NILocalAuthenticationPolicyResetEvent {
    private static final long serialVersionUID = 1L;

    private NILocalAuthenticationPolicy policy;

    public NILocalAuthenticationPolicyResetEventImpl(NILocalAuthenticationPolicy policy) {
        // The ID must be an NIAuthenticationPolicyID, or the cast throws ClassCastException; a
        // null policy throws NullPointerException here.
        super(((NIAuthenticationPolicyID) policy.getID()).getPolicyName());
        this.policy = policy;
    }

    public NILocalAuthenticationPolicy getPolicy() {
        return policy;
    }
}
