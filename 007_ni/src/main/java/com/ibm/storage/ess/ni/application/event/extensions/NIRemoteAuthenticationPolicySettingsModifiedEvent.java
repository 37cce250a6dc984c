package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy settings modified event.
 */
public interface NIRemoteAuthenticationPolicySettingsModifiedEvent extends NIAuthenticationPolicyEvent {
}
