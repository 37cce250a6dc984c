package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The connection to an SVC family cluster: its address (the server location), the cluster state,
 * the user, the SSH port, the device element ids of the clusters at the location and the cluster's
 * device type.
 */
public class SVCServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final int state;

    private final String username;

    private final int port;

    private final String[] elementIDs;

    private final String svcType;

    public SVCServerConfig(String deviceName, String serverLocation, int state, String username, int port,
            SiteLocation siteLocation, String[] elementIDs, String svcType) {
        super(serverLocation, deviceName, siteLocation);
        this.state = state;
        this.username = username;
        this.port = port;
        this.elementIDs = elementIDs;
        this.svcType = svcType;
    }

    /** The device element id of the first cluster at this location; "" when none is known. */
    public String getClusterElementID() {
        return elementIDs.length > 0 && elementIDs[0] != null ? elementIDs[0] : "";
    }

    /** The device element id of the cluster the device name names (the last one); "" when none is known. */
    public String getDeviceElementID() {
        String last = elementIDs.length > 0 ? elementIDs[elementIDs.length - 1] : null;
        return last != null ? last : "";
    }

    public String getSvcType() {
        return svcType;
    }

    @Override
    public int getServerState() {
        return state;
    }
}
