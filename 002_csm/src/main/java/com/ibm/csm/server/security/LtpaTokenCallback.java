package com.ibm.csm.server.security;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the single sign-on token that the client logged in with.
 */
public class LtpaTokenCallback implements Callback {

    private String ltpaToken;

    public String getLtpaToken() {
        return ltpaToken;
    }

    public void setLtpaToken(String ltpaToken) {
        this.ltpaToken = ltpaToken;
    }
}
