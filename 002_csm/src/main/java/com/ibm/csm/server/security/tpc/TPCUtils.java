package com.ibm.csm.server.security.tpc;

import com.ibm.csm.server.CSMConfiguration;

import java.net.InetSocketAddress;

/**
 * Where the data server that takes this server's alerts listens, as configured in the rmserver
 * properties ("alert.dataserver.host", "alert.dataserver.port", default 9549).
 */
public final class TPCUtils {

    public static final String ALERT_HOST = "alert.dataserver.host";

    public static final String ALERT_PORT = "alert.dataserver.port";

    public static final int DEFAULT_ALERT_PORT = 9549;

    private TPCUtils() {
    }

    /**
     * @return the address, not resolved, or null when no host is configured
     */
    public static InetSocketAddress getUnresolvedSocketAddressForAlerts() {
        String host = CSMConfiguration.get(ALERT_HOST, (String) null);
        if (host == null || host.trim().length() == 0) {
            return null;
        }
        return InetSocketAddress.createUnresolved(host.trim(), CSMConfiguration.get(ALERT_PORT, DEFAULT_ALERT_PORT));
    }
}
