/*
 * A checked LoginException that carries a CSMLDAPCredential.Results reason and wraps the original
 * LoginException as its cause.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMLDAPCredential;

import javax.security.auth.login.LoginException;

/**
 * A failed login that knows why the authentication service refused the user.
 */
public class CSMLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    private final CSMLDAPCredential.Results failureReason;

    public CSMLoginException(CSMLDAPCredential.Results failureReason, LoginException cause) {
        // Without a cause the message is String.valueOf of the reason, so a null reason gives the
        // text "null".
        super(cause == null ? String.valueOf(failureReason) : cause.getMessage());
        this.failureReason = failureReason;
        initCause(cause);
    }

    public CSMLDAPCredential.Results getFailureReason() {
        return failureReason;
    }
}
