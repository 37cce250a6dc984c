/*
 * Being a SecurityException, it is unchecked, so it can pass through methods with no throws clause
 * while still carrying the CSMLDAPCredential.Results value for getFailureReason.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMLDAPCredential;

/**
 * A refused authentication, with the reason that the authentication service gave.
 */
public class CSMLDAPSecurityException extends SecurityException {

    private static final long serialVersionUID = 1L;

    private final CSMLDAPCredential.Results failureReason;

    public CSMLDAPSecurityException(String message, CSMLDAPCredential.Results failureReason) {
        super(message);
        this.failureReason = failureReason;
    }

    public CSMLDAPCredential.Results getFailureReason() {
        return failureReason;
    }
}
