package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * A connected user was disconnected: the client the user was connected through, why, and who disconnected the user.
 */
public class NIUserDisconnectedEventImpl extends NIUserLoggedEventImpl {
    private static final long serialVersionUID = 1L;

    private final String disconnectedReason;
    private final String originator;

    public NIUserDisconnectedEventImpl(String username, NIClientDescriptor client, String disconnectedReason, String originator) {
        super(username, null, client.getUserScope(), client.getAddress(), client.getClientType(), client.getClientVersion(),
                new NIAuthenticationPolicyID(client.getPolicyAuthenticatedThrough()), client.getUserAddress(),
                client.getClientConnectionToken());
        this.disconnectedReason = disconnectedReason;
        this.originator = originator;
    }

    public String getDisconnectedReason() {
        return disconnectedReason;
    }

    /** Who disconnected the user, e.g. "SYSTEM". */
    public String getOriginator() {
        return originator;
    }
}
