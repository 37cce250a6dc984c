package com.ibm.storage.ess.ni.security.common;

import java.io.Serializable;

/**
 * What a client proves its identity with: a user name and password, or a token from a remote
 * authentication service.
 */
public class NIAuthenticationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final byte[] tokenData;

    public NIAuthenticationInfo(String username, String password) {
        this.username = username;
        this.password = password;
        this.tokenData = null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The token of a remote authentication, null for a user name and password. */
    public byte[] getTokenData() {
        return tokenData;
    }

    /** Shows the user, never the password. */
    public String toString() {
        return "NIAuthenticationInfo[" + username + "]";
    }
}
