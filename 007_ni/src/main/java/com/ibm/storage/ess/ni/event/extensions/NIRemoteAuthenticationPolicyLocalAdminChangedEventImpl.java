/*
 * Records a change to a remote authentication policy's local administrator. The policy name goes
 * to the base policy event, while the enabled flag and the administrator name are stored here and
 * read back through isLocalAdminEnabled and getLocalAdmin.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyLocalAdminChangedEvent;

/**
 * The local administrator of a remote authentication policy was enabled, disabled or changed.
 */
public class NIRemoteAuthenticationPolicyLocalAdminChangedEventImpl extends NIAuthenticationPolicyEventImpl implements NIRemoteAuthenticationPolicyLocalAdminChangedEvent {
    private static final long serialVersionUID = 1L;

    private boolean localAdminEnabled;
    /**
     * Kept exactly as passed. No check is made, so a null name reaches getLocalAdmin unchanged.
     */
    private String localAdmin;

    public NIRemoteAuthenticationPolicyLocalAdminChangedEventImpl(String authPolicyName, boolean localAdminEnabled, String localAdmin) {
        super(authPolicyName);
        this.localAdminEnabled = localAdminEnabled;
        this.localAdmin = localAdmin;
    }

    public boolean isLocalAdminEnabled() {
        return localAdminEnabled;
    }

    public String getLocalAdmin() {
        return localAdmin;
    }
}
