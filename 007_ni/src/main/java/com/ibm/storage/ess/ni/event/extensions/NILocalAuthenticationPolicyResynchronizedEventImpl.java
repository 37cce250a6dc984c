/*
 * Carries the local authentication policy after resynchronization; the constructor derives the
 * policy name from the policy's ID for the base class and stores the policy itself, which
 * getPolicy returns unchanged.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyResynchronizedEvent;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * The local authentication policy was synchronized with the peer HMC's.
 */
public class NILocalAuthenticationPolicyResynchronizedEventImpl extends NIAuthenticationPolicyEventImpl implements NILocalAuthenticationPolicyResynchronizedEvent {
    private static final long serialVersionUID = 1L;

    private NILocalAuthenticationPolicy policy;

    public NILocalAuthenticationPolicyResynchronizedEventImpl(NILocalAuthenticationPolicy policy) {
        // Throws ClassCastException if the ID is not an NIAuthenticationPolicyID.
        super(((NIAuthenticationPolicyID) policy.getID()).getPolicyName());
        this.policy = policy;
    }

    public NILocalAuthenticationPolicy getPolicy() {
        return policy;
    }
}
