package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ZOSHardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {
    
    private ESSHardwareLayer essHwLayer;

    @Override
    protected boolean hasServerLocationInitialized(String serverLocation) {
        final String METHOD = "hasServerLocationInitialized";
        
        final int[] serverStates = essHwLayer.queryHardwareMappingStates(serverLocation);
        if (serverStates != null) {
            if (serverStates.length == 2) {
                HWLog.log.exit(this, METHOD, "connection state 0: " + serverStates[0] + " connection state 1: " + serverStates[1]);
            }
            return true;
        }

        return false;
    }

    private ServerMappingResult updateServerLocationMapping(String[] clientDeviceParms, short serverType, String[] deviceParms, int cluster0_port, int cluster1_port, String defaultDeviceName, String siteLocationName, ESSConfig essConfig) {
        final String METHOD_NAME = "updateServerLocationMapping";

        // obtain the writer lock while the server location is being updated
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();
        try {
            ServerLocationMapping serverLoc = new ServerLocationMapping(clientDeviceParms[0]);

            boolean serverLocationAlreadyExists = false;
            String uniqueName = HardwareLayer.createGUID();
            clientDeviceParms[4] = uniqueName;
            serverLoc.setUniqueName(uniqueName);
            serverLoc.setServerType(serverType);

            if (deviceParms.length == 4) {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                serverLoc.setHostnameCluster1(clientDeviceParms[10]);
                serverLoc.setServerLocation(clientDeviceParms[0]);
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                serverLoc.setPasswordCluster0(clientDeviceParms[9]);
                serverLoc.setPasswordCluster1(clientDeviceParms[13]);
                serverLoc.setUsername(clientDeviceParms[0]);
                if (ServerMappingHelper.getServerLocation(clientDeviceParms[0]) != null) {
                    serverLocationAlreadyExists = true;
                }
            } else if (deviceParms.length == 3) {
                serverLoc.setUsername(clientDeviceParms[2]);
                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPassword(sch.encrypt(clientDeviceParms[3]));
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }

                int indicationPort = -1;
                for (int i = 0; i < 10; i++) {
                    indicationPort = getFreeIndicationPort();
                    serverLoc.setNotificationPort(indicationPort);
                    Collection<ServerLocationMapping> locs = ServerMappingHelper.getServerLocWithNotificationPort(indicationPort);
                    if (locs == null || locs.size() != 1) {
                        indicationPort = -1;
                    } else {
                        break;
                    }
                }

                if (indicationPort < 6100) {
                    return new ServerMappingResult("IWNH1206E", new String[] {clientDeviceParms[0]});
                }
                clientDeviceParms[5] = Integer.toString(indicationPort);
            } else if (deviceParms.length == 5) {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                if (clientDeviceParms[9] != null) {
                    serverLoc.setHostnameCluster1(clientDeviceParms[9]);
                }
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                serverLoc.setUsername(defaultDeviceName);

                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[8]));
                    serverLoc.setPasswordCluster1(serverLoc.getPasswordCluster0());
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }
            } else {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                serverLoc.setHostnameCluster1(clientDeviceParms[10]);
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                serverLoc.setUsername(defaultDeviceName);

                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[9]));
                    serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[13]));
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }
            }

            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                try {
                    try {
                        db.setAutoCommit(false);
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":setAutoCommit", ex);
                    }

                    try {
                        db.setTransactionIsolation(1);
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":setTransactionIsolation", ex);
                    }

                    // If a site location was given, look up its ID and set it into the server
                    // location; roll back if the site location does not exist.
                    if (siteLocationName != null && siteLocationName.trim().length() > 0) {
                        int siteLocID = getSiteLocationID(db, siteLocationName);
                        if (siteLocID <= 0) {
                            try {
                                db.rollback();
                            } catch (Exception ex) {
                                HWLog.log.exception(this, METHOD_NAME + ":rollback_siteLocID", ex);
                            }
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1219E", new String[] {siteLocationName, clientDeviceParms[0]});
                            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                            return theResult;
                        }
                        serverLoc.setSiteLocationID(siteLocID);
                        clientDeviceParms[14] = Integer.toString(siteLocID);
                    }

                    if (!serverLocationAlreadyExists) {
                        boolean status = ServerMappingHelper.createServerLocation(db, serverLoc);
                        if (!status) {
                            try {
                                db.rollback();
                            } catch (Exception ex) {
                                HWLog.log.exception(this, METHOD_NAME + ":rollback_create", ex);
                            }
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1202E", new String[] {clientDeviceParms[0]});
                            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                            return theResult;
                        }
                    }

                    ServerMappingResult theResult = null;
                    try {
                        db.commit();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":commit", ex);
                        theResult = new ServerMappingResult("IWNH1007E", new String[] {ex.getMessage()});
                        try {
                            db.rollback();
                        } catch (Exception ex2) {
                            HWLog.log.exception(this, METHOD_NAME + ":rollback_after_commit", ex2);
                        }
                        return theResult;
                    }

                    try {
                        theResult = essHwLayer.addHardwareMapping(new ESSDeviceParameters(clientDeviceParms, essConfig, true));
                    } catch (Throwable ex) {
                        HWLog.log.exception(this, METHOD_NAME, ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    }

                    if (!theResult.getMsgKey().equals("IWNH1612I")) {
                        db.setAutoCommit(true);

                        // The mapping failed: remove the new server location, unless it is a
                        // z/OS connection that other connections still use.
                        if (deviceParms.length == 4 && !ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName()).isEmpty()) {
                            HWLog.log.trace(this, METHOD_NAME, "z/OS Connection and there are other connections.");
                        }

                        else {
                            boolean removed = ServerMappingHelper.removeServerLocation(db, clientDeviceParms[0]);
                            if (!removed) {
                                HWLog.log.trace(this, METHOD_NAME, new StringBuffer("Failed to remove the server location from the db for the location ").append(clientDeviceParms[0]).toString());
                            }
                        }
                    } else if (deviceParms.length == 4) {
                        theResult.setMsgKey("IWNH1619I");
                        theResult.setInserts(new String[] { serverLoc.getHostnameCluster0(), ZOSHardwareClient.getHardwareLocationAliasFromServerLocation(serverLoc.getServerLocation()) });
                    }

                    HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                    return theResult;
                } catch (Throwable ex) {
                    try {
                        db.rollback();
                    } catch (Exception ex2) {
                        HWLog.log.exception(this, METHOD_NAME + ":internal_err", ex2);
                    }

                    HWLog.log.exception(this, METHOD_NAME + ":Throwable", ex);
                    ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                    return theResult;
                }
            } finally {
                try {
                    db.close();
                } catch (Exception ex) {
                    HWLog.log.exception(this, METHOD_NAME + ":db.close", ex);
                }
            }
        } catch (Throwable t) {
            HWLog.log.exception(this, METHOD_NAME + ":Throwable", t);
            ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
            return theResult;
        }

        finally {
            // must release the lock obtained above
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock();
        }
    }

    @Override
    protected String[] findDeviceLocation(String deviceName) {
        return findESSLocation(deviceName);
    }

    @Override
    public ESSServerConfigResults queryHardwareMapping() {
        return queryHardwareMapping(false);
    }

    /**
     * Provides the ESS server config info without checking the hardware.
     * @return the config query.
     */
    public ESSServerConfigResults queryHardwareMappingLowImpact() {
        final String METHOD = "queryHardwareMappingLowImpact";
        
        Collection<ServerLocationMapping> hardwareMappings = ServerMappingHelper.getAllServerLocations();
        List<ServerConfig> serverConfigList = new ArrayList<ServerConfig>(hardwareMappings.size());

        for (ServerLocationMapping serverLoc : hardwareMappings) {
            ServerConfig serverConfig = buildEssServerConfigNoHWCheck(serverLoc);
            if (serverConfig == null) {
                Log.error(this, METHOD, "Server Location was invalid: " + serverLoc.getServerLocation());
                continue;
            }

            serverConfigList.add(serverConfig);
        }
        return new ESSServerConfigResults(serverConfigList.toArray(new ServerConfig[serverConfigList.size()]), "IWNH1610I", new String[] { Integer.toString(serverConfigList.size()) });
    }

    @Override
    public ESSServerConfigResults queryHardwareMapping(boolean queryHAStatus) {
        String METHOD = "queryHardwareMapping";

        // obtain the reader lock while the locations are read
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();

        try {

            // 1. get the commonly needed db values
            Collection<ServerLocationMapping> hardwareMappings = ServerMappingHelper.getAllServerLocations();

            // 2. get any needed HA info
            List<ServerConfig> remoteServerConfigs = null;
            HAServerInfo haServerInfo = null;
            if (queryHAStatus) {
                haServerInfo = getHaServerInfo();
                remoteServerConfigs = getRemoteServerConfigs(haServerInfo);
            }

            // 3. build the server configurations
            List<ServerConfig> serverConfigList = new ArrayList<ServerConfig>(hardwareMappings.size());
            for (Iterator<ServerLocationMapping> iterator = hardwareMappings.iterator(); iterator.hasNext();) {
                ServerLocationMapping serverLoc = iterator.next();
                if (serverLoc == null) {
                    continue;
                }

                ServerConfig serverConfig = buildEssServerConfig(serverLoc, queryHAStatus, remoteServerConfigs, haServerInfo, false);
                if (serverConfig == null) {
                    Log.error(this, METHOD, "Server Location was invalid: " + serverLoc.getServerLocation());
                    continue;
                }
                serverConfigList.add(serverConfig);
                Log.trace(this, METHOD, "ESS Server Configuration Query: " + serverConfig.toString());
            }

            return new ESSServerConfigResults(serverConfigList.toArray(new ServerConfig[serverConfigList.size()]), "IWNH1610I", new String[] { Integer.toString(serverConfigList.size()) });
        } catch (Throwable t) {
            Log.exception(this, METHOD, t);
            return new ESSServerConfigResults("IWNH1215E", new String[0]);
        } finally {
            // must release the lock obtained above
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
        }
    }

    /**
     * Creates the server config for a server in the location database without checking the hw.
     * @param serverLoc the location
     * @return the config
     */
    private final ServerConfig buildEssServerConfigNoHWCheck(ServerLocationMapping serverLoc) {
        return buildEssServerConfig(serverLoc, false, null, null, true);
    }

    private final ServerConfig buildEssServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus, List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
        final ServerConfig serverConfig;
        if (serverLoc.getServerType() == 8) {
            serverConfig = buildEssFccwServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else if (serverLoc.getServerType() == 5) {
            serverConfig = buildHmcServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else if (serverLoc.getServerType() == 4) {
            serverConfig = buildZOSServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else {
            Log.error(this, "buildEssServerConfig(ServerLocationMapping)", "Server Location invalid type: " + serverLoc.getServerLocation() + ", type=" + serverLoc.getServerType());
            return null;
        }

        return serverConfig;
    }

    private final ESSServerConfig buildEssFccwServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus, List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
        String METHOD = "buildEssFccwServerConfig";

        // 1. assemble info from the database
        String cluster0_IpAddress = serverLoc.getHostnameCluster0();
        int cluster0_portNumber = serverLoc.getPortNumberCluster0();
        String cluster0_username = serverLoc.getUsernameCluster0();
        int cluster0_state = -1;

        String cluster1_IpAddress = serverLoc.getHostnameCluster1();
        int cluster1_portNumber = serverLoc.getPortNumberCluster1();
        String cluster1_username = serverLoc.getUsernameCluster1();
        int cluster1_state = -1;

        String deviceName = serverLoc.getUsername();
        if (deviceName == null || deviceName.trim().length() == 0) {
            deviceName = "UNKNOWN";
            Collection<ESSServerMapping> essNames = ServerMappingHelper.getAllESSServerMappings(serverLoc.getServerLocation());
            if (essNames != null) {
                for (Iterator<ESSServerMapping> essIterator = essNames.iterator(); essIterator.hasNext();) {
                    ESSServerMapping loc = essIterator.next();
                    deviceName = loc.getEssName();
                    break;
                }
            }
        }

        String essElementID = ESSElementCreator.getEssElementID(deviceName);
        SiteLocation siteLoc = findSiteLocationByBoxId(essElementID);

        int[] serverStates = null;
        try {
            serverStates = essHwLayer.queryHardwareMappingStates(serverLoc.getServerLocation());
            if (serverStates == null || serverStates.length != 2) {
                // failed to check on the current status, skip it ...
            } else {
                cluster0_state = serverStates[0];
                cluster1_state = serverStates[1];
            }
        } catch (Exception ex) {
            HWLog.log.exception(this, METHOD, ex);
        }

        // 2. assemble a basic server configuration with the parameters above
        ESSServerConfig server = new ESSServerConfig(deviceName, essElementID, cluster0_IpAddress, cluster0_portNumber, cluster0_username, cluster0_state, cluster1_IpAddress, cluster1_portNumber, cluster1_username, cluster1_state, siteLoc);

        // 3. add additional features
        addFeatures(server, noHWCheck);

        // 4. add any HA info
        if (includeHAStatus) {
            addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
        }

        return server;
    }
}
