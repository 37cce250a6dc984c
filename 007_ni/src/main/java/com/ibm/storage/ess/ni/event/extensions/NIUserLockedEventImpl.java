/*
 * Reports that an account was locked. Only the username is carried, so role and scope stay null.
 */
package com.ibm.storage.ess.ni.event.extensions;

/**
 * A user account was locked.
 */
public class NIUserLockedEventImpl extends NIUserAccountSecurityControlEventImpl {
    private static final long serialVersionUID = 1L;

    public NIUserLockedEventImpl(String username) {
        super(username);
    }
}
