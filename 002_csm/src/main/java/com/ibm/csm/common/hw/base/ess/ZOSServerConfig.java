package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * A z/OS host connection and the ESS family boxes reached through it.
 */
public class ZOSServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final int state;

    private final ZOSEssServerConfig[] essConfigs;

    private final ConnectionDescriptor descriptor;

    public ZOSServerConfig(String serverConfigName, String deviceName, int state, SiteLocation siteLocation,
            ZOSEssServerConfig[] essConfigs, ConnectionDescriptor descriptor) {
        super(serverConfigName, deviceName, siteLocation);
        this.state = state;
        this.essConfigs = essConfigs;
        this.descriptor = descriptor;
    }

    public ZOSEssServerConfig[] getEssConfigs() {
        return essConfigs;
    }

    /** The id of the connection; -1 when its descriptor is not known. */
    public int getConnectionID() {
        return descriptor == null ? -1 : descriptor.getID();
    }

    @Override
    public int getServerState() {
        return state;
    }
}
