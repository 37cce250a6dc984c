/*
 * Carries a newly created remote authentication policy to listeners. The policy's name goes to the
 * policy-event base, and the whole policy object is kept for getPolicy.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyCreatedEvent;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * A remote authentication policy was created.
 */
public class NIRemoteAuthenticationPolicyCreatedEventImpl extends NIAuthenticationPolicyEventImpl implements NIRemoteAuthenticationPolicyCreatedEvent {
    private static final long serialVersionUID = 1L;

    private NIAuthenticationPolicy policy;

    public NIRemoteAuthenticationPolicyCreatedEventImpl(NIAuthenticationPolicy policy) {
        // policy.getID() must return an NIAuthenticationPolicyID. A null policy throws
        // NullPointerException here, and an ID of any other type throws ClassCastException.
        super(((NIAuthenticationPolicyID) policy.getID()).getPolicyName());
        this.policy = policy;
    }

    public NIAuthenticationPolicy getPolicy() {
        return policy;
    }
}
