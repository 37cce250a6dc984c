package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The direct connection to the two clusters of an ESS family box. The connection is connected
 * when either cluster is; otherwise it has the state of cluster 0. Its name is the location of its
 * mapping, the two cluster addresses joined by ":".
 */
public class ESSServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final String deviceElementID;

    private final String cluster0_IpAddress;

    private final int cluster0_portNumber;

    private final String cluster0_username;

    private final int cluster0_state;

    private final String cluster1_IpAddress;

    private final int cluster1_portNumber;

    private final String cluster1_username;

    private final int cluster1_state;

    public ESSServerConfig(String deviceName, String deviceElementID, String cluster0_IpAddress,
            int cluster0_portNumber, String cluster0_username, int cluster0_state, String cluster1_IpAddress,
            int cluster1_portNumber, String cluster1_username, int cluster1_state, SiteLocation siteLocation) {
        super(cluster0_IpAddress + ":" + cluster1_IpAddress, deviceName, siteLocation);
        this.deviceElementID = deviceElementID;
        this.cluster0_IpAddress = cluster0_IpAddress;
        this.cluster0_portNumber = cluster0_portNumber;
        this.cluster0_username = cluster0_username;
        this.cluster0_state = cluster0_state;
        this.cluster1_IpAddress = cluster1_IpAddress;
        this.cluster1_portNumber = cluster1_portNumber;
        this.cluster1_username = cluster1_username;
        this.cluster1_state = cluster1_state;
    }

    public String getDeviceElementID() {
        return deviceElementID;
    }

    public String getCluster0_IpAddress() {
        return cluster0_IpAddress;
    }

    public String getCluster1_IpAddress() {
        return cluster1_IpAddress;
    }

    @Override
    public int getServerState() {
        return cluster0_state == 0 || cluster1_state == 0 ? 0 : cluster0_state;
    }
}
