package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The connection to a main and an optional secondary HMC and the ESS family boxes reached through
 * them. The connection is connected when either HMC is, and degraded (19) when only one is while
 * a secondary HMC is configured.
 */
public class HmcServerConfig extends ServerConfig {

    private static final long serialVersionUID = 1L;

    private final String hmcMainAddress;

    private final String hmcSecondaryAddress;

    private final String username;

    private final int hmcMainState;

    private final int hmcSecondaryState;

    private final HmcEssServerConfig[] hmcEssServerConfigs;

    public HmcServerConfig(String serverConfigName, String hmcMainAddress, String hmcSecondaryAddress,
            String username, int hmcMainState, int hmcSecondaryState, SiteLocation siteLocation,
            HmcEssServerConfig[] hmcEssServerConfigs) {
        super(serverConfigName, serverConfigName, siteLocation);
        this.hmcMainAddress = hmcMainAddress;
        this.hmcSecondaryAddress = hmcSecondaryAddress;
        this.username = username;
        this.hmcMainState = hmcMainState;
        this.hmcSecondaryState = hmcSecondaryState;
        this.hmcEssServerConfigs = hmcEssServerConfigs;
    }

    public HmcEssServerConfig[] getHmcEssServerConfigs() {
        return hmcEssServerConfigs;
    }

    public int getHmcMainState() {
        return hmcMainState;
    }

    public int getHmcSecondaryState() {
        return hmcSecondaryState;
    }

    @Override
    public int getServerState() {
        boolean secondary = hmcSecondaryAddress != null && hmcSecondaryAddress.length() > 0;
        if (hmcMainState == 0 && (!secondary || hmcSecondaryState == 0)) {
            return 0;
        }
        if (hmcMainState == 0 || (secondary && hmcSecondaryState == 0)) {
            return 19;
        }
        return hmcMainState;
    }
}
