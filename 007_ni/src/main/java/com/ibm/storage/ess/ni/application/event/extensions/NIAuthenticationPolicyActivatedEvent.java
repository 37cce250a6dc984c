package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;

/**
 * An authentication policy was activated in place of the one active before.
 */
public interface NIAuthenticationPolicyActivatedEvent extends NIAuthenticationPolicyEvent {
    NIAuthenticationPolicy getNewPolicy();

    NIAuthenticationPolicy getOldPolicy();
}
