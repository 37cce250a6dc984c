/*
 * Base of the authentication policy events; each subtype inherits the accessor for the policy
 * name.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The authentication policy event.
 */
public interface NIAuthenticationPolicyEvent extends NIEvent {
    String getAuthPolicyName();
}
