/*
 * Starts storage-system hardware clients from a 17-element device parameter array, taking one of
 * three paths chosen by the connection type in element 1: a z/OS connection, a direct API
 * connection, or an ESSNI connection through a management console. Each path builds one or more
 * client objects and reconciles the server-mapping rows found for the connection's location
 * against what it found, adding rows for newly seen systems. On the ESSNI path it also removes
 * rows, and possibly element trees, for systems no longer reported. updateDB shares the caller's
 * mapping list and deletes each matched entry from it, so the entries left over are the unmatched
 * ones. buildHardwareClientFromDBHelper rebuilds clients from stored mappings alone.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.hw.ess.ccw.ZOSHardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.WWNNNNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link HardwareClientManager} used for managing ESS hardware
 * clients.
 */
public class ESSHardwareClientManager extends HardwareClientManager {

    /**
     * Used as the logging source in the static getZOSEssConfig, which has no instance to pass to
     * the logger.
     */
    private static final String CLASS_NAME = "ESSHardwareClientManager";

    /**
     * Determines whether or not the provided device parameters refers to the same server location
     * as the current device parameters for the compute device around which the specified device
     * parameters were generated.  While the length or content of the parameters may differ, the
     * specified string array may refers to an updated server location for the compute device.
     *
     * If the specified device parameters does describe a different server location, the new server
     * location is returned.  Otherwise, null is returned.
     *
     * @param devParms the device parameters to check
     * @return the new server location, null if the current server location is still represented
     */
    @Override
    protected final String checkForNewServerLocation(String[] devParms) {
        // Element 1 holds the connection type; the literal is the receiver of equals, so a null
        // type falls through to null instead of throwing. The array itself is not checked, so an
        // API entry needs at least three elements and an ESSNI entry at least thirteen, or an
        // ArrayIndexOutOfBoundsException is thrown.
        if ("API".equals(devParms[1])) {
            // For API the host in element 2 is returned as it stands, without comparing it to any
            // stored location.
            return devParms[2];
        }
        else if ("ESSNI".equals(devParms[1])) {
            // For ESSNI the location is taken from element 12, again returned without comparison.
            return devParms[12];
        }
        else {
            // Every other type yields null, including the types beginning with "ZOS" that
            // startHardwareClient handles.
            return null;
        }
   }


    /** {@inheritDoc} */
    @Override
    protected HardwareClient[] startHardwareClient(DeviceParameters devPamObj) throws ClientStartupException {
        // Validates the parameter object, its array and its exact length, then dispatches on
        // element 1 and returns the clients it built. Null inputs give IWNH1210E, a wrong length
        // gives IWNH1213E and an unknown type gives IWNH1215E, all as ClientStartupException.
        String METHOD_NAME = "startHardwareClient";
        /*************************************************************************************/
        /* Ensure that the basic array structure is acceptable                               */
        /*************************************************************************************/
        if(devPamObj == null) {
            // The object is checked first because everything after it dereferences devPamObj.
            throw new ClientStartupException("IWNH1210E",
                                             new String[] {"devPamObj"},
                                             "The parameters for the command are null.");
        }

        // deviceParms is kept as a local because the API and ESSNI paths later write a heartbeat
        // GUID into its element 15.
        String[] deviceParms = devPamObj.getDeviceParms();
        // On the z/OS path this flag decides whether the named system is discovered and added, and
        // whether a failed discovery is fatal.
        boolean isInitialAdd = devPamObj.isInitialAdd();

        // A non-null parameter object can still carry a null array, so it gets its own check with
        // its own substitution text.
        if(deviceParms == null) {
            throw new ClientStartupException("IWNH1210E",
                                             new String[] {"deviceParms"},
                                             "The parameters for the command are null.");
        }

        // Exactly 17 elements are required; any shorter or longer array is rejected, and the error
        // substitutes the actual length, the parameter name and 17.
        if(devPamObj.getDeviceParmLength() != 17) {
            throw new ClientStartupException("IWNH1213E",
                                             new String[] { Integer.toString(devPamObj.getDeviceParmLength()),
                                                            "deviceParms",
                                                            Integer.toString(17)},
                                             "The device parameters for the command are the " +
                                             "incorrect length.  Need 17, have " +
                                             devPamObj.getDeviceParmLength());
        }

        /*************************************************************************************/
        /* Ensure that the hardware layer is set.  If not, we have an error                  */
        /*************************************************************************************/
        ESSHardwareLayer hwLayer = (ESSHardwareLayer)getHardwareLayer();
        // The cast runs before this check; a null layer casts without error and is caught here,
        // while a layer of some other class would already have thrown ClassCastException.
        if(hwLayer == null) {
            throw new ClientStartupException("IWNH1210E",
                                             new String[] {"getHardwareLayer()"},
                                             "The hardware layer reference was null in the client manager");
        }

        // A prefix test, so any type string that begins with "ZOS" takes this path.
        if (devPamObj.getDeviceParm(1).startsWith("ZOS")) {
            // deviceId and location read here are replaced below by values built from the z/OS id,
            // so elements 2 and 0 are not used on this path.
            String deviceId = devPamObj.getDeviceParm(2);
            String location = devPamObj.getDeviceParm(0);
            String zosIDName = devPamObj.getDeviceParm(8);
            // Element 8 holds the z/OS connection id and element 6 the storage system name being
            // added.
            String essName = devPamObj.getDeviceParm(6);

            // Element 14 gives the site location for the primary client; the other clients on this
            // path look up their site from their box instead.
            int siteLocationId = parseSiteLocationID(devPamObj.getDeviceParm(14));

            // Collects only clients that have no registered client under their device id; this
            // list becomes the return value.
            List<ESSHardwareClient> hwClientsList = new ArrayList<ESSHardwareClient>();
            ESSHardwareClient hwClient = null;
            String[] essInformation = null;
            String manufacturePlant = null;
            String manufacturer = null;
            ZOSID zosid = ZOSID.getZOSIDFromString(zosIDName);
            // If the id's representation is R and the name is E, deviceId becomes "ZOS:R:E" and
            // location "ZOS:R". Clients for stored systems below use the same location + ":" +
            // name form, so the primary and the others share one naming scheme.
            deviceId = "ZOS:" + zosid.getRepresentation() + ":" + essName;
            location = "ZOS:" + zosid.getRepresentation();

            // Only an initial add builds the primary client and runs discovery; otherwise only the
            // stored mappings below are started.
            if (isInitialAdd) {
                // The primary essname being added via the device command.
                String boxName = ESSElementCreator.getEssElementID(essName);
                // The client is built before the registration check because it is also used below
                // for the box manager and memory map, even when it is not returned.
                hwClient = new ZOSHardwareClient(hwLayer,
                                                 this,
                                                 essName, // The essname could be moved
                                                 deviceId,
                                                 siteLocationId, // The site location
                                                 boxName, // The boxname
                                                 zosid);

                // A device id that already has a client is not returned a second time, but the new
                // object is still used in the steps that follow.
                if (getHardwareClient(deviceId) == null) {
                    HWLog.log.info(this, METHOD_NAME, "Primary: location = " + location + ", devId = " + deviceId);
                    hwClientsList.add(hwClient);
                }

                // Needs a live monitor for this z/OS id; without one the add fails here, after the
                // client object exists but before any box or database work.
                IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);

                if (monitor == null) {
                    HWLog.log.error(this, METHOD_NAME, "ZOSConnection not found:" + zosid);
                    throw new ClientStartupException();
                }

                ZOSDiscoveryHelper helper = monitor.getZOSDiscoveryHelper();

                // Discovery runs through the monitor's helper; its result feeds the search for the
                // named system.
                ZOSDiscoveryResult discoveryResult = helper.discover(true);

                // configToAdd stays null when discovery fails, returns no headers, or
                // getZOSEssConfig throws or finds no match.
                ESSConfig configToAdd = null;
                if (!discoveryResult.isSuccessful()) {
                    HWLog.log.error(this, METHOD_NAME, "Discovery Failed: " + discoveryResult.toString());
                }
                else if (discoveryResult.getHeaders().length == 0) {
                    HWLog.log.error(this, METHOD_NAME, "Discovery Returned No Results: " + discoveryResult.toString());
                }
                else {
                    // The message-bearing exceptions from getZOSEssConfig (IWNH1578E, IWNH1561E)
                    // are caught and dropped here; the caller sees IWNH1707E below instead.
                    try {
                        configToAdd = getZOSEssConfig(essName, location, discoveryResult);
                    }
                    catch(ClientStartupException cse) {
                        configToAdd = null;
                    }
                }
                // A box manager is created once per box name; the dummy box element is created
                // before the manager is.
                if (!boxManagers.containsKey(hwClient.getBoxName())) {
                    createDummyBoxElement(boxName);
                    createBoxManager(hwClient);                    
                }
                
                HWLog.log.debug(this, METHOD_NAME, "About to add (initial) essname: " + 
                        essName + " hwClient to the memory map: " + hwClient.getBoxName());
                
                // The name is put in the memory map only when the client reports it is connected.
                if(hwClient.isConnected()) {
                    HWLog.log.debug(this, METHOD_NAME, " hwClient was connected adding device.");
                    hwClient.getMemoryMap().addDevice(essName);
                }

                // A missing config aborts the initial add, but only after the box element and box
                // manager above have been created.
                if (configToAdd == null) {
                    if (isInitialAdd) {
                        throw new ClientStartupException("IWNH1707E",
                                                         new String[] {essName},
                                                         "Storage System not found as a candidate to be added.");
                    }
                }
                else {
                    // This overload creates the element only when no box element with this name is
                    // found, so if one already exists its manufacturer and nickname stay as they
                    // were.
                    createDummyBoxElement(boxName, configToAdd.getManufacturer(), configToAdd.getMachineWWNN());
                    manufacturePlant = configToAdd.getManufacturePlant();
                    manufacturer = configToAdd.getManufacturer();
                    // Layout passed to addESSSystemToDB: model, code level (fixed as "UNKNOWN"
                    // here), device id, sequence number, and WWNN as a decimal string.
                    essInformation = new String[5];
                    essInformation[0] = configToAdd.getMachineModel();
                    essInformation[1] = "UNKNOWN";
                    essInformation[2] = deviceId;
                    essInformation[3] = configToAdd.getSequenceNumber();
                    essInformation[4] = Long.toString(configToAdd.getMachineWWNN());
                }
            }
            // Start clients for the other essnames found in the DB for this z/OS connection
            boolean wasInDb = false;
            // Fetched on both initial and non-initial starts, so every stored system under "ZOS:"
            // plus the id's representation gets a client.
            List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(location);
            int dbEssLen = essMappings.size();
            for (int essDbIdx = 0; essDbIdx < dbEssLen; essDbIdx++) {
                ESSServerMapping ess = essMappings.get(essDbIdx);

                // Null entries are logged with their index and skipped.
                if (ess == null) {
                    HWLog.log.error(this, METHOD_NAME, new StringBuffer("(").
                            append(location).
                            append(") There was a null value in the ESSServerMapping list at index ").
                            append(essDbIdx).toString());
                }
                else {
                    // Same form as the primary device id, e.g. "ZOS:R:F" for stored system F.
                    String devId = location + ":" + ess.getEssName();

                    // The primary system was handled above; matching ignores case, and a match
                    // only records that its row exists.
                    if (isInitialAdd && ess.getEssName().equalsIgnoreCase(essName)) {
                        wasInDb = true;
                        continue;
                    }

                    HWLog.log.info(this, METHOD_NAME, "Other in DB: location = " + location + ", devId = " + devId);

                    // Systems that already have a registered client are skipped; the site id falls
                    // back to 0 when the box has no site location.
                    if (getHardwareClient(devId) == null) {
                        String essBoxName = ESSElementCreator.getEssElementID(ess.getEssName());
                        SiteLocation siteLoc = HardwareManager.findSiteLocationByBoxId(essBoxName);
                        int essSiteLocationId = 0;
    
                        if (siteLoc != null) {
                            essSiteLocationId = siteLoc.getSiteLocationID();
                        }
    
                        // hwClient is reused, so after the loop it refers to the last client built
                        // here, or to the primary client if none was built.
                        hwClient = new ZOSHardwareClient(hwLayer,
                                                         this,
                                                         ess.getEssName(), // The essname could be moved
                                                         devId,
                                                         essSiteLocationId, // The site location
                                                         essBoxName, // The boxname
                                                         zosid);

                        // Unlike the primary client, these are added to the result
                        // unconditionally, because the registration check above already passed.
                        hwClientsList.add(hwClient);
                        if (!boxManagers.containsKey(hwClient.getBoxName())) {
                            createDummyBoxElement(hwClient.getBoxName());
                            createBoxManager(hwClient);                    
                        }
                        // As with the primary client, memory-map registration depends on the
                        // connection state.
                        if (hwClient.isConnected()) {
                            hwClient.getMemoryMap().addDevice(ess.getEssName());
                        }
                    }
                }
            }

            // A row is added only for a successful initial add whose system had no row at this
            // location; the row is removed again just below if it was stored under "ZOS:" plus the
            // bare name.
            if (isInitialAdd) {
                if (essInformation != null && !wasInDb) {
                    ((ESSHardwareLayer)getHardwareLayer()).addESSSystemToDB(deviceId,
                                                                            essName,
                                                                            essInformation,
                                                                            manufacturePlant, manufacturer);
                }
            }

            ((ESSHardwareLayer)getHardwareLayer()).removeESSSystemFromDB("ZOS:" + essName, essName);

            // The path pinger is started on just one client, the last one assigned to hwClient;
            // nothing starts when no client was built, as in a non-initial start where every
            // stored system already had a client.
            if (hwClient != null) {
                ((ZOSHardwareClient)hwClient).startupPathPinger();
            }

            // The array of hardware clients is returned.
            return hwClientsList.toArray(new HardwareClient[hwClientsList.size()]);
        }
        /*************************************************************************************/
        /* The other cases supported currently are API and ESSNI                             */
        /*************************************************************************************/
        else if ("API".equals(devPamObj.getDeviceParm(1))) {
            // Element 16 supplies the storage system name converted to a box name. The constructor
            // then takes elements 6 to 13 for the two cluster connections, with elements 7 and 11
            // parsed as integers, plus element 4, the site from element 14, and element 15. A
            // non-numeric element 7 or 11 throws NumberFormatException, not
            // ClientStartupException.
            String boxName = HWLayerUtils.essNameToBoxName(devPamObj.getDeviceParm(16));

            /**********************************************************************************/
            /* Build the new ESSHardwareClient.                                               */
            /**********************************************************************************/
            ESSHardwareClient hwClient = new ESSHardwareClient(hwLayer,
                                                               this,
                                                               devPamObj.getDeviceParm(6),
                                                               Integer.parseInt(devPamObj.getDeviceParm(7)),
                                                               devPamObj.getDeviceParm(8),
                                                               devPamObj.getDeviceParm(9),
                                                               devPamObj.getDeviceParm(10),
                                                               Integer.parseInt(devPamObj.getDeviceParm(11)),
                                                               devPamObj.getDeviceParm(12),
                                                               devPamObj.getDeviceParm(13),
                                                               devPamObj.getDeviceParm(4),
                                                               parseSiteLocationID(devPamObj.getDeviceParm(14)),
                                                               devPamObj.getDeviceParm(15), boxName);

            // With an active HA manager, element 15 of deviceParms, the same slot passed to the
            // constructor, is overwritten with the new client's heartbeat GUID.
            HaManager ha = CSM.getHaManager();

            if (ha != null && ha.isActive()) {
                deviceParms[15] = hwClient.getClientHeartbeatGUID();
            }

            // The API path requires the parameter object to be an ESSDeviceParameters, or the cast
            // throws; a null config skips the database update entirely.
            ESSConfig essConfig = ((ESSDeviceParameters) devPamObj).getEssConfig();

            if (null != essConfig) {
                String[] essInformation = new String[5];
                essInformation[0] = essConfig.getMachineModel();
                // Here the code level comes from the client and the config, unlike the other
                // paths, which store "UNKNOWN".
                essInformation[1] = hwClient.getEssCodeLevel(essConfig);
                essInformation[2] = hwClient.getHardwareLocation();
                essInformation[3] = essConfig.getSequenceNumber();
                essInformation[4] = Long.toString(essConfig.getMachineWWNN());
                // The rows are looked up by the client's hardware location; updateDB adds a row
                // only when none of them already names this system.
                List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(hwClient.getHardwareLocation());
                updateDB(essInformation, hwClient, essConfig.getEssName(), essMappings, null, null);
            }

            // The API path always yields exactly one client.
            return new HardwareClient[] {hwClient};
        }
        else if ("ESSNI".equals(devPamObj.getDeviceParm(1))) {
            // The key is built from the two host elements 6 and 9; an existing connection under
            // that key is removed so it is rebuilt from these parameters.
            String connectionLocation = ESSNIClient.buildConnectionLocation(devPamObj.getDeviceParm(6),
                    devPamObj.getDeviceParm(9));

            if (ESSNIClient.isEssniConnected(connectionLocation)) {
                    HWLog.log.warning(this, METHOD_NAME,
                                      "Attempting to establish a connection to an already " + "connected device, will remove existing connection for: " +
                                       connectionLocation);
                ESSNIClient.removeEssniConfig(connectionLocation);
            }

            String hmcConnectionLocation;

            // With a second host in element 9 a dual configuration is added, otherwise a single
            // one; elements 7 and 8 and the value 2 are passed to both.
            if (devPamObj.getDeviceParm(9) != null) {
                try {
                    hmcConnectionLocation = ESSNIClient.addEssniDualConfig(devPamObj.getDeviceParm(6),
                                                                                  devPamObj.getDeviceParm(9),
                                                                                  devPamObj.getDeviceParm(7),
                                                                                  devPamObj.getDeviceParm(8), 2);
                }
                catch(IllegalArgumentException ex) {
                    // A bad argument becomes IWNH1210E carrying the exception message; an
                    // unresolvable host becomes IWNH1650E with the host string and "4".
                    throw new ClientStartupException("IWNH1210E", new String[] {ex.getMessage()},
                                                     ex.getMessage());
                }
                catch(UnknownHostException ex) {
                    String hosts = ESSNIClient.buildConnectionLocation(devPamObj.getDeviceParm(6),
                            devPamObj.getDeviceParm(9));

                    throw new ClientStartupException("IWNH1650E",
                                                     new String[] {hosts, "4"},
                                                     ex.getMessage()); // Unknown host exception
                }
            }
            else {
                try {
                    hmcConnectionLocation = ESSNIClient.addEssniSingleConfig(devPamObj.getDeviceParm(6),
                                                                                devPamObj.getDeviceParm(7),
                                                                                devPamObj.getDeviceParm(8), 2);
                }
                catch(IllegalArgumentException ex) {
                    throw new ClientStartupException("IWNH1210E", new String[] {ex.getMessage()},
                                                     ex.getMessage());
                }
                catch(UnknownHostException ex) {
                    // With no second host, only element 6 is named in the error.
                    String hosts = ESSNIClient.buildConnectionLocation(devPamObj.getDeviceParm(6),
                            null);

                    throw new ClientStartupException("IWNH1650E",
                                                     new String[] {hosts, "4"},
                                                     ex.getMessage()); // Unknown host exception
                }
            }

            // The location returned by the add call, not the one built earlier, is the key used
            // for every later query, client and log on this path.
            HWLog.log.info(this, "startHardwareClient(String[])", new StringBuffer("(").
                    append(hmcConnectionLocation).
                    append(") ESSNI client has been added to the configuration; isConnected=").
                    append(ESSNIClient.isEssniConnected(hmcConnectionLocation)).toString());

            // Queries the database to see if ESSs had previously been found for the hmc name; this will still attempt to find
            // ESSs to be more "correct" with the available hardware/data
            List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(
                    ESSNIClient.buildServerLocation(hmcConnectionLocation, ""));

            // Stored rows matched against the console's server location are fetched first so they
            // can serve as a fallback and be reconciled below.
            ESSConfig[] essList;

            try {
                // A failed query is fatal unless the layer is in startup and stored rows exist; in
                // that case an empty list sends control to the database-only branch below.
                essList = ESSNIClient.queryEssList(hmcConnectionLocation);
            }
            catch (ConfigBuildException e) {
                // Expect to have used the database information to get the list of ESS names to construct clients for
                if (!getHardwareLayer().isInStartup() || essMappings.isEmpty()) {
                    throw new ClientStartupException("IWNH1650E", new String[]
                                                                                    {hmcConnectionLocation,
                                                      e.getMessage()}, "Connection problem with HMC via ESSNI.");
                }
                // When in startup, and the database is not empty; accept an unworking HMC connection
                essList = new ESSConfig[0];
            }
            // One client slot for each system the console reported.
            int hmcEssLen = essList.length;
            ESSHardwareClient[] hwClients = new ESSHardwareClient[hmcEssLen];

            HWLog.log.debug(this, "startHardwareClient(String[])", new StringBuffer("(").
                    append(hmcConnectionLocation).
                    append(") ESSNI client is configured with ").
                    append(hmcEssLen).
                    append(" ESS machines").toString());

            for (int i = 0; i < hmcEssLen; i++) {
                HWLog.log.info(this, "startHardwareClient(String[])", new StringBuffer("(").
                        append(hmcConnectionLocation).
                        append(") ESSHardwareClient is starting for ").
                        append(essList[i]).toString());

                // The site id comes from the box's site location, falling back to 0 when none is
                // found.
                String essName = essList[i].getEssName();
                String boxName = ESSElementCreator.getEssElementID(essName);
                SiteLocation siteLoc = HardwareManager.findSiteLocationByBoxId(boxName);
                int essSiteLocationId = 0;

                if (siteLoc != null) {
                    essSiteLocationId = siteLoc.getSiteLocationID();
                }

                /*******************************************************************************/
                /* Build the new ESSHardwareClient                                             */
                /*******************************************************************************/
                hwClients[i] = new ESSHardwareClient(hwLayer,
                                                     this,
                                                     hmcConnectionLocation, // Cluster 0 IP
                                                     -559038737, // Default port
                                                     essName,
                                                     ESSNIClient.CLUSTER_0_STRING,
                                                     hmcConnectionLocation, // Cluster 1
                                                     -559038737, // port for cluster 1
                                                     essName,
                                                     ESSNIClient.CLUSTER_1_STRING,
                                                     devPamObj.getDeviceParm(4),
                                                     essSiteLocationId, devPamObj.getDeviceParm(15),
                                                     boxName);

                // Both clusters are addressed through the console location with the same system
                // name, told apart by the cluster strings. Element 15 is overwritten on each pass
                // while HA is active, so it ends up holding the last client's GUID.
                HaManager ha = CSM.getHaManager();

                if (ha != null && ha.isActive()) {
                    deviceParms[15] = hwClients[i].getClientHeartbeatGUID();
                }

                // The code level is stored as "UNKNOWN"; the hardware location comes from the
                // client just built.
                String[] essInformation = new String[5];
                essInformation[0] = essList[i].getMachineModel();
                essInformation[1] = "UNKNOWN";
                essInformation[2] = hwClients[i].getHardwareLocation();
                essInformation[3] = essList[i].getSequenceNumber();
                essInformation[4] = Long.toString(essList[i].getMachineWWNN());
                // updateDB also removes this system's entry from essMappings, so after the loop
                // the list holds only stored systems the console did not report.
                updateDB(essInformation, hwClients[i], essList[i].getEssName(), essMappings, essList[i].getManufacturePlant(), essList[i].getManufacturer());

                // As on the other paths, only connected clients are put in the memory map.
                if(hwClients[i].isConnected()) {
                    HWLog.log.debug(this, METHOD_NAME, "About to add essname: " + 
                            essList[i].getEssName() + " hwClient to the memory map: " + hwClients[i].getBoxName());
                    
                    hwClients[i].getMemoryMap().addDevice(essList[i].getEssName());
                }
                else {
                    HWLog.log.debug(this, METHOD_NAME, "Essname: " + essList[i].getEssName() + " was disconnected, not going to add to memory map.");
                }
            }

            // Cleanup runs only when the console reported something. For example, with stored rows
            // A, B and C and reported systems A and C, the loop above leaves only B, whose row is
            // removed here.
            if (hmcEssLen > 0) {
                // There were ESSs found for the HMC; Any that were in the database but not found on the HMC will be destroyed;
                // the device command is assumed to reflect the desired configuration
                int dbEssLen = essMappings.size();
                for (int i = 0; i < dbEssLen; i++) {
                    ESSServerMapping ess = essMappings.get(i);

                    if (ess == null) {
                        HWLog.log.error(this, "startHardwareClient(String[]).2", new StringBuffer("(").
                                append(hmcConnectionLocation).
                                append(") There was a null value in the ESSServerMapping list at index ").
                                append(i).toString());
                    }
                    else {
                        HWLog.log.info(this, "startHardwareClient(String[])", new StringBuffer("(").
                                append(hmcConnectionLocation).
                                append(") ESS was no longer found on the HMC; will destroy: ess=").
                                append(ess.getEssName()).
                                append(", serverLocation=").
                                append(ess.getServerLocation()).toString());

                        // A failed row removal is logged, and the element cleanup still goes
                        // ahead.
                        if (!ServerMappingHelper.removeESSFromLocation(ess.getEssName(), ess.getServerLocation())) {
                            HWLog.log.error(this, "startHardwareClient(String[])", new StringBuffer("(").
                                    append(hmcConnectionLocation).
                                    append(") Unable to remove the ESS from the mapping database; ess=").
                                    append(ess.getEssName()).
                                    append(", serverLocation=").
                                    append(ess.getServerLocation()).toString());
                        }

                        // The box's element tree is destroyed only when isSoleBoxOwner is true for
                        // this location and name; otherwise the elements are left in place.
                        if (getHardwareLayer().isSoleBoxOwner(ess.getServerLocation(), ess.getEssName())) {
                            ElementCatalogResult result = CSM.
                                    getECMgr().
                                    destroySuperParentAndChildren(ESSElementCreator.getEssElementID(ess.getEssName()));

                            // Errors from the catalog are logged and do not stop the loop or the
                            // return.
                            if (result.anyErrorMsgs()) {
                                HWLog.log.error(this, "startHardwareClient(String[])", new StringBuffer("(").
                                        append(hmcConnectionLocation).
                                        append(") Failed destroying elements for the ESS ").
                                        append(ess.getEssName()).
                                        append(": ").
                                        append(result.toString()).toString());
                            }
                        }
                    }
                }
            }
            else {
                // HMC did not return any ESS machines; as a result, let the constructor use the database information as the
                // device parameters to attempt to communicate to the ESSs
                int dbEssLen = essMappings.size();
                // The reported-systems array is replaced by one sized to the stored rows; null
                // entries leave null slots in the returned array.
                hwClients = new ESSHardwareClient[dbEssLen];

                HWLog.log.info(this, "startHardwareClient(String[])", new StringBuffer("(").
                        append(hmcConnectionLocation).
                        append(") HMC did not return any ESSs; the database was configured ").
                        append("with ").
                        append(dbEssLen).
                        append(" ESSs from a previous HMC communication").toString());

                /***********************************************************************************/
                /* Build the ESSHardwareClient objects based on the information from the database  */
                /***********************************************************************************/
                for (int i = 0; i < dbEssLen; i++) {
                    // Each stored row becomes a client addressed through the console, as in the
                    // reported-systems loop.
                    ESSServerMapping ess = essMappings.get(i);

                    if (ess == null) {
                        HWLog.log.error(this, "startHardwareClient(String[]).3", new StringBuffer("(").
                                append(hmcConnectionLocation).
                                append(") There was a null value in the ESSServerMapping list at index ").
                                append(i).toString());
                    }
                    else {
                        String essName = ess.getEssName();
                        String boxName = ESSElementCreator.getEssElementID(essName);

                        HWLog.log.info(this, "startHardwareClient(String[]).2", new StringBuffer("(").
                                append(hmcConnectionLocation).
                                append(") ESSHardwareClient is starting for ESS from configuration as ").
                                append(essName).
                                append(" for server location ").
                                append(ess.getServerLocation()).toString());

                        /*******************************************************************************/
                        /* Build the new ESSHardwareClient                                             */
                        /*******************************************************************************/
                        hwClients[i] = new ESSHardwareClient(hwLayer,
                                                             this,
                                                             hmcConnectionLocation, // Cluster 0 IP
                                                             -559038737, // Default port
                                                             essName,
                                                             ESSNIClient.CLUSTER_0_STRING,
                                                             hmcConnectionLocation, // Cluster 1
                                                             -559038737, // port for cluster 1
                                                             essName,
                                                             ESSNIClient.CLUSTER_1_STRING,
                                                             devPamObj.getDeviceParm(4), // Timeout value
                                                             parseSiteLocationID(devPamObj.getDeviceParm(14)),
                                                             devPamObj.getDeviceParm(15), // Startup site heartbeat
                                                             boxName);

                        // This branch takes the site id from element 14 for every client rather
                        // than looking it up from the box; element 15 is overwritten with each
                        // GUID as above.
                        HaManager ha = CSM.getHaManager();

                        if (ha != null && ha.isActive()) {
                            deviceParms[15] = hwClients[i].getClientHeartbeatGUID();
                        }
                    }
                }
            }

            // May be empty when both the console and the database had nothing, and may hold nulls
            // from skipped rows in the database branch.
            return hwClients;
        }
        else {
            /*************************************************************************************/
            /* This indicates that we do not recognize the type of hardware layer.               */
            /*************************************************************************************/
            throw new ClientStartupException("IWNH1215E",
                                             new String[] {}, // no substitution is needed
                                             "Invalid hardware layer type");
        }
    }

    /**
     * Scans every header's elements for one whose name equals essName, compared case-sensitively,
     * and returns the config built from the first match, or null when none matches. An encoding
     * failure is logged and the scan continues; a WWNN failure or a config build failure ends the
     * scan with a ClientStartupException.
     */
    private static ESSConfig getZOSEssConfig(String essName, String location, ZOSDiscoveryResult discoveryResult)
                                                                                                                 throws ClientStartupException
    {
        String METHOD_NAME = "getZOSEssConfig";

        ESSConfig configToAdd = null;
        ZOSFDSDHeader headers[] = discoveryResult.getHeaders();
        for (ZOSFDSDHeader header : headers) {
            ZOSStorageSystemElement[] elements = header.getStorageSystemElements();
            for (ZOSStorageSystemElement element : elements) {
                try {
                    // Elements for other systems are skipped; the try covers getESSName as well as
                    // the config build.
                    if (!essName.equals(element.getESSName())) {
                        continue;
                    }
                    // The first matching element wins, even if later headers list the same name.
                    configToAdd = header.getESSConfig(element);
                    return configToAdd;
                }
                catch (UnsupportedEncodingException e) {
                    // Only this failure lets the scan go on to the next element.
                    HWLog.log.exception(CLASS_NAME, METHOD_NAME, e);
                }
                catch (WWNNNNotFoundException e) {
                    HWLog.log.exception(CLASS_NAME, METHOD_NAME, e);
                    String returnCode;
                    // Sense bytes, when present, supply the reason code; otherwise the numeric
                    // return code is shown in hex, e.g. 20 becomes "14".
                    if (e.getResponseData() != null) {
                        returnCode = ESSHardwareClient.getReasonCodeFromSenseBytes(e.getResponseData());
                    }
                    else {
                        returnCode = Integer.toHexString(e.getReturnCode());
                    }
                    throw new ClientStartupException("IWNH1578E",
                                                     new String[]
                                                     {essName, location, returnCode},
                                                     "World Wide Node Name Query Failed");
                }
                catch (ConfigBuildException e) {
                    HWLog.log.exception(CLASS_NAME, METHOD_NAME, e);
                    // A config that cannot be built is reported as the system not being an add
                    // candidate at this location.
                    throw new ClientStartupException("IWNH1561E", new String[]
                                                                               {essName,
                                                 location},
                                                                                "Storage System not found as a candidate to be added.");
                }
            }
        }
        return null;
    }
    
    /**
     * Searches the caller's mapping list for a case-insensitive name match. On a match it removes
     * that entry from the list and adds nothing; with no match it adds a database row from
     * essInformation under the client's hardware location. Callers rely on the removal to find
     * stored systems that were not seen.
     */
    private void updateDB(String[] essInformation, HardwareClient hwClient, String essName, 
            List<ESSServerMapping> essMappings, String manufacturePlant, String manufacturer) {
        boolean wasInDb = false;
        
        int dbEssLen = essMappings.size();
        for (int essDbIdx = 0; essDbIdx < dbEssLen; essDbIdx++) {
            ESSServerMapping ess = essMappings.get(essDbIdx);

            // Null entries are logged under the calling method's name and skipped.
            if (ess == null) {
                HWLog.log.error(this, "startHardwareClient(String[]).1", new StringBuffer("(").
                        append(hwClient.getHardwareLocation()).
                        append(") There was a null value in the ESSServerMapping list at index ").
                        append(essDbIdx).toString());
            }
            else {
                // Remove any ESSs that are still in the server mapping for the HMC after removing found ESSs;
                // so when finished with adding found ESSs, we can tell which ones were not found
                // and should be removed from the database (and potentially other cleanup for that ESS)
                if (ess.getEssName().equalsIgnoreCase(essName)) {
                    // The loop stops right after the removal; continuing would index past the
                    // shortened list, because dbEssLen was read before it shrank.
                    essMappings.remove(ess);
                    wasInDb = true;
                    break;
                }
            }
        }

        // Only unmatched systems get a new row, so repeated starts do not store duplicates for the
        // same name.
        if (!wasInDb) {
            ((ESSHardwareLayer)getHardwareLayer()).addESSSystemToDB(hwClient.getHardwareLocation(),
                    essName, essInformation, manufacturePlant, manufacturer);
        }
    }
    
    /**
     * Creates a dummy storage element as the parent of controller elements for
     * an ESS
     * 
     * @param boxName
     *            the name of the box element
     */
    protected boolean createDummyBoxElement(String boxName, String manufacturer, long wwnn) {
        // Looks up the box element by name and creates it only when none exists, setting type BOX,
        // the manufacturer, and the WWNN in decimal as the nickname. Returns true whenever
        // creation was attempted; the catalog result is only logged. Returns false when an element
        // was already present, which is left unchanged.
        String METHOD_NAME = "createDummyBoxElement(boxName, manufacturer)";

        /*******************************************************************************/
        /* Build and store an Element object for the ESS                               */
        /*                                                                             */
        /* IF NOT ALREADY FOUND                                                        */
        /*******************************************************************************/
        Element boxElement = HardwareManager.findBoxElementByBoxId(boxName);

        HWLog.log.info(this, METHOD_NAME, "Box: " + boxName + "  element: " + boxElement +" manufacturer: " +manufacturer);
        if (null == boxElement) {
            // Create the box element and persist it to the database with elementCatalog
            boxElement = new Element(boxName);
            boxElement.setBaseType("BOX");
            boxElement.setManufacturer(manufacturer);
            // The WWNN is stored as its decimal string, so 255 becomes "255".
            boxElement.setNickname(Long.toString(wwnn));

            ElementCatalogResult ecResult = CSM.getECMgr().createElement(boxElement);

            HWLog.log.info(this, METHOD_NAME, "Box: " + boxName + "  ecResult: " +ecResult);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds clients for every stored mapping under a location prefix, with null timeout and
     * heartbeat. Returns null when no rows match, when the hardware layer is null, or when any
     * client fails to build.
     */
    @Override
    public HardwareClient[] buildHardwareClientFromDBHelper(String server_location) {
        String METHOD = "buildHardwareClientFromDB";
        HWLog.log.debug(this, METHOD, "Checking to see if ESS HW Client exist in database.");
        String locationClause = server_location;
        // The text after the last colon is dropped to form the lookup prefix, e.g. "a:b:c" becomes
        // "a:b"; a location without a colon is used whole.
        if (locationClause.indexOf(':') >= 0) {
            locationClause = server_location.substring(0, server_location.lastIndexOf(':'));
        }
        List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(locationClause);
        // No rows gives null, not an empty array.
        if (essMappings.isEmpty()) {
            return null;
        }

        ESSHardwareLayer hwLayer = (ESSHardwareLayer)getHardwareLayer();
        if(hwLayer == null) {
            return null;
        }
        int dbEssLen = essMappings.size();
        // Slots for null mapping entries are left null in the returned array.
        HardwareClient[] hwClients = new HardwareClient[dbEssLen];
        
        for (int i = 0; i < dbEssLen; i++) {
            ESSServerMapping ess = essMappings.get(i);
            if (ess == null) {
                HWLog.log.error(this, METHOD, new StringBuffer("(").
                        append(server_location).
                        append(") There was a null value in the ESSServerMapping list at index ").
                        append(i).toString());
            }
            else {
                String essName = ess.getEssName();
                String boxName = ESSElementCreator.getEssElementID(essName);
                // Falls back to site id 0 when the box has no site location.
                SiteLocation siteLoc = HardwareManager.findSiteLocationByBoxId(boxName);
                int essSiteLocationId = 0;
                if (siteLoc != null) {
                    essSiteLocationId = siteLoc.getSiteLocationID();
                }

                HWLog.log.info(this, METHOD, new StringBuffer("(").
                        append(server_location).
                        append(") ESSHardwareClient is starting for ESS from configuration as ").
                        append(essName).
                        append(" for server location ").
                        append(ess.getServerLocation()).toString());

                try {
                    String hwClientServerLoc = server_location;
                    // The prefix "essni:" is matched in any case and its six characters removed.
                    if (hwClientServerLoc.toLowerCase().startsWith("essni:")) {
                        hwClientServerLoc = hwClientServerLoc.substring(6);
                    }
                    // With more than two colon-separated parts left, the last part is dropped:
                    // "essni:h1:h2:x" becomes "h1:h2:x" and then "h1:h2", while "h1:h2" is kept as
                    // is. Cluster 0 gets this stripped value and cluster 1 the unmodified
                    // server_location.
                    if (hwClientServerLoc.split(":").length > 2) {
                        // Strip off the cluster information
                        hwClientServerLoc = hwClientServerLoc.substring(0, hwClientServerLoc.lastIndexOf(':'));
                    }
                    
                    
                    /*******************************************************************************/
                    /* Build the new ESSHardwareClient                                             */
                    /*******************************************************************************/
                    hwClients[i] = new ESSHardwareClient(hwLayer,
                                                         this,
                                                         hwClientServerLoc, // Cluster 0 IP
                                                         -559038737, // Default port
                                                         essName,
                                                         ESSNIClient.CLUSTER_0_STRING,
                                                         server_location, // Cluster 1
                                                         -559038737, // port for cluster 1
                                                         essName,
                                                         ESSNIClient.CLUSTER_1_STRING,
                                                         null, // Timeout
                                                         essSiteLocationId, // Site's id
                                                         null, // Startup site heartbeat
                                                         boxName);
                } catch (ClientStartupException e) {
                    // One failed client abandons the whole rebuild; clients already built in
                    // earlier passes are not returned.
                    HWLog.log.error(this, METHOD, "Unable to create HW Client from database");
                    return null;
                }
                
            }
        }
        // Every row got a client, so only the slots for null mapping entries are null.
        return hwClients;
        
    }

}
