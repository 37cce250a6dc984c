package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIGuiProtocols;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A client connected to an NI server: where it connects from, who its user is and what the user
 * may do, and what kind of client it is.
 */
public class NIClientDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final InetAddress address;
    private final String userName;
    private final NIUserGroup[] userGroups;
    private final String policyAuthenticatedThrough;
    private final NIClientConnectionToken token;
    private final String userScope;
    private final String clientType;
    private final String clientVersion;
    private final NIGuiProtocols connectionProtocolInfo;
    private final InetAddress userAddress;

    /**
     * @param address the address the connection comes from
     * @param policyAuthenticatedThrough the name of the authentication policy that let the user in
     * @param token the token the server gave the connection
     * @param userAddress the address of the user's own machine, as the client reported it
     */
    public NIClientDescriptor(InetAddress address, String userName, NIUserGroup[] userGroups,
            String policyAuthenticatedThrough, NIClientConnectionToken token, String userScope, String clientType,
            String clientVersion, NIGuiProtocols connectionProtocolInfo, InetAddress userAddress) {
        this.address = address;
        this.userName = userName;
        this.userGroups = userGroups;
        this.policyAuthenticatedThrough = policyAuthenticatedThrough;
        this.token = token;
        this.userScope = userScope;
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.connectionProtocolInfo = connectionProtocolInfo;
        this.userAddress = userAddress;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public NIUserGroup[] getUserGroups() {
        return userGroups;
    }

    public String getPolicyAuthenticatedThrough() {
        return policyAuthenticatedThrough;
    }

    public NIClientConnectionToken getToken() {
        return token;
    }

    /** The token in its text form. */
    public String getClientConnectionToken() {
        return String.valueOf(token);
    }

    public String getUserScope() {
        return userScope;
    }

    public String getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public NIGuiProtocols getConnectionProtocolInfo() {
        return connectionProtocolInfo;
    }

    public InetAddress getUserAddress() {
        return userAddress;
    }

    public String toString() {
        return "NIClientDescriptor[" + userName + " from " + address + ", " + clientType + " " + clientVersion
                + ", token " + token + "]";
    }
}
