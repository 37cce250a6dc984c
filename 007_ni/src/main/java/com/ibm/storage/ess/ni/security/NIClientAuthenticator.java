package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

/** Checks a client's login against an authentication policy and tells what the user may do. */
public interface NIClientAuthenticator {
    NIAuthorizationInfo getAuthorizationInfo(NIAuthenticationInfo authInfo) throws NIAuthenticationFailureException;

    /** Tries the login against the policy without logging the user in. */
    NIPolicyTestResult[] test(NIAuthenticationPolicy policy, NIAuthenticationInfo authInfo);
}
