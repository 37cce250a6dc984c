/*
 * Reports an unlocked account by username only; role and scope stay null.
 */
package com.ibm.storage.ess.ni.event.extensions;

/**
 * A user account was unlocked.
 */
public class NIUserUnlockedEventImpl extends NIUserAccountSecurityControlEventImpl {
    private static final long serialVersionUID = 1L;

    public NIUserUnlockedEventImpl(String username) {
        super(username);
    }
}
