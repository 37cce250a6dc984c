package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The remote authentication policy mapping removed event.
 */
public interface NIRemoteAuthenticationPolicyMappingRemovedEvent extends NIAuthenticationPolicyEvent {
    String getUserName();

    String getPolicyScope();

    String getGroupName();

    String getPolicyRole();
}
