/*
 * Authentication policy event for a newly created remote policy; it carries the policy object
 * itself.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;

/**
 * The remote authentication policy created event.
 */
public interface NIRemoteAuthenticationPolicyCreatedEvent extends NIAuthenticationPolicyEvent {
    NIAuthenticationPolicy getPolicy();
}
