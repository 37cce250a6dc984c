package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.db.ESSPathManagement;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.ZOSEventHelper;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC,
        IFlashCopy, IPPRC {

    public static final String ICS_FILE_EXTENSION = ".ics";
    public static final String TIMESTAMP_FILE_EXTENSION = ".timestamp";

    public static final String POKEABLE_FILE_EXTENSION = ".pokeable";

    private final static String EXPORT_CONFIGURATION_SUBDIR = "ds8000";
    
    private final static String DEFAULT_EXPORT_PATH = "exportdir";

    /**
     * A relative path, exportdir/ds8000, resolved against the working directory.
     */
    public final static File EXPORT_DIR = new File(DEFAULT_EXPORT_PATH, EXPORT_CONFIGURATION_SUBDIR);

    private final static String CLASS_NAME = "ESSHardwareClient";

    /**
     * Read once at class load from the configuration, 10 when not set; not final, so it can be
     * changed at run time.
     */
    public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10);


    public static final long LONG_BUSY_RETRY_SLEEP_MS = 2000; // 2 seconds

    private final Object LOCK_CLIENT_RUNNING_BOOLEAN = new Object();

    private ESSAPIClient apiClient;

    private final Object stateMonitorGetterLock = new Object();
    
    private ESSPathMatchingProcessor pathMatchingProcessor;

    private ESSPathStateProcessor pathStateProcessor;

    private ESSPairStateProcessor pairStateProcessor;
    
    /**
     * getSortOrder in this class returns ESS_TCP_IP_PRIORITY for every connection type.
     */
    public final static int ESS_TCP_IP_PRIORITY = -10;
    public final static int ESS_ZOS_PRIORITY = 10;

    private boolean isClientRunning = true;
    
    private final int connectionType;

    private String hmcLocationName; 

    private final ReentrantReadWriteLock pathLock = new ReentrantReadWriteLock();

    private static final int magic8PortConversion = 2044;
    
    /**
     * The number of client threads to be notified on shutdown
     */
    private static final int THREAD_COUNT = 3;

    private boolean haveFeaturesBeenQueried = false;

    private int microcodeVersionNumber = -1;

    private int microcodeReleaseNumber = -1;

    private int microcodeMaintenanceReleaseNumber = -1;

    private int microcodeFixNumber = -1;

    private boolean isMultipleGMPhaseOneSupportedCKD = false;

    private boolean isMultipleGMPhaseOneSupportedFC = false;

    private boolean isGMPauseWithConsistencySupported = false;

    private boolean isMultiTargetSupported = false;

    int sourceLSS;
    
    
    private static final int NUM_CYLINDERS_PER_GROUP = 32747;

    /**
     * In CKD, there are 15 tracks per cylinder.
     */
    private static final int NUM_TRACKS_PER_CYL = 15;
    
    
    /////////////////////////////////////
    // End Private and Protected variables
    /////////////////////////////////////
    
    /**
     * Constructor for the ESS Hardware client.
     * 
     * @param hardwareLayer
     * @param hwClientManager
     * @param cluster0
     * @param serverPort0
     * @param essUsername0
     * @param essPassword0
     * @param cluster1
     * @param serverPort1
     * @param essUsername1
     * @param essPassword1
     * @param uniqueName
     * @param siteLocationID
     * @param heartbeatGUID
     * @param boxName
     * @param zosid only needed for z/OS CCW
     * @throws ClientStartupException
     */
    public ESSHardwareClient(ESSHardwareLayer hardwareLayer,
            HardwareClientManager hwClientManager, String cluster0,
            int serverPort0, String essUsername0, String essPassword0,
            String cluster1, int serverPort1, String essUsername1,
            String essPassword1, String uniqueName, int siteLocationID,
            String heartbeatGUID, String boxName, ZOSID zosid)
            throws ClientStartupException {

        // createLocationName is static because it runs inside the super() arguments, before any
        // field of this object is set.
        super(hardwareLayer, hwClientManager, ESSHardwareClient.createLocationName(cluster0,
                serverPort0, essUsername0, cluster1, uniqueName), uniqueName, siteLocationID, boxName);

        this.connectionType = setConnectionType(serverPort0);
        
        this.hmcLocationName = cluster0;
        
        this.isClientRunning = true;

        final HaManager ha = CSM.getHaManager();
        boolean updateHeartbeatGuid = true;
        
        // With no HaManager, or on the active server, any passed heartbeat GUID is dropped, so the
        // local server GUID is used and later written back to the location.
        if (ha == null || ha.isActive()) {
            
            if (ha == null ) {
                
                HWLog.log.fatal(this, "ESSHardwareClient()", new StringBuffer(
                        "(").append(getHardwareLocation()).append(
                        ") The HaManager reference was NULL; heartbeatGUID=")
                        .append(heartbeatGUID).toString());
                
            }
            
            heartbeatGUID = null;
            
        } else {
            
            // On a standby server, a passed GUID is used as given; a null one is looked up in the
            // server location mapping and is never written back.
            if (heartbeatGUID == null) {

                final ServerLocationMapping serverLocationRef = 
                    ServerMappingHelper.getServerLocation(getHardwareLocation());

                if (serverLocationRef == null) {

                    HWLog.log.error(this, "ESSHardwareClient()", new StringBuffer(
                            "(").append(getHardwareLocation()).append(
                    ") Error looking up ESS server location: ").append(
                            "Will not be able get the ESS heartbeat GUID") .toString());

                } else {

                    // Here the password field of the server location mapping holds the heartbeat
                    // GUID.
                    heartbeatGUID = serverLocationRef.getPassword();

                    // The text "null", in any case and with surrounding blanks, counts as no GUID,
                    // so the local GUID is used and the location is updated afterwards.
                    if (heartbeatGUID != null && heartbeatGUID.trim().equalsIgnoreCase("null")) {

                        // use default (this client)
                        heartbeatGUID = null;

                        HWLog.log.warning(this, "ESSHardwareClient()", new StringBuffer("(").append(getHardwareLocation()).append(") ESS server heartbeat GUID was null in the database; will use default").toString());

                    } else {

                        // a GUID is registered in the database, so connect
                        // with that one and don't update it
                        updateHeartbeatGuid = false;

                        HWLog.log.info(this, "ESSHardwareClient()", new StringBuffer("(").append(getHardwareLocation()).append(") ESS server will use the ESS heartbeat GUID ").append(heartbeatGUID).toString());
                    }
                }

            } else {

                HWLog.log.info(this, "ESSHardwareClient()", new StringBuffer("(").append(getHardwareLocation()).append(") ESS server will use the parameter ESS heartbeat GUID ").append(heartbeatGUID).toString());
            }
            
        } // if we manage the heartbeats
        
        // Guarantees createAPIClient always gets a non-null GUID unless the local server GUID is
        // itself null.
        if ( null == heartbeatGUID ) {
            
            // fall back to the local server GUID
            heartbeatGUID = getHeartbeatGUID();
            
        }

        try {
            
            this.apiClient = this.createAPIClient(cluster0,
                    serverPort0, essUsername0, essPassword0, cluster1,
                    serverPort1, essUsername1, essPassword1, 
                    heartbeatGUID, uniqueName, zosid);
            
        } catch (ClientCreationException ex) {

            HWLog.log.trace(this, "ESSHardwareClient()", "(" + 
                    getHardwareLocation()
                    + ") Error occured starting up the ESS API client connection: " + ex.getMessage());
            
            HWLog.log.exception(this, "ESSHardwareClient()", ex);

            // Only this exact message maps to IWNH1221E; any other creation failure, including a
            // reworded one, becomes IWNH1202E.
            if ("ZOS CCW Pipe is disabled due to an unsatisfied link error.  The path to libANTKCCWP.so is incorrect."
                    .equals(ex.getMessage())) {
                throw new ClientStartupException("IWNH1221E", new String[]{cluster0 + ":" + cluster1}, "Unable to create ESS API client: " + ex.getMessage());
            }

            throw new ClientStartupException("IWNH1202E", new String[]{cluster0 + ":" + cluster1}, "Unable to create ESS API client: " + ex.getMessage());
        }

        // Stores the GUID the API client reports, which need not be the one passed in; skipped
        // when a GUID came from the database.
        if ( updateHeartbeatGuid ) {
        
           setLocationHeartbeatGUID(apiClient.getClientGUID());
        }
        
        // These processors are created only after apiClient is set, because two of them take
        // this.apiClient when built; moving this earlier would hand them null.
        this.pathStateProcessor = createPathStateProcessor();
        
        this.pairStateProcessor = createPairStateProcessor();
        
        this.pathMatchingProcessor = this.createPathMatchingProcessor();
        
        // Announces the box at this location with event state 15, using the hardware location as
        // both name and key.
        EventService.postEvent(
                new DeviceBoxBulkEvent(new DeviceBoxEvent[] { 
                       new DeviceBoxEvent(
                        15,
                        ESSECConstants.deviceTypeConstant(),
                        getBoxName(),
                        getHardwareLocation(),
                        getHardwareLocation()) }));

    }
    
    public ESSHardwareClient(ESSHardwareLayer hardwareLayer,
            HardwareClientManager hwClientManager, String cluster0,
            int serverPort0, String essUsername0, String essPassword0,
            String cluster1, int serverPort1, String essUsername1,
            String essPassword1, String uniqueName, int siteLocationID,
            String heartbeatGUID, String boxName)
            throws ClientStartupException {
        
        // The z/OS ID is only used by ZOSAPIClient, so this overload passes null.
        this(hardwareLayer, hwClientManager, cluster0, serverPort0, essUsername0, essPassword0, cluster1, serverPort1, essUsername1, essPassword1, uniqueName, siteLocationID, heartbeatGUID, boxName, null);
    }

    /**
     * Maps the marker ports to type codes: 5 for ESSNI, 4 for z/OS, 8 for anything else.
     * isESSNIType tests for 5. The same two marker values are tested in createLocationName,
     * createAPIClient and updateHardwareClientSettings, so they must change together.
     */
    private int setConnectionType(int serverPort0) {

        // ESSNI connection marker port
        if (serverPort0 == -559038737) {

            return 5;

        // z/OS connection marker port
        } else if (serverPort0 == -1058161986) {

            return 4;
        }

        return 8;
    }

    public boolean isESSNIType() {
        return this.connectionType == 5;
    }

    @Override
    public int getSortOrder() {
        
        return ESSHardwareClient.ESS_TCP_IP_PRIORITY;

    }
    
    /**
     * ESSNI locations are built from cluster0 and the user name, z/OS locations use uniqueName,
     * and all others are "cluster0:cluster1", e.g. "hostA" and "hostB" give "hostA:hostB".
     */
    protected static String createLocationName(String cluster0, int serverPort0,
            String essUsername0, String cluster1, String uniqueName) {
        
        if (serverPort0 == -559038737) {

            return ESSNIClient.buildServerLocation(cluster0,
                    essUsername0);

        } else if (serverPort0 == -1058161986) {

            return uniqueName;
        }
        
        return cluster0 + ":" + cluster1;
    }

    protected ESSPathMatchingProcessor createPathMatchingProcessor() {
        
        return new ESSPathMatchingProcessor(this);
    }

    protected ESSPairStateProcessor createPairStateProcessor() {
        
        return new ESSPairStateProcessor(this, this.apiClient);
    }

    protected ESSPathStateProcessor createPathStateProcessor() {
        
        return new ESSPathStateProcessor(this, this.apiClient);
    }

    @Override
    protected ESSStateMonitor createStateMonitor(BoxManager boxManager) {
        
        ESSStateMonitor monitor = 
            new ESSStateMonitor(boxManager);
                
        monitor.registerHardwareClient(this, this.apiClient);
        
        return monitor;
        
    }
    @Override
    protected void registerStateMonitor(StateMonitor stateMonitor) {
        
        // The cast assumes an ESSStateMonitor; the monitor is tied to this client's current API
        // client.
        ESSStateMonitor essStateMonitor = 
            (ESSStateMonitor)stateMonitor;
        
        essStateMonitor.registerHardwareClient(this, this.apiClient);
    }

    protected ESSAPIClient createAPIClient(String cluster0,
            int serverPort0, String essUsername0, String essPassword0,
            String cluster1, int serverPort1, String essUsername1,
            String essPassword1, String heartbeatGUID, String uniqueName, ZOSID zosid)
            throws ClientCreationException {

        // Only the z/OS marker selects ZOSAPIClient; the ESSNI marker reaches ESSAPIClient with
        // the marker value passed on as the port.
        if (serverPort0 == -1058161986) {

            return new ZOSAPIClient(cluster0, uniqueName,
                    new ZOSEventHelper(), zosid);

        } else {
            
            return new ESSAPIClient(cluster0, serverPort0, essUsername0,
                    essPassword0, cluster1, serverPort1, essUsername1,
                    essPassword1, heartbeatGUID, uniqueName);
        }
        
    }

    
    protected String getHeartbeatGUID() {
                
        return CSM.getLocalServerGUID();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {

        // A client whose API client was never set reports not running, whatever the flag says.
        if (this.apiClient == null) {

            return false;
        }

        final boolean isClientRunning;

        // Read under the same lock specificStopClient uses to clear the flag.
        synchronized (LOCK_CLIENT_RUNNING_BOOLEAN) {

            isClientRunning = this.isClientRunning;
        }

        return isClientRunning;
    }

    public final boolean isDeviceLssConnected(int lssNumber) {
    
        return apiClient.isDeviceLssConnected(lssNumber);
    }

    @Override
    protected final void updateHwLocationInDb(String oldHardwareLocation,
            String newHardwareLocation) {

        // If either value is null, this is logged and the database is left unchanged.
        if (oldHardwareLocation == null || newHardwareLocation == null) {

            HWLog.log.fatal(this, "updateHwLocationInDb()", new StringBuffer("(")
                    .append(getHardwareLocation()).append(")").append(
                            " The hardware location values are invalid: old=")
                    .append(oldHardwareLocation).append(", new=").append(
                            newHardwareLocation).toString());
            return;
        }

        if (!ServerMappingHelper.updateEssMappingServerLocation(
                oldHardwareLocation, newHardwareLocation)) {

            HWLog.log.error(this, "updateHwLocationInDb()", new StringBuffer("(")
                    .append(getHardwareLocation()).append(")").append(
                            " The hardware location values were unable to update in the database: old=")
                    .append(oldHardwareLocation).append(", new=").append(
                            newHardwareLocation).toString());

        }
    }

    @Override
    public ServerMappingResult updateHardwareClientSettings(
            String[] deviceParms) {

        // Index 2 only decides whether this trace is written; indexes 6 and 10 are logged as the
        // two clusters.
        if (deviceParms[2] != null) {

            HWLog.log.trace(this, "updateHardwareClientSettings(String[])", new StringBuffer("(")
                .append(getHardwareLocation()).append(")")
                .append(" The hardware location has been updated for the clusters: cluster0=")
                .append(deviceParms[6]).append(", cluster1=")
                .append(deviceParms[10]).toString());

        }

        // For "API", indexes 6 to 13 are cluster0, port0, user0, password0, cluster1, port1,
        // user1, password1; a non-numeric port makes Integer.parseInt throw NumberFormatException.
        if ("API".equals(deviceParms[1])) {

            this.apiClient.updateConnectionSettings(deviceParms[6],
                    Integer.parseInt(deviceParms[7]), deviceParms[8],
                    deviceParms[9], deviceParms[10], Integer
                            .parseInt(deviceParms[11]), deviceParms[12],
                    deviceParms[13]);

        } else if ("ESSNI"
                .equals(deviceParms[1])) {

            // For "ESSNI", indexes 6 and 9 form the connection location, and index 7 is used as
            // the user for both clusters.
            final String connectionLocation = ESSNIClient
                    .buildConnectionLocation(deviceParms[6], deviceParms[9]);

            this.apiClient
                    .updateConnectionSettings(connectionLocation,
                            -559038737, deviceParms[7],
                            ESSNIClient.CLUSTER_0_STRING, connectionLocation,
                            -559038737, deviceParms[7],
                            ESSNIClient.CLUSTER_1_STRING);
            
            HWLog.log.debug(this, "updateHardwareClientSettings", "new connection "
                    + "location = " + connectionLocation);
            
            // Only the ESSNI branch updates hmcLocationName.
            this.hmcLocationName = connectionLocation;

        } else {
            HWLog.log.fatal(this, "updateHardwareClientSettings(String[])",
                    new StringBuffer(
                            "(").append(getHardwareLocation()).append(")")
                            .append(
                                    " The hardware client type was invalid: type=")
                            .append(deviceParms[1]).toString());
        }

        // IWNH1613I is returned even when the type was not recognised and nothing was changed.
        final ServerMappingResult smr = new ServerMappingResult(
                "IWNH1613I", new String[] { getHardwareLocationAlias() });
        
        return smr;
    }

    @Override
    protected final boolean updateSiteLocationElements(int newSiteLocationID) {

        // Let's make sure to include the ESS super element

        final ESSMemoryMap memMap = (ESSMemoryMap) getMemoryMap();

        // With no memory map or bitmap yet, there is nothing to update and the call counts as a
        // success.
        if (memMap == null || memMap.getEssBitmap() == null) {
            
            HWLog.log.warning(this, "updateSiteLocationElements()",
                    new StringBuffer("(").append(getHardwareLocation())
                .append(") There was no memory map currently set ")
                .append("for this update to the site location ID ")
                .append(newSiteLocationID).toString());
            
            // No memory map yet, nothing to update
            
            return true;
            
        }

        // The super element is found by the ID derived from the ESS name in the bitmap.
        return ECDBCmdHandler.updateSiteLocationForSuperElement(ESSElementCreator
                .getEssElementID(memMap.getEssBitmap()
                .getEssName()), newSiteLocationID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getConnectionStates() {
        
        String METHOD = "getConnectionStates()";
        Log.entry(this, METHOD);
        
        // Returned unchanged when there is no API client or its codes are malformed; these values
        // are not run through convertAPIConnectionCode.
        final int[] dualStatus = { 1, 1 };

        if (this.apiClient == null) {

            Log.exit(this, METHOD, "Client is null.");
            return dualStatus;
        }

        int[] connCodes = this.apiClient.checkConnection();

        // Exactly one code per cluster is expected, so any other length is rejected.
        if (connCodes == null || connCodes.length != 2) {

            Log.exit(this, METHOD, new StringBuffer("(").append(
                    getHardwareLocation()).append(")").append(
                    " API Client connection codes were invalid: ").append(
                    connCodes == null ? "null" : Arrays.toString(connCodes))
                    .toString());
            return dualStatus;
        }

        final int[] configCodes = new int[2];

        configCodes[0] = ESSHardwareLayer
                .convertAPIConnectionCode(connCodes[0]);

        configCodes[1] = ESSHardwareLayer
                .convertAPIConnectionCode(connCodes[1]);

        Log.trace(
                this,
                METHOD,
                "hardware location " + getHardwareLocation()
                        + " configCodes: " + configCodes[0] + "|"
                        + configCodes[1]);

        Log.exit(this, METHOD);

        return configCodes;
    }

    @Override
    protected void specificStopClient(boolean destroyClientInformation,
            CountDownLatch doneSignal) {

        final String METHOD = "specificStopClient";

        Log.entry(this, METHOD,
                "Stopping Hardware Client for location " + getHardwareLocation() +
                "; destroy the client information from the db: " +
                destroyClientInformation);

        // The flag is cleared before the API client is closed, so isRunning already reports false
        // while the close runs.
        synchronized (this.LOCK_CLIENT_RUNNING_BOOLEAN) {
            this.isClientRunning = false;
        }

        Log.debug(this, METHOD, "(" + getHardwareLocation() + ") Client "
                + "is no longer running");

        // The latch goes to closeClient when there is an API client; otherwise it is counted down
        // here so that waiters are not blocked.
        if (this.apiClient != null) {

            this.apiClient.closeClient(doneSignal);

        } else {

            // Since we aren't doing anything here...
            for (int numThreads = 0; numThreads <= THREAD_COUNT; ++numThreads) {

                // The loop runs for 0 through THREAD_COUNT, four passes for a count of 3;
                // countDown has no effect once the latch reaches zero.
                doneSignal.countDown();
            }
        }

        boolean throwEvent = true;

        // The order matters: the fallback lookup below reads the server mappings, so
        // removeAllESSServerMappings must stay after it.
        if (destroyClientInformation) {
            
            // 1)
            ESSPathManagement.destroyAllPaths(getHardwareLocation());
            
            // Now add one for the ESS super parent
            // always need to remove from the device map in cache
            String deviceName = null;
            final ESSMemoryMap memMap = (ESSMemoryMap) getMemoryMap();

            if (memMap != null && memMap.getEssBitmap() != null) {
 
                deviceName = memMap.getEssBitmap().getEssName();

                // The device always leaves the cached map; its elements are destroyed only when
                // this location is the sole owner of the box.
                memMap.killDevice(deviceName);

                // 2)
                if (getHardwareLayer().isSoleBoxOwner(getHardwareLocation(), deviceName)) {
                    
                    final ElementCatalogResult result =
                            CSM.getECMgr()
                                .destroySuperParentAndChildren(
                                     ESSElementCreator.getEssElementID(
                                             memMap.getEssBitmap().getEssName()));
            
                    if (result.anyErrorMsgs()) { 

                        Log.error(this, METHOD, new StringBuffer("(").append(
                                getHardwareLocation()).append(
                                        ") Failed destroying elements for the ESS ").append(
                                                memMap.getEssBitmap().getEssName()).append(
                                                ": ").append(result.toString()).toString());
                    }
                }
                
            } else {

                Log.warning(this, METHOD, "("
                        + getHardwareLocation() + ") There was no bitmap for this location");

                // We still need to have some label for the devices, attempt to look up the ESS name
                // from the hardware location or the database
                try {
        
                    // ESSNI locations (matched without regard to case) and locations starting with
                    // "ZOS" carry the ESS name after the last ':', e.g. "a:b:NAME" gives "NAME".
                    if ((getHardwareLocation().toLowerCase().indexOf("ESSNI".toLowerCase()) >= 0) ||
                        getHardwareLocation().startsWith("ZOS")) {
                        
                        final int lastIdx = 
                            getHardwareLocation().lastIndexOf(":");

                        if (lastIdx >= 0) {
                            
                            try {

                                deviceName = getHardwareLocation()
                                        .substring(lastIdx + 1);

                            } catch (StringIndexOutOfBoundsException ex) {
                                
                                Log.exception(this, METHOD, ex);
                            }

                            Log.info(this, METHOD, "(" + getHardwareLocation() + ") Obtained ESS name from the hardware location and will destroy: " + deviceName);
                            
                        } else {
                            
                            Log.error(this, METHOD, "(" + getHardwareLocation() + ") Unable to find index of ':' in the hardware location string to obtain the device name");
                        }

                        // Remove connection entries
                        CSM.getConnectionService().refresh();

                    } else {

                        final ServerLocationMapping slm = 
                            ServerMappingHelper.getServerLocation(getHardwareLocation());

                        // For other locations, the user name field of the mapping holds the ESS
                        // name; a blank value counts as missing.
                        if (slm != null && slm.getUsername() != null &&
                            slm.getUsername().trim().length() > 0) {
                            
                            deviceName = slm.getUsername();

                            Log.info(this, METHOD, "("
                                + getHardwareLocation() + ") Obtained ESS name from the database and will destroy: " + slm.getUsername());

                        } else {
                            
                            Log.error(this, METHOD, "("
                                + getHardwareLocation() + ") Unable to find the server location in the database or the device name field was null");
                        }
                    }

                    // If we have one now
                    if (deviceName != null) {

                        if (getHardwareLayer().isSoleBoxOwner(getHardwareLocation(), deviceName)) {
                            
                            final ElementCatalogResult result =
                                    CSM.getECMgr()
                                        .destroySuperParentAndChildren(ESSElementCreator.getEssElementID(deviceName));

                            if (result.anyErrorMsgs()) {
                                
                                Log.error(this, METHOD, new StringBuffer("(").append(getHardwareLocation()).append(") Failed destroying elements for the ESS ").append(deviceName).append(": ").append(result.toString()).toString());
                            }
                        }

                    } else {
                        
                        // Placeholder label only; with throwEvent false no event is posted, but
                        // the mappings are still removed below.
                        deviceName = new StringBuffer("UNKNOWN").append(".").append("UNKNOWN").toString();   

                        Log.error(this, METHOD, "(" +
                                getHardwareLocation() + ") Unable to find the ESS name to destroy the elements: " + deviceName);

                        // No ESS name found, so the elements can't be destroyed
                        // and no event is posted
                        throwEvent = false;
                    }
                    
                } catch ( Throwable ex ) {
                    
                    // Any failure while finding the name is logged, and the stop carries on.
                    Log.exception(this, METHOD, ex);
                }
            }  // No bitmap, try ESS name from the location or the database

            if (throwEvent) {

                final String deviceID = ESSElementCreator.getEssElementID(deviceName);

                EventService.postEvent(
                        new DeviceBoxBulkEvent(
                                new DeviceBoxEvent[] {
                                        new DeviceBoxEvent(
                                                getHardwareLayer().isDeviceAvailable(deviceName) ? 7 : 1,
                                                ESSECConstants.deviceTypeConstant(),
                                                deviceID,
                                                deviceID, // key is device ID
                                                getHardwareLocation()) }));
            }

            // Remove all the hardware location entries in the mapping table  
            if (!ServerMappingHelper.removeAllESSServerMappings(getHardwareLocation())) {
                
                Log.error(this, METHOD, "("
                        + getHardwareLocation() + ") Error removing all the ess server locations");
            }

        }

        HWLog.log.exit(this, "specificStopClient",
                new StringBuffer("Hardware Client for location ")
                        .append(getHardwareLocation())
                        .append(
                                " has been stopped; destroy the client information from the db: ")
                        .append(destroyClientInformation).toString());

    }

    @Override
    protected int getShutdownNotifyCount() {
        
        // Must match the number of threads that closeClient counts down on the shared latch.
        return THREAD_COUNT; // ESS clients need to close all of these threads 
    }

    /**
     * Create the element set for the ESS, falling back to a bare element
     * with the ESS element ID if that fails.
     */
    @Override
    protected Element createElement(String elmName) {

        // Any Throwable, Errors included, falls back to a bare element with the same ESS element
        // ID.
        try {
            
            return ESSElementCreator.createEssElement(this, elmName);
            
        } catch ( Throwable ex) {
        
            return new Element(ESSElementCreator.getEssElementID(elmName));
        }
    }


    @Override
    public StateMonitor getStateMonitor() {
        
        // Callers are serialized on stateMonitorGetterLock before reaching the box manager.
        synchronized (stateMonitorGetterLock) {

            return getBoxManager().getStateMonitor();
        }
    }

    private ESSStateMonitor getESSStateMonitor() {
     
        // The cast assumes the box manager holds an ESSStateMonitor, as createStateMonitor builds;
        // any other monitor type throws ClassCastException.
        return (ESSStateMonitor)getStateMonitor();
    }
}
