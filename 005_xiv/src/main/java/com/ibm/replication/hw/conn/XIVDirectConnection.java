/*
 * Describes one direct connection to an xiv box: its socket address, the user name and password
 * taken from a PasswordAuthentication, and two values set from outside, the high-availability flag
 * and the peer's connection status. The host-string constructor trims the host and uses the
 * default port. getConnectionParameters flattens address and credentials into strings, and
 * StorageSystem.buildJSONMap reads the high-availability values.
 */
package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

/**
 * A direct TLS connection to an xiv storage system (port {@value #DEFAULT_PORT}), with the user
 * and password sent on it, and the state of the same connection on the high-availability peer.
 */
public class XIVDirectConnection extends Connection {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "XIVDirect";

    public static final int DEFAULT_PORT = 7778;

    private final InetSocketAddress socketAddress;

    private final String userName;

    private final char[] password;

    private boolean serverInHA = false;

    private ConnectionStatus remoteConnectionStatus = ConnectionStatus.Unknown;

    public XIVDirectConnection(InetSocketAddress socketAddress, PasswordAuthentication authentication) {
        // Rejecting null here lets getIdentifier and getConnectionParameters dereference the
        // address and credentials without checks.
        if (socketAddress == null || authentication == null) {
            throw new IllegalArgumentException("address and authentication must not be null");
        }
        this.socketAddress = socketAddress;
        this.userName = authentication.getUserName();
        this.password = authentication.getPassword();
    }

    public XIVDirectConnection(String host, PasswordAuthentication authentication) {
        // Blanks around the host are dropped, so " myhost " becomes host "myhost" on port 7778.
        this(new InetSocketAddress(host.trim(), DEFAULT_PORT), authentication);
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public PasswordAuthentication getAuthentication() {
        // Builds a new PasswordAuthentication on each call from the stored user name and password.
        return new PasswordAuthentication(userName, password);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getIdentifier() {
        // getHostString gives the host as it was given, without a reverse name lookup.
        return socketAddress.getHostString();
    }

    /**
     * @return host, port, user and password
     */
    @Override
    public String[] getConnectionParameters() {
        // The port is written as a decimal string, for example "7778".
        return new String[] { socketAddress.getHostString(), Integer.toString(socketAddress.getPort()),
            userName, new String(password) };
    }

    public boolean isServerInHA() {
        return serverInHA;
    }

    public void setIsServerInHA(boolean serverInHA) {
        this.serverInHA = serverInHA;
    }

    public ConnectionStatus getRemoteConnectionStatus() {
        return remoteConnectionStatus;
    }

    public void setRemoteConnectionStatus(ConnectionStatus remoteConnectionStatus) {
        this.remoteConnectionStatus = remoteConnectionStatus;
    }
}
