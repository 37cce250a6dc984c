/*
 * Reports a deleted user account by name alone, so its role and scope stay null.
 */
package com.ibm.storage.ess.ni.event.extensions;

/**
 * A user account was deleted.
 */
public class NIUserAccountDeletedEventImpl extends NIUserAccountEventImpl {
    private static final long serialVersionUID = 1L;

    public NIUserAccountDeletedEventImpl(String username) {
        super(username);
    }
}
