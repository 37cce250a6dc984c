/*
 * Base that the login, logout, failed-login and disconnect events extend. It adds the client's
 * address, type and version, the authentication policy, the user's address and the client token to
 * the user account data.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.net.InetAddress;

/**
 * A user logged in or out, or failed to log in: the client, its address and the authentication policy.
 */
public abstract class NIUserLoggedEventImpl extends NIUserAccountEventImpl {
    private static final long serialVersionUID = 1L;

    private InetAddress clientAddress;
    private String clientType;
    private String clientVersion;
    private NIAuthenticationPolicyID policy;
    private InetAddress userAddress;
    /**
     * For a disconnect event this holds the client's connection token.
     */
    private String clientToken;

    /**
     * Passes name, role and scope to the three-argument user account constructor and keeps the
     * rest unchanged; the disconnect event passes a null role here.
     */
    protected NIUserLoggedEventImpl(String username, String userRole, String userScope, InetAddress clientAddress, String clientType, String clientVersion, NIAuthenticationPolicyID policy, InetAddress userAddress, String clientToken) {
        super(username, userRole, userScope);
        this.clientAddress = clientAddress;
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.policy = policy;
        this.userAddress = userAddress;
        this.clientToken = clientToken;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public String getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public NIAuthenticationPolicyID getPolicy() {
        return policy;
    }

    public InetAddress getUserAddress() {
        return userAddress;
    }

    public String getClientToken() {
        return clientToken;
    }
}
