package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy deleted event.
 */
public interface NIRemoteAuthenticationPolicyDeletedEvent extends NIAuthenticationPolicyEvent {
}
