package com.ibm.storage.ess.ni.event.extensions;

/**
 * Security control acted on a user account: it was locked, unlocked or disconnected.
 */
public abstract class NIUserAccountSecurityControlEventImpl extends NIUserAccountEventImpl {
    private static final long serialVersionUID = 1L;

    protected NIUserAccountSecurityControlEventImpl(String username) {
        super(username);
    }
}
