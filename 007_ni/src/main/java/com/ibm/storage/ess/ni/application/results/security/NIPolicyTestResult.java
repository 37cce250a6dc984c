package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;

/**
 * Outcome of a test of an authentication policy with a user's credentials: the authentication result code, the
 * failure if any, and the user groups the user was found in.
 */
public interface NIPolicyTestResult extends NIResult {
    int getAuthenticationResult();

    NIAuthenticationFailureException getAuthenticationException();

    NIUserGroup[] getUsergroups();
}
