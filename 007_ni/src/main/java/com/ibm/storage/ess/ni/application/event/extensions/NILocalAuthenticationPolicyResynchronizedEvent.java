package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The local authentication policy resynchronized event.
 */
public interface NILocalAuthenticationPolicyResynchronizedEvent extends NIAuthenticationPolicyEvent {
}
