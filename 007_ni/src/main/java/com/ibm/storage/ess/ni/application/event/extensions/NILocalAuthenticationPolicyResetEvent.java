package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The local authentication policy reset event.
 */
public interface NILocalAuthenticationPolicyResetEvent extends NIAuthenticationPolicyEvent {
}
