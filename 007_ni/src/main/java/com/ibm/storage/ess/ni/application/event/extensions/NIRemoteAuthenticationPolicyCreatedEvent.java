package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy created event.
 */
public interface NIRemoteAuthenticationPolicyCreatedEvent extends NIAuthenticationPolicyEvent {
}
