package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.csm.common.SiteLocation;

/**
 * The connection to a storage system (or to the HMC or host that reaches it) as the storage
 * systems panel shows it: its name, the device it reaches, the state of the connection, the site
 * of the device, the features of the device and, on a server with a high availability partner,
 * the state of the partner's connection to the same device.
 * <p>
 * Connection states: -1 unknown, 0 connected, 1 disconnected, 2 connecting, 3 and 31 to 33
 * authentication failures, 4 connection failure, 5 communication failure, 6 SSL failure,
 * 7 configuration failure, 8 cluster mismatch, 9 connection timeout, 10 ambiguous local host,
 * 11 too many server connections, 12 unsupported server, 13 connection not used, 14 devices not
 * connected, 15 controller disconnected, 16 to 18 disconnected (not z/OS, z/OS native library,
 * overall not z/OS), 19 HMC connection degraded, 20 pending.
 */
public abstract class ServerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Overall states of a connection as the storage systems panel counts them. */
    private static final String NORMAL = "NORMAL";

    private static final String WARNING = "WARNING";

    private static final String ERROR = "ERROR";

    private static final String INACTIVE = "INACTIVE";

    private static final String PENDING = "PENDING";

    private static final String UNKNOWN = "UNKNOWN";

    private static final String[] STATUS = { "CONNECTED", "DISCONNECTED", "CONNECTING", "AUTHENTICATION_FAILURE",
            "CONNECTION_FAILURE", "COMMUNICATION_FAILURE", "SSL_FAILURE", "CONFIGURATION_FAILURE", "CLUSTER_MISMATCH",
            "CONNECTION_TIMEOUT", "AMBIGUOUS_LOCALHOST", "MAX_SERVER_CONNECTIONS", "UNSUPPORTED_SERVER",
            "CONNECTION_NOT_USED", "DEVICES_NOT_CONNECTED", "CONTROLLER_DISCONNECTED", "DISCONNECTED_NOT_ZOS",
            "DISCONNECTED_ZOS_NATIVE_LIBRARY", "DISCONNECTED_OVERALL_NOT_ZOS", "HMC_CONNECTION_DEGRADED", "PENDING" };

    private final String serverConfigName;

    private final String deviceName;

    private final SiteLocation siteLocation;

    private String manufacturer;

    private final Set<String> features = new LinkedHashSet<String>();

    private final List<HAStorageSystemConnInfo> haInformation = new ArrayList<HAStorageSystemConnInfo>();

    protected ServerConfig(String serverConfigName, String deviceName, SiteLocation siteLocation) {
        this.serverConfigName = serverConfigName;
        this.deviceName = deviceName;
        this.siteLocation = siteLocation;
    }

    /** The name of a connection state: CONNECTED, DISCONNECTED, ...; UNKNOWN for -1 and any unknown state. */
    public static String getStatus(int state) {
        if (state >= 0 && state < STATUS.length) {
            return STATUS[state];
        }
        if (state >= 31 && state <= 33) {
            return STATUS[3];
        }
        return UNKNOWN;
    }

    /**
     * The overall state of a connection state: NORMAL when connected, WARNING when degraded or when
     * devices behind it are not connected, PENDING while connecting, INACTIVE when not used,
     * UNKNOWN when not known and ERROR for every failure.
     */
    public static String getState(int state) {
        switch (state) {
            case 0:
                return NORMAL;
            case 14:
            case 19:
                return WARNING;
            case 2:
            case 20:
                return PENDING;
            case 13:
                return INACTIVE;
            case -1:
                return UNKNOWN;
            default:
                return ERROR;
        }
    }

    public String getServerConfigName() {
        return serverConfigName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SiteLocation getSiteLocation() {
        return siteLocation;
    }

    /** The state of the connection (see the class comment). */
    public abstract int getServerState();

    public String getManufacturer() {
        return manufacturer;
    }

    protected void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void addFeature(String feature) {
        features.add(feature);
    }

    public boolean containsFeature(String feature) {
        return features.contains(feature);
    }

    public Set<String> getFeatures() {
        return Collections.unmodifiableSet(features);
    }

    /** Adds the state of the connection a partner server (given by its address) has to the device. */
    /** @return the states of the connections of the HA partner server to the storage system */
    public HAStorageSystemConnInfo[] getHAInformation() {
        return haInformation.toArray(new HAStorageSystemConnInfo[0]);
    }

    public void addHAInformation(String serverAddress, int state) {
        haInformation.add(new HAStorageSystemConnInfo(serverAddress, state));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + serverConfigName + ", " + deviceName + ", state "
                + getStatus(getServerState()) + ", features " + features + ", HA " + haInformation + "]";
    }
}
