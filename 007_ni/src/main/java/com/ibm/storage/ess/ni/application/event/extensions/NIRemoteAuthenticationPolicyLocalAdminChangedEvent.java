package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy local admin changed event.
 */
public interface NIRemoteAuthenticationPolicyLocalAdminChangedEvent extends NIAuthenticationPolicyEvent {
    boolean isLocalAdminEnabled();

    String getLocalAdmin();
}
