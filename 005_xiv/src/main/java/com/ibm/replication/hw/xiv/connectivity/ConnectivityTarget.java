/*
 * Holds one link row of a target_connectivity_list reply, from a local IP or FC port to a remote
 * port address, together with the remote system's version and serial and two yes/no flags.
 * fromNode is the parser: it rejects elements not named connectivity and reads every field from
 * the value attribute of a child element through ParseUtils. The object is immutable once built.
 */
package com.ibm.replication.hw.xiv.connectivity;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * One link between a local port and a port of a remote target, as listed by target_connectivity_list.
 */
public class ConnectivityTarget {

    /**
     * Element name that fromNode requires; ConnectivityTargetListCommand relies on the resulting
     * IllegalArgumentException to reject other nodes.
     */
    public static final String TAG_CONNECTIVITY = "connectivity";

    private final String id;
    private final String targetName;
    private final String targetID;
    private final String localIPPort;
    private final String localFCPort;
    private final String remotePortAddress;
    private final String remoteSystemVersion;
    private final String remoteSystemSerial;
    /**
     * active and up are read from separate children and kept apart; toString shows only up.
     */
    private final boolean active;
    private final boolean up;

    public ConnectivityTarget(String id, String targetName, String targetID, String localIPPort,
            String localFCPort, String remotePortAddress, String remoteSystemVersion,
            String remoteSystemSerial, boolean active, boolean up) {
        this.id = id;
        this.targetName = targetName;
        this.targetID = targetID;
        this.localIPPort = localIPPort;
        this.localFCPort = localFCPort;
        this.remotePortAddress = remotePortAddress;
        this.remoteSystemVersion = remoteSystemVersion;
        this.remoteSystemSerial = remoteSystemSerial;
        this.active = active;
        this.up = up;
    }

    /**
     * Each field comes from the child with the matching snake_case name, for example local_fc_port
     * for localFCPort and remote_system_serial for remoteSystemSerial. The two flags are true only
     * for "yes" in any case; a missing or different value gives false.
     */
    public static ConnectivityTarget fromNode(Node node) {
        if (!TAG_CONNECTIVITY.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_CONNECTIVITY);
        }
        ParseUtils pu = new ParseUtils();
        return new ConnectivityTarget(pu.getElementTagValue(node, "id", "value"),
            pu.getElementTagValue(node, "target_name", "value"),
            pu.getElementTagValue(node, "target_id", "value"),
            pu.getElementTagValue(node, "local_ip_port", "value"),
            pu.getElementTagValue(node, "local_fc_port", "value"),
            pu.getElementTagValue(node, "remote_port_address", "value"),
            pu.getElementTagValue(node, "remote_system_version", "value"),
            pu.getElementTagValue(node, "remote_system_serial", "value"),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "active", "value")),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "up", "value")));
    }

    public String getId() {
        return id;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getLocalIPPort() {
        return localIPPort;
    }

    public String getLocalFCPort() {
        return localFCPort;
    }

    public String getRemotePortAddress() {
        return remotePortAddress;
    }

    public String getRemoteSystemVersion() {
        return remoteSystemVersion;
    }

    public String getRemoteSystemSerial() {
        return remoteSystemSerial;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isUp() {
        return up;
    }

    @Override
    public String toString() {
        // Shows the target name, then the remote port address, then " up" or " down" taken from
        // the up flag.
        return targetName + " " + remotePortAddress + (up ? " up" : " down");
    }
}
