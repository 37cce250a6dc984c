/*
 * Describes a user or group mapping added to a remote authentication policy. The constructor hands
 * the policy name to the base policy event and stores the user, scope, group and role strings
 * unchanged. The four getters return them as given, with no validation or default values.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyMappingAddedEvent;

/**
 * A user or group mapping was added to a remote authentication policy.
 */
public class NIRemoteAuthenticationPolicyMappingAddedEventImpl extends NIAuthenticationPolicyEventImpl implements NIRemoteAuthenticationPolicyMappingAddedEvent {
    private static final long serialVersionUID = 1L;

    private String userName;
    private String policyScope;
    private String groupName;
    private String policyRole;

    /**
     * The order is user, scope, group, role. All four are Strings, so swapping two of them still
     * compiles and goes unnoticed.
     */
    public NIRemoteAuthenticationPolicyMappingAddedEventImpl(String authPolicyName, String userName, String policyScope, String groupName, String policyRole) {
        super(authPolicyName);
        this.userName = userName;
        this.policyScope = policyScope;
        this.groupName = groupName;
        this.policyRole = policyRole;
    }

    public String getUserName() {
        return userName;
    }

    public String getPolicyScope() {
        return policyScope;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPolicyRole() {
        return policyRole;
    }
}
