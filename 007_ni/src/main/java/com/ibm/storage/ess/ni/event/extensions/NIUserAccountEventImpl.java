package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.event.NIEventImpl;

/**
 * An event about a user account: its name, and the role and scope where the event knows them.
 */
public class NIUserAccountEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private String username;
    private String userRole;
    private String userScope;

    public NIUserAccountEventImpl(String username) {
        this.username = username;
    }

    protected NIUserAccountEventImpl(String username, String userRole, String userScope) {
        this(username);
        this.userRole = userRole;
        this.userScope = userScope;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getUserScope() {
        return userScope;
    }

    public String getUsername() {
        return username;
    }
}
