package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;

/**
 * The result of testing a login against an authentication policy: who was tested, the user groups
 * found and, when the login failed, why.
 */
public interface NIPolicyTestResult extends NIPolicyResult {
    String getUserName();

    NIUserGroup[] getUsergroups();

    NIAuthenticationFailureException getAuthenticationException();

    int getAuthenticationResult();
}
