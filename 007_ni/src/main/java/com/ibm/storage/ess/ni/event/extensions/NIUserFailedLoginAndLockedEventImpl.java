/*
 * Reports an account locked after failed logins, with the failure reason and the attempt number.
 * It is built from the name alone, so role and scope stay null.
 */
package com.ibm.storage.ess.ni.event.extensions;

/**
 * A user account was locked after failed logins.
 */
public class NIUserFailedLoginAndLockedEventImpl extends NIUserAccountSecurityControlEventImpl {
    private static final long serialVersionUID = 1L;

    private String loginFailedReason;
    /**
     * Stored exactly as passed in.
     */
    private int attemptNumber;

    public NIUserFailedLoginAndLockedEventImpl(String username, String loginFailedReason, int attemptNumber) {
        super(username);
        this.loginFailedReason = loginFailedReason;
        this.attemptNumber = attemptNumber;
    }

    public String getLoginFailedReason() {
        return loginFailedReason;
    }

    public int getAttemptNumber() {
        return attemptNumber;
    }
}
