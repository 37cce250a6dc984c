package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * An ESS family box reached through an HMC, with the states of its clusters, whether it can take
 * part in (and is added to) heat map transfer, and whether its configuration can be exported.
 */
public class HmcEssServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final String deviceElementID;

    private final int cluster0_state;

    private final int cluster1_state;

    private final boolean pstCapable;

    private final boolean pstEnabled;

    private final boolean exportableConfigKnown;

    private final boolean exportableConfigSupported;

    public HmcEssServerConfig(String serverConfigName, String deviceName, String deviceElementID,
            int cluster0_state, int cluster1_state, SiteLocation siteLocation, boolean pstCapable, boolean pstEnabled,
            boolean exportableConfigKnown, boolean exportableConfigSupported) {
        super(serverConfigName, deviceName, siteLocation);
        this.deviceElementID = deviceElementID;
        this.cluster0_state = cluster0_state;
        this.cluster1_state = cluster1_state;
        this.pstCapable = pstCapable;
        this.pstEnabled = pstEnabled;
        this.exportableConfigKnown = exportableConfigKnown;
        this.exportableConfigSupported = exportableConfigSupported;
    }

    public String getDeviceElementID() {
        return deviceElementID;
    }

    public boolean getPstCapable() {
        return pstCapable;
    }

    public boolean getPstEnabled() {
        return pstEnabled;
    }

    public boolean isExportableConfigKnown() {
        return exportableConfigKnown;
    }

    public boolean isExportableConfigSupported() {
        return exportableConfigSupported;
    }

    /** Connected when either cluster is; otherwise the state of cluster 0. */
    @Override
    public int getServerState() {
        return cluster0_state == 0 || cluster1_state == 0 ? 0 : cluster0_state;
    }
}
