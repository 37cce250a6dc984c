package com.ibm.replication.hw.xiv;

import javax.security.auth.login.FailedLoginException;

/**
 * The device refused the user name and password sent with a command: an authentication failure
 * whose cause is the refused login, as the callers that map connection failures read it.
 */
public class XIVAuthenticationFailedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public XIVAuthenticationFailedException(String title, String message) {
        super(new FailedLoginException(title + ": " + message));
    }
}
