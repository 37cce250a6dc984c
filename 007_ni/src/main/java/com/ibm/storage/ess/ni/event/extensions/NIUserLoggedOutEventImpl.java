/*
 * Reports a logout. It adds nothing to the login data its base keeps, so only the class tells it
 * apart from a login.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.net.InetAddress;

/**
 * A user logged out.
 */
public class NIUserLoggedOutEventImpl extends NIUserLoggedEventImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Every argument goes unchanged to the base constructor.
     */
    public NIUserLoggedOutEventImpl(String username, String userRole, String userScope, InetAddress clientAddress, String clientType, String clientVersion, NIAuthenticationPolicyID policy, InetAddress userAddress, String clientToken) {
        super(username, userRole, userScope, clientAddress, clientType, clientVersion, policy, userAddress, clientToken);
    }
}
