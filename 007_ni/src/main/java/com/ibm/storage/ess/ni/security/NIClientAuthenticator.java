package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

/** Checks a client's login against an authentication policy and tells what the user may do. */
public interface NIClientAuthenticator {
    NIAuthorizationInfo getAuthorizationInfo(NIAuthenticationInfo authInfo) throws NIAuthenticationFailureException;
}
