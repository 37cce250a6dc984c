package com.ibm.storage.ess.ni.event.extensions;

/**
 * A user account was created with the given groups (its role) and scope.
 */
public class NIUserAccountCreatedEventImpl extends NIUserAccountEventImpl {
    private static final long serialVersionUID = 1L;

    public NIUserAccountCreatedEventImpl(String username, String userRole, String userScope) {
        super(username, userRole, userScope);
    }
}
