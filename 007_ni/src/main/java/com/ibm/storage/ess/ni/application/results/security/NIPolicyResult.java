package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * Outcome of a request on an authentication policy.
 */
public interface NIPolicyResult extends NISecurityResult {
    NIAuthenticationPolicyID getPolicyID();
}
