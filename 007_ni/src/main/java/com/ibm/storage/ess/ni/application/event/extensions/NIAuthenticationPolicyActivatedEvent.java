package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The authentication policy activated event.
 */
public interface NIAuthenticationPolicyActivatedEvent extends NIAuthenticationPolicyEvent {
}
