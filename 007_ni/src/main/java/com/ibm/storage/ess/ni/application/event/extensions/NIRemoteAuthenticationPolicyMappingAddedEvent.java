package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy mapping added event.
 */
public interface NIRemoteAuthenticationPolicyMappingAddedEvent extends NIAuthenticationPolicyEvent {
    String getUserName();

    String getPolicyScope();

    String getGroupName();

    String getPolicyRole();
}
