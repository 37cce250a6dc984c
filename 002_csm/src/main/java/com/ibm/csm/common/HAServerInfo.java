/*
 * Describes one server of a high availability pair. Host name, address and role are fixed at
 * construction, while the ports and the state can change. Equality and hashing rely only on host,
 * address and port, so a server keeps its identity when its role or state changes. Copies are made
 * through the copy constructor, which clone also uses.
 */
package com.ibm.csm.common;

import java.io.Serializable;

/**
 * A server of a high availability pair: its host, its role (ACTIVE or STANDBY), its ports and its
 * state.
 */
public class HAServerInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String serverHostName;

    private final String serverIpAddress;

    private final String serverRole;

    private int serverPort;

    private int guiHttpsPort;

    private int haState;

    public HAServerInfo(String serverHostName, String serverIpAddress, String serverRole, Integer serverPort,
            Integer guiHttpsPort) {
        this.serverHostName = serverHostName;
        this.serverIpAddress = serverIpAddress;
        this.serverRole = serverRole;
        // A null port becomes 0, so the int fields never hold null.
        this.serverPort = serverPort == null ? 0 : serverPort.intValue();
        this.guiHttpsPort = guiHttpsPort == null ? 0 : guiHttpsPort.intValue();
    }

    public HAServerInfo(HAServerInfo other) {
        this(other.serverHostName, other.serverIpAddress, other.serverRole, other.serverPort, other.guiHttpsPort);
        // The main constructor takes no state, so the copy sets haState afterwards; without this
        // line a copy would have state 0.
        this.haState = other.haState;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    /**
     * @return ACTIVE or STANDBY
     */
    public String getServerRole() {
        return serverRole;
    }

    /**
     * @return the number stored for the role: its index in HAConstants.SERVER_ROLE_STRING_ARRAY
     */
    public Integer getServerRoleInteger() {
        // The role's index in the array, for example "STANDBY" gives 1; a role not in the array,
        // or null, falls through to return null.
        for (int i = 0; i < HAConstants.SERVER_ROLE_STRING_ARRAY.length; i++) {
            if (HAConstants.SERVER_ROLE_STRING_ARRAY[i].equals(serverRole)) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setHaPort(int port) {
        this.serverPort = port;
    }

    public int getGuiHTTPSPort() {
        return guiHttpsPort;
    }

    public void setGuiHttpsPort(int port) {
        this.guiHttpsPort = port;
    }

    public int getHaState() {
        return haState;
    }

    public void setHaState(int haState) {
        this.haState = haState;
    }

    /**
     * Two infos are of the same server when host name, address and port are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HAServerInfo)) {
            return false;
        }
        HAServerInfo s = (HAServerInfo) o;
        // The role, the GUI port and the state are not compared, so the same server seen as ACTIVE
        // and then as STANDBY is still equal to itself.
        return serverPort == s.serverPort && eq(serverHostName, s.serverHostName) && eq(serverIpAddress, s.serverIpAddress);
    }

    @Override
    public int hashCode() {
        // Uses only host name and port, both of which equals compares, so equal infos always hash
        // the same.
        return (serverHostName == null ? 0 : serverHostName.hashCode()) * 31 + serverPort;
    }

    @Override
    public HAServerInfo clone() {
        // Goes through the copy constructor rather than super.clone, so no
        // CloneNotSupportedException can arise and the state is carried over.
        return new HAServerInfo(this);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return serverHostName + "(" + serverIpAddress + "):" + serverPort + " " + serverRole;
    }
}
