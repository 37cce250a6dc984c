package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.LSSDeviceServerMapping;
import com.ibm.csm.server.hw.ess.ZOSFICONConnection;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;

import java.util.Map;

/**
 * This is an extension to ESSHardwareClient that is needed for zOS.
 */
public class ZOSHardwareClient extends ESSHardwareClient
{

    /**
     * Return code placed in every heartbeat result from this client.
     */
    public static final int HEARTBEAT_DISABLED_FOR_ZOS = 202;

    private final ZOSID zosid;
    /**
     * Field initializers run only after the superclass constructor returns. Until then zosHSM and
     * zosLssConnections are null, so an override called from that constructor would see them null.
     */
    private ZOSHyperswapManager zosHSM = ZOSHyperswapManager.getInstance();
    private int state = -1;

    /**
     * The connection map comes from the hyperswap manager singleton and is read once, here.
     */
    private Map<ZOSID, ZOSFICONConnection> zosLssConnections = zosHSM.getZosLSSConnections();
    private ZOSFICONConnection thisConnection;
    private boolean stopped = false;

    /**
     * Construct a ZOS-specific hardware client
     *
     * @param hardwareLayer   the ESSHardwareLayer
     * @param hwClientManager the HardwareClientManager managing this hardware client
     * @param essBoxName      the name of the ESS box
     * @param uniqueName      the unique string that distinguishes this hardware client.
     * @param siteLocationID  the site location ID of the ESSHardwareClient
     * @param boxName         the name of the box
     * @param zosid           the zOS identification for this ZOS client
     * @throws ClientStartupException if there is a problem communicating with the client
     */
    public ZOSHardwareClient(ESSHardwareLayer hardwareLayer,
                             HardwareClientManager hwClientManager,
                             String essBoxName,
                             String uniqueName,
                             int siteLocationID,
                             String boxName,
                             ZOSID zosid) throws ClientStartupException
    {
        super(hardwareLayer, hwClientManager, essBoxName, -1058161986, null, null, essBoxName, -1058161986, null, null,
              uniqueName, siteLocationID, null, boxName, zosid);

        this.zosid = zosid;
        // Looked up only once. thisConnection stays null if no entry exists yet for zosid, and
        // stopClient allows for that.
        thisConnection = zosLssConnections.get(zosid);
        HWLog.log.info(this, "Constructor", "Starting ZOSHardwareClient with uniqueName = " + uniqueName + ", and essName = " + boxName);
    }


    public void startupPathPinger()
    {
        final String METHOD = "startupPathPinger()";

        final ZOSHyperswapManager.PeriodicPathPinger pathPinger = zosHSM.getPathPinger();
        // The poller runs unless this configuration key is set to true.
        boolean disablePathPinger = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.disabled", false);

        Log.entry(this, METHOD, "disabled=" + disablePathPinger);

        // A Thread can be started only once. A pinger that has already finished is not alive, and
        // start then throws IllegalThreadStateException, which is logged.
        if (pathPinger != null && !pathPinger.isAlive() && !disablePathPinger && !pathPinger.isRunning()) {
            try {
                pathPinger.start();
                // setRunning is reached only after start succeeds, so isRunning is not set for a
                // pinger that failed to start.
                pathPinger.setRunning(true);
            } catch (IllegalThreadStateException e) {
                Log.exception(this, METHOD, e);
            }
        } else {
            // Also reached when the pinger is disabled by configuration or is already alive or
            // running, so this error does not always mean the pinger is null.
            try {
                Log.error(this,
                          METHOD,
                          "Unable to start path pinger. PathPinger is " + (pathPinger != null ? "isRunning:" + pathPinger.isRunning() : "null"));
            } catch (NullPointerException npe) {
                Log.error(this, METHOD, "Unable to start path pinger. PathPinger is null");
            }
        }

        Log.exit(this, METHOD);

    }

    public void shutdownPathPinger()
    {
        zosHSM.shutdownPathPinger();
    }

    @Override
    public int getSortOrder()
    {
        return 10;
    }

    /**
     * override from base class
     */
    @Override
    public String getHardwareLocationAlias()
    {
        // Falls back to the plain hardware location whenever no alias can be resolved.
        String hardwareLocAlias = getHardwareLocationAliasFromServerLocation(getHardwareLocation());
        if (hardwareLocAlias == null) // something went wrong.  Return the hardware location.
        {
            return getHardwareLocation();
        }
        return hardwareLocAlias;
    }

    /**
     * A static convenience public method to locate the Alias for alternative locations than
     * this hardwareClient.
     *
     * @param serverLocation the server location to resolve
     * @return the alias, or null if it cannot be determined
     */
    public static String getHardwareLocationAliasFromServerLocation(String serverLocation)
    {
        // Native locations map to the fixed alias "ZOS:NATIVE". Other matching locations are
        // looked up as stored connections; anything else returns null.
        if (serverLocation != null && (serverLocation.startsWith(ZOSID.ZOS_IP_HEADER) || serverLocation.startsWith("ZOS:NATIVE"))) {
            // this is a zos ip or a zos native connection.
            if (serverLocation.startsWith("ZOS:NATIVE")) {
                return "ZOS:NATIVE";
            }
            int connectionID = -1;
            String[] serverLocationSplit = serverLocation.split(":");
            // The third ':'-separated field is the connection ID, e.g. "A:B:7" gives 7. With fewer
            // than three fields the ID stays -1 and is still looked up.
            if (serverLocationSplit.length > 2) {
                try {
                    connectionID = Integer.valueOf(serverLocationSplit[2]);
                } catch (java.lang.NumberFormatException nfe) {
                    return null;
                }
            }
            GenericConnectionDescriptor gcd = new GenericConnectionDescriptor();
            gcd.setID(connectionID);

            ConnectionResult cr;
            try {
                // A CSMException or an unsuccessful lookup yields null, which callers treat as no
                // alias.
                cr = CSM.getConnectionService().get(gcd);
            } catch (CSMException e) {
                return null;
            }
            if (cr.isSuccessful()) {
                return cr.getConnection().getNameAsStorageConnection();
            }
        }
        return null;
    }

    /**
     * @param essName    the name of the ESS
     * @param disruptive whether the state save is disruptive
     * @return an error result, the command is not supported here
     * @see com.ibm.csm.server.hw.ess.ESSHardwareClient#createStateSave(java.lang.String, boolean)
     */
    @Override
    public CmdResult createStateSave(String essName,
                                     boolean disruptive)
    {
        // Always returns the IWNH1046E error result with the ESS name as its insert; nothing is
        // sent to the device.
        String METHOD = "createStateSave";
        Log.trace(this, METHOD, "Command not valid over z/OS native connection.");
        // not supported over the z/OS native connection

        return new CmdResult("IWNH1046E", new String[]{essName});
    }

    /**
     * Stop the freeze/thaw heartbeat.
     * ZOS native does not support the heartbeat.
     *
     * @param heartbeatName          the name of the heartbeat
     * @param sourceBoxName         the name of the box for the source volumes of the heartbeat  tests
     * @param sourceLogicalSubsystem the number of the logical subsystem whose source volumes will be tested
     * @param targetBoxName         of the name of the box for the target volumes of the heartbeat  tests
     * @param targetLogicalSubsystem the number of the logical subsystem whose target volumes will be tested
     * @return a CommandResult to be returned to the caller
     */
    @Override
    public CommandResult stopFreezeHeartbeat(String heartbeatName,
                                             String sourceBoxName,
                                             int sourceLogicalSubsystem,
                                             String targetBoxName,
                                             int targetLogicalSubsystem)
    {
        return heartbeatNotSupportedOnZOS(sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
    }

    /**
     * Attempt to start a pair of volume groups communicating over a freeze/thaw heartbeat group.
     * ZOS native does not support the heartbeat.
     *
     * @param flags                  the freeze/thaw flags
     * @param heartbeatName          the name of the heartbeat
     * @param sourceBoxName          the name of the box to contain the source LSS
     * @param sourceLogicalSubsystem the number of the source logical subsystem
     * @param sourceSSID             the ssid of the source logical subsystem
     * @param targetBoxName          the name of the box to contain the target LSS
     * @param targetLogicalSubsystem the number of the target logical subsystem
     * @param targetSSID             the ssid of the target logical subsystem
     * @return a CommandResult to be returned to the caller
     */
    @Override
    public CommandResult startFreezeHeartbeat(FreezeThawFlags flags,
                                              String heartbeatName,
                                              String sourceBoxName,
                                              int sourceLogicalSubsystem,
                                              int sourceSSID,
                                              String targetBoxName,
                                              int targetLogicalSubsystem,
                                              int targetSSID)
    {
        return heartbeatNotSupportedOnZOS(sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
    }

    /**
     * The z/OS native connection does not support the freeze/thaw heartbeat commands
     *
     * @param sourceBoxName          the name of the source box.
     * @param sourceLogicalSubsystem the number of the source logical subsystem.
     * @param targetBoxName          the name of the target box.
     * @param targetLogicalSubsystem the number of the target logical subsystem.
     * @return a result with the heartbeat-disabled return code and warning message.
     */
    private CommandResult heartbeatNotSupportedOnZOS(String sourceBoxName,
                                                     int sourceLogicalSubsystem,
                                                     String targetBoxName,
                                                     int targetLogicalSubsystem)
    {
        // Never contacts the device. The result carries the hardware location and the source and
        // target LSS element IDs as message inserts.
        final String METHOD = "heartbeatNotSupportedOnZOS";

        final StringBuffer traceBuffer = new StringBuffer("(");
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(", sourceBoxName=").append(sourceBoxName);
        traceBuffer.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem);
        traceBuffer.append(", targetBoxName=").append(targetBoxName);
        traceBuffer.append(", targetLogicalSubsystem=").append(targetLogicalSubsystem);

        Log.entry(this, METHOD, traceBuffer.toString());

        final String location = getHardwareLocation();
        final String sourceIdentifier = ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem);
        final String targetIdentifier = ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem);

        final CommandResult theResult = new CommandResult(HEARTBEAT_DISABLED_FOR_ZOS, "IWNH1577W",
                                                          new String[]{location,
                                                                       sourceIdentifier,
                                                                       targetIdentifier});

        Log.exit(this, METHOD, theResult);

        return theResult;
    }

    /**
     * Return whether this client manages the device lss
     */
    @Override
    public boolean isManagingDevice(final DeviceServerMapping map)
    {
        // An LSS mapping is managed only if this client's memory map has the device alive and its
        // bitmap contains the LSS. Every other kind of mapping is decided by the superclass.
        final String deviceName = map.getDeviceName();
        if (map instanceof LSSDeviceServerMapping) {
            final int lss = ((LSSDeviceServerMapping) map).getLSS();
            // Follow the flow of getESSConfiguration
            final StateMonitor stateMon = this.getStateMonitor();
            if (stateMon == null) {
                return false;
            }
            final DeviceMemoryMap memMap = stateMon.getMemoryMap(this);
            if (memMap == null) {
                return false;
            }
            if (memMap.containsDevice(deviceName)) {
                try {
                    boolean result = memMap.isDeviceAlive(deviceName);
                    if (!result) {
                        return false;
                    }

                    if (!(memMap instanceof ESSMemoryMap)) {
                        return false;
                    }

                    final ESSMemoryMap essMemMap = (ESSMemoryMap) memMap;
                    ESSConfig essConfig = essMemMap.getEssBitmap();

                    if (essConfig == null) { // Not populated yet.
                        // A missing bitmap is filled here as a side effect, but only from a query
                        // with return code 0. A failed query leaves it null and the method returns
                        // false.
                        final ConfigQueryResult res = this.getEssConfiguration();
                        if (res.getReturnCode() == 0) {
                            essConfig = res.getEssConfig();
                            essMemMap.setEssBitmap(essConfig);
                        }
                    }

                    if (essConfig == null) { // still null
                        return false;
                    }

                    if (essConfig.getLss(lss) == null) {
                        return false;
                    }
                    return true;

                } catch (DeviceNotFoundException dnfe) {

                    // A device that disappears between containsDevice and isDeviceAlive counts as
                    // not managed.
                    return false;
                }
            } else {
                return false;
            }
        }
        return super.isManagingDevice(map);
    }

    /**
     * Gets the current configuration, bypassing the configuration cache, without revalidating paths.
     *
     * @return the configuration query result
     */
    public ConfigQueryResult getESSConfigurationNoCache()
    {
        // Same as the overload with revalidate false: the path pinger is not woken.
        return getESSConfigurationNoCache(false);
    }

    /**
     * Gets the current configuration and bypasses the normal configuration cache
     *
     * @param revalidate indicate the request to revalidate paths during a configuration refresh
     * @return the configuration query result
     */
    public ConfigQueryResult getESSConfigurationNoCache(boolean revalidate)
    {
        final String METHOD = "getESSConfigurationNoCache()";
        // The pathpinger is running with sleeps for wake up.
        if (null != zosHSM.getPathPinger() && revalidate && zosHSM.getPathPinger().isRunning()) {
            try {
                Log.debug(this, METHOD, "Attempting to wake up the path pinger.");
                zosHSM.getPathPinger().wakeUpPathPinger();
            } catch (Exception ise) {
                Log.exception(this, METHOD, ise);
            }
        } else if (revalidate) {
            Log.warning(this, METHOD, "pathPinger inaccessible null or not running");
        }
        // Assumes the API client of a z/OS client is a ZOSAPIClient; any other type throws
        // ClassCastException.
        return ((ZOSAPIClient) getESSAPIClient()).getEssConfiguration(false,
                                                                      false,
                                                                      revalidate);
    }

    /**
     * @see com.ibm.csm.server.hw.ess.ESSHardwareClient#stopClient(boolean)
     */
    @Override
    public void stopClient(final boolean destroyClientInformation)
    {
        final String METHOD = "stopClient(final boolean destroyClientInformation)";
        super.stopClient(destroyClientInformation);
        // Checked after the superclass stop. The shared path pinger and the connections are shut
        // down only when no hardware client is listed by then.
        if (super.getBoxManager().getHardwareClientManager().isHardwareClientListEmpty()) {
            // this is the last client and should take all things down.

            shutdownPathPinger();
            // Connections are removed only when client information is being destroyed; otherwise
            // they are kept.
            if (destroyClientInformation) {
                // Just remove the connections, but do so in a try...
                try {
                    thisConnection.removeConnections();
                } catch (NullPointerException npe) // thisConnection may be null
                {
                    Log.exception(this, METHOD, npe);
                }
            }
        }
        stopped = true;
    }


} // end public class ZOSHardwareClient extends ESSHardwareClient
