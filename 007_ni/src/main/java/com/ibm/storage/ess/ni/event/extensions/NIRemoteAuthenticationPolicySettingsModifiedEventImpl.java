/*
 * Signals that a remote authentication policy's settings were modified, identifying the policy
 * only by name. The event does not record which settings changed.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicySettingsModifiedEvent;

/**
 * The settings of a remote authentication policy were modified.
 */
public class NIRemoteAuthenticationPolicySettingsModifiedEventImpl extends NIAuthenticationPolicyEventImpl implements NIRemoteAuthenticationPolicySettingsModifiedEvent {
    private static final long serialVersionUID = 1L;

    public NIRemoteAuthenticationPolicySettingsModifiedEventImpl(String authPolicyName) {
        super(authPolicyName);
    }
}
