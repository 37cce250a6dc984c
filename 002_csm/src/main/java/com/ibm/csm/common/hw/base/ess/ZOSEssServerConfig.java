/*
 * Records an ESS family box reached through a z/OS connection with its device element id,
 * manufacturer and one state value, which is reported as the server state.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * An ESS family box reached through a z/OS host connection.
 */
public class ZOSEssServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final String deviceElementID;

    private final int state;

    private final String connectionName;

    public ZOSEssServerConfig(String serverConfigName, String deviceElementID, String deviceName,
            String manufacturer, int state, SiteLocation siteLocation, String connectionName) {
        super(serverConfigName, deviceName, siteLocation);
        this.deviceElementID = deviceElementID;
        this.state = state;
        this.connectionName = connectionName;
        // The manufacturer goes through the setter that ServerConfig inherits, after super has
        // run.
        setManufacturer(manufacturer);
    }

    public String getDeviceElementID() {
        return deviceElementID;
    }

    @Override
    public int getServerState() {
        // The single state is returned as given, with no cluster combining.
        return state;
    }
}
