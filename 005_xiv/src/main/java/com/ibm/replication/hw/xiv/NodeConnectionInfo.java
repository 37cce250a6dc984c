package com.ibm.replication.hw.xiv;

import java.net.InetSocketAddress;

/**
 * Address, user and state of one node connection at the time it was asked for.
 */
public class NodeConnectionInfo {

    private final InetSocketAddress address;

    private final String userName;

    private ConnectionState connectionState = ConnectionState.Uninitialized;

    public NodeConnectionInfo(InetSocketAddress address, String userName) {
        this.address = address;
        this.userName = userName;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /**
     * @return whether the host name or IP address is the one of this node
     */
    public boolean isNodeAddress(String hostOrIP) {
        if (hostOrIP == null) {
            return false;
        }
        String host = hostOrIP.trim();
        return host.equalsIgnoreCase(address.getHostString())
            || (address.getAddress() != null && host.equals(address.getAddress().getHostAddress()));
    }

    public String getUserName() {
        return userName;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public String toString() {
        return userName + "@" + address + " (" + connectionState + ")";
    }
}
