/*
 * Reports a failed login with all the client data of a login, plus the failure reason, the attempt
 * number and whether the account ended up locked.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.net.InetAddress;

/**
 * A login failed: why, which attempt it was and whether the account is locked now.
 */
public class NIUserLoginFailedEventImpl extends NIUserLoggedEventImpl {
    private static final long serialVersionUID = 1L;

    private String reason;
    private boolean locked;
    private int attempNumber;

    /**
     * The last three arguments are kept here; the first nine go to the base unchanged.
     */
    public NIUserLoginFailedEventImpl(String username, String userRole, String userScope, InetAddress clientAddress, String clientType, String clientVersion, NIAuthenticationPolicyID policy, InetAddress userAddress, String clientToken, String reason, boolean locked, int attempNumber) {
        super(username, userRole, userScope, clientAddress, clientType, clientVersion, policy, userAddress, clientToken);
        this.reason = reason;
        this.locked = locked;
        this.attempNumber = attempNumber;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getReason() {
        return reason;
    }

    public int getAttempNumber() {
        // Returns the attempt number as it was passed in; nothing here counts attempts.
        return attempNumber;
    }
}
