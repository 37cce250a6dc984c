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
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.util.FileUtils;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.query.VolumeConfigurationData;
import com.ibm.ess.api.query.result.VolumeConfigurationDataResult;
import java.util.ArrayList;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.events.PathChangeBulkEvent;
import com.ibm.csm.common.hw.events.PathChangeEvent;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.config.DualCommandResult;
import java.util.Collection;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.hw.lic.ess.EightPortFeatureCodeService;
import com.ibm.csm.server.session.driver.ESSBaseDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.command.PathEstablish;
import com.ibm.ess.api.command.PathRemove;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.results.ess.ConsistencyGroupTimeoutResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.ess.api.command.ManagePPRCSession;
import com.ibm.ess.api.command.ManagePPRCSessionMembers;
import com.ibm.ess.api.command.PauseTerminateAXDC;
import com.ibm.ess.api.command.StartResumeAXDC;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.server.hw.ess.ESSCommandRetryManager;
import com.ibm.ess.api.query.AsyncPPRCStatus;
import com.ibm.ess.api.query.XDCOutOfSyncStatus;
import com.ibm.ess.api.query.XDCSessionsAndDevices;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.ess.api.query.ReadCSBitmapQuery;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import com.ibm.ess.api.query.XDCIncrementStatus;
import com.ibm.ess.api.query.result.ReadCSBitmapQueryResult;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.ReadFeatureCodesQueryResultImpl;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.ess.api.client.essni.NIResultWrapper;
import com.ibm.ess.api.client.essni.NIUnauthorizedServerExceptionWrapper;
import com.ibm.ess.api.client.essni.NIUnsupportedExceptionWrapper;
import com.ibm.ess.api.command.ResetSoftFenceCCW;
import com.ibm.ess.api.command.ResetWriteMonitorCCW;
import com.ibm.ess.api.command.SetSoftFenceCCW;
import com.ibm.ess.api.command.StartWriteMonitorCCW;
import com.ibm.ess.api.command.StopWriteMonitorCCW;
import com.ibm.ess.api.command.result.PerformStorageControllerCommandCCWResult;
import com.ibm.ess.api.query.ReadFeatureCodesCCW;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;
import java.util.Hashtable;
import java.util.Iterator;
import com.ibm.csm.common.hw.base.ess.ESSSGCConsistencyGroup;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.ess.api.command.result.CheckinCGResult;
import com.ibm.ess.api.query.SGCVolumeQuery;
import com.ibm.ess.api.query.result.SGCVolumeQueryResult;
import com.ibm.ess.api.command.result.SGCPerformRecoveryResult;
import com.ibm.ess.api.query.result.SGCVolumeConsistencyGroupEntry;
import java.util.Date;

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
   public ConfigQueryResult getEssConfiguration(){
      return apiClient.getEssConfiguration();
   }

   /**
    * Attempt to export the configuration data files for the storage system.
    */
   public void collectConfigurationDataFiles(String type, String sequence) {
      final String METHOD = "collectConfigurationDataFiles";

      // Example: type "A" and sequence "B" produce "A.B.pokeable", "A.B.pokeable.timestamp",
      // "A.B.ics" and "A.B.ics.timestamp".
      String basename = type+"."+sequence;
      String pokeableFileName = basename + POKEABLE_FILE_EXTENSION;
      String pokeableTimestampFileName = pokeableFileName + TIMESTAMP_FILE_EXTENSION;
      String icsFileName = basename + ICS_FILE_EXTENSION;
      String icsTimestampFileName = icsFileName + TIMESTAMP_FILE_EXTENSION;

      File temp = FileUtils.makeTempDir();
      if (temp == null) {
         Log.error(this, METHOD, "Unable to create temporary directory for " +
               "configuration data files!");
         return;
      }
      Map<String, File> exports = null;
      try {
         exports = ESSNIClient.exportConfigurationDataFiles(hmcLocationName,
               type, sequence, temp, true);
      } catch(UnsupportedOperationException e) {
         // Only the unsupported case marks the basename unsupported. Other failures leave the
         // stored support flag unchanged and just return through the null check below.
         Log.trace(this, METHOD, "Operation is unsupported for " + basename);
         FileUtils.deleteFile(temp);
         ServerMappingHelper.setUnsupportedExportConfiguration(basename);
      } catch(Exception e) {
         Log.error(this, METHOD, "Unexpected exception encountered trying to " +
               "export configuration data");
         Log.exception(this, METHOD, e);
      }

      //If exportConfigurationDataFiles() would've thrown an exception we
      //should exit this method.
      if (exports == null) {
         FileUtils.deleteFile(temp);
         return;
      }
      // EXPORT_DIR is a relative path, so it resolves against the process working directory.
      if (EXPORT_DIR.exists()) {
         if (!Files.isDirectory(EXPORT_DIR.toPath())) {
            Log.error(this, METHOD, "The export configuration file exists but " +
                  "it is not a directory!");
            FileUtils.deleteFile(temp);
            return;
         }
      } else {
         try {
            Files.createDirectories(EXPORT_DIR.toPath());
         } catch(IOException e) {
            Log.error(this, METHOD, "Unable to create configuration export " +
                  "directory.");
            Log.exception(this, METHOD, e);
            FileUtils.deleteFile(temp);
            return;
         }
      }
      //If our hashMap has keys, we'll try to place the pokeable file(s)/ics
      //file in the exportdir/ds8000 directory
      moveIfKeyExists(exports, "pokeable", EXPORT_DIR, pokeableFileName);
      moveIfKeyExists(exports, "pokeable-timestamp", EXPORT_DIR,
            pokeableTimestampFileName);
      moveIfKeyExists(exports, "ics", EXPORT_DIR, icsFileName);
      moveIfKeyExists(exports, "ics-timestamp", EXPORT_DIR,
            icsTimestampFileName);
      // The export is marked supported whenever any entry came back, even if a move below failed.
      if (!exports.isEmpty()) {
         ServerMappingHelper.setSupportedExportConfiguration(basename);
      }
      // The temporary directory is removed on every exit path once it was created.
      FileUtils.deleteFile(temp);
   }

   /**
    * Missing keys are skipped. Move failures are logged, not thrown, so the remaining files are
    * still attempted. REPLACE_EXISTING overwrites an earlier export with the same name.
    */
   private void moveIfKeyExists(Map<String, File> exports, String key,
         File destinationDir, String destinationName) {
      final String METHOD = "moveIfKeyExists";
      if (exports.containsKey(key)) {
         File f = exports.get(key);
         Path destination = destinationDir.toPath().resolve(destinationName);
         try {
            Files.move(f.toPath(), destination,
                  StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException e) {
            Log.error(this, METHOD, "Unable to move file to destination " +
                  destinationName);
            Log.exception(this, METHOD, e);
         }
      }
   }

   /**
    * Return the Ess Code Level for the given configuration.
    */
   public String getEssCodeLevel(ESSConfig essConfig) {
      return apiClient.getEssCodeLevel(essConfig);
   }

   public final String getClientHeartbeatGUID(){
      return apiClient.getClientGUID();
   }

   /**
    * Stores the heartbeat GUID as the server location's password. Every Throwable is caught and
    * logged, so callers never see a failure.
    */
   protected void setLocationHeartbeatGUID(String heartbeatGUID) {
      final String METHOD = "setLocationHeartbeatGUID";
      Log.entry(this, METHOD);
      try {
         Log.trace(this, METHOD, "Get Server Location: "+getServerLocation());
         ServerLocationMapping serverLocationRef =
               ServerMappingHelper.getServerLocation(getServerLocation());
         if (serverLocationRef == null) {
            Log.trace(this, "setLocationHeartbeatGUID(String)",
                  "("+getHardwareLocation()+") Error looking up ESS server " +
                  "location: Will not be able set the ESS heartbeat GUID " +
                  heartbeatGUID);
            return;
         }
         // The GUID is set on the mapping object before the database write, so it stays changed in
         // memory even if the update fails.
         serverLocationRef.setPassword(heartbeatGUID);

         DBCmdHandler db = new DBCmdHandler();
         try {
            try {
               // A failure to set the isolation level is only logged, and the update is still
               // attempted.
               db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } catch (Exception ex) {
               Log.exception(this, "setLocationHeartbeatGUID(String):setTransactionIsolation", ex);
            }

            // Store the new heartbeat GUID for the server location
            if (ServerMappingHelper.updateServerLocationPassword(db,serverLocationRef)) {
               Log.info(this, "setLocationHeartbeatGUID(String)", "("+
                     getHardwareLocation()+") ESS heartbeat GUID "+
                     heartbeatGUID+" has been set for the server location "+
                     getHardwareLocation());
            } else {
               Log.warning(this, "setLocationHeartbeatGUID(String)", "("+
                     getHardwareLocation()+") ESS heartbeat GUID "+
                     heartbeatGUID+" has failed to update for the server " +
                     "location "+getHardwareLocation());
            }
         } catch (Throwable ex) {
            Log.exception(this, "setLocationHeartbeatGUID(String):Throwable", ex);
         } finally {
            try {
               // Closed in finally so the handler is released whether the update succeeded, failed
               // or threw.
               db.close();
            } catch (Exception ex) {
               Log.exception(this, "setLocationHeartbeatGUID(String):db.close", ex);
            }
         }

      } catch (Throwable t) {
         Log.exception(this, "setLocationHeartbeatGUID(String):Throwable", t);
      }

      Log.exit(this, METHOD);
   }

/**
 * Determines if source and target relationship exists and returns the relationship between them if present.
 *
 * @param boxName The name of the storage facility image
 * @param sourceLogicalSubsystem The Logical Subsystem Id for the source
 * @param sourceVolumeID The IDs of the source volumes
 * @param targetLogicalSubsystem The Logical Subsystem Id for the target
 * @param targetVolumeID The IDs of the target volumes
 *
 * @return RelationshipResult The result from attempting to determine if the source and target relationship exists and
 *                            the relationship between them if possible.
 */
public RelationshipResult queryFCRelationships(String boxName,
                                               int sourceLogicalSubsystem, int[] sourceVolumeID,
                                               int targetLogicalSubsystem, int[] targetVolumeID){

    return pairStateProcessor.queryFCRelationships(boxName, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID);
}

public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) {

    return pairStateProcessor.queryFCRelationships(sourceBoxName, sourceVolumes, targetVolumes);
}

public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                                                                int sourceVolumeID[], String targetBoxName, int targetLogicalSubsystem, int targetSSID, int targetVolumeID[]){

    return pairStateProcessor.queryPPRCRelationships(issueToSource, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
                                                     targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);

}

public PPRCQueryVolumeResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem,
        int sourceSSID, int sourceVolumeID[]) {
    // Queries the same source volumes with issueToSource true and then false, and bundles both
    // results.
    return new PPRCQueryVolumeResult(
            pairStateProcessor.queryPPRCRelationships(true, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID),
            pairStateProcessor.queryPPRCRelationships(false, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID));
}

public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) {

    return pairStateProcessor.queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes);
}

/**
 * Maps a CCW return code to a message key and inserts on hwResult. Code 0 is success. Negative
 * codes and codes 100..255 carry the hardware location alias. Packed codes above 0xFFFF are split
 * into return and reason halves.
 */
protected final void setMessageKey(HWCmdResult hwResult, int ccwReturnCode, String identifier, byte[] senseData) {

    // Map the CCW return code to a message key and its inserts
    switch (ccwReturnCode) {
        case 0:
            hwResult.setMsgKey("IWNH1000I");
            hwResult.setInserts(new String[] {});
            break;
        case 1:
            // Either parse exception leaves byte9 null, which selects the generic IWNH1002E
            // message instead of IWNH1008E.
            String byte9 = null;
            try {
                ControlUnitSense cus = new ControlUnitSense(senseData);
                byte9 = SenseHelper.getHexStrByteNineOrNull(cus);
            } catch (IllegalArgumentException e) {
            } catch (UnknownSenseFormatException e) {
            }

            if (null != byte9) {
                hwResult.setMsgKey("IWNH1008E");

                String returnCode = null;
                // With no sense data the insert falls back to the CCW return code in hex, which is
                // always "1" in this case.
                if (senseData != null)
                    returnCode = getReasonCodeFromSenseBytes(senseData);
                else
                    returnCode = Integer.toHexString(ccwReturnCode);

                hwResult.setInserts(new String[] { returnCode, identifier, byte9 });
            } else {
                hwResult.setMsgKey("IWNH1002E");

                String returnCode = null;
                if (senseData != null)
                    returnCode = getReasonCodeFromSenseBytes(senseData);
                else
                    returnCode = Integer.toHexString(ccwReturnCode);

                hwResult.setInserts(new String[] { returnCode, identifier });
            }
            break;
        case -555:
            hwResult.setMsgKey("IWNH1501E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case -100:
            hwResult.setMsgKey("IWNH1502E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case -999:
            hwResult.setMsgKey("IWNH1500E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 8:
            hwResult.setMsgKey("IWNH1503E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias(),
                    Integer.toHexString(ccwReturnCode) });
            break;
        case 24:
            hwResult.setMsgKey("IWNH1504E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 91:
            hwResult.setMsgKey("IWNH1561E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 92:
            hwResult.setMsgKey("IWNH1562E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 93:
            hwResult.setMsgKey("IWNH1563E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 100:
            hwResult.setMsgKey("IWNH1510E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 101:
            hwResult.setMsgKey("IWNH1511E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 102:
            hwResult.setMsgKey("IWNH1564E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 151:
            hwResult.setMsgKey("IWNH1566E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 120:
            hwResult.setMsgKey("IWNH1520E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 150:
            hwResult.setMsgKey("IWNH1550E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 121:
            hwResult.setMsgKey("IWNH1521E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 122:
            hwResult.setMsgKey("IWNH1522E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 130:
            hwResult.setMsgKey("IWNH1530E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 131:
            hwResult.setMsgKey("IWNH1565E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 140:
            hwResult.setMsgKey("IWNH1540E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 141:
            hwResult.setMsgKey("IWNH1541E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 181:
            hwResult.setMsgKey("IWNH1570E");
            // The identifier is repeated and a fixed "0" is added because IWNH1570E takes four
            // inserts. Insert order must match each message key.
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias(), identifier, String.valueOf(0) });
            break;
        case 190:
            hwResult.setMsgKey("IWNH1573E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 222:
            hwResult.setMsgKey("IWNH1571E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 160:
            hwResult.setMsgKey("IWNH1567E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 170:
            hwResult.setMsgKey("IWNH1568E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 255:
            hwResult.setMsgKey("IWNH1572E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 180:
            hwResult.setMsgKey("IWNH1569E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 901:
            hwResult.setMsgKey("IWNH1576E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 921:
        // These three codes share one message, and their insert is decimal, not hex as in the
        // other cases.
        case 922:
        case 999:
            hwResult.setMsgKey("IWNH1790E");
            hwResult.setInserts(new String[] {
                    Integer.toString(ccwReturnCode)
            });
            break;
        case 262145:
        case 262146:
        case 262147:
        case 262148:
        case 262152:
        case 262156:
        case 262160:
        case 262164:
        case 262168:
        case 262172:
        case 262176:
        case 262180:
        case 262184:
        case 262188:
        case 262192:
        case 262196:
        case 262200:
        case 262204:
        case 262208:
        case 262212:
        case 262216:
        case 262220:
        case 262224:
        case 262228:
        case 262232:
        case 262236:
        case 262240:
        case 262244:
        case 262248:
        case 262252:
        case 262256:
        case 262260:
        case 262264:
        case 262268:
        case 262272:
        case 262276:
        case 262280:
        case 262284:
        case 524289:
        case 524290:
        case 524291:
        case 524292:
        case 524293:
        case 524294:
        case 524296:
        case 524300:
        case 524304:
        case 524308:
        case 524312:
        case 524316:
        case 524320:
        case 524324:
        case 524328:
        case 524332:
        case 786433:
        case 786434:
        case 786436:
        case 786440:
        case 786444:
            hwResult.setMsgKey("IWNH1575E");

            // Upper half word is the return code, lower half word the reason code
            int aomRC = (ccwReturnCode & 0xFFFF0000) >> 16;
            int aomRSN = (ccwReturnCode & 0x0000FFFF);

            String strRC = getHexString(aomRC);
            String strRSN = getHexString(aomRSN);
            String sd = "0x0";
            if (senseData != null)
                sd = getHexString(senseData);
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), strRC, strRSN, sd });
            break;
        // Unlisted return codes get a generic message with no inserts, so new codes need their own
        // case to be reported specifically.
        default:
            hwResult.setMsgKey("IWNH9998E");
            hwResult.setInserts(new String[] {});
    }
}

/**
 * Formats bytes as uppercase hex after a "0x" prefix, grouped in blocks of four bytes. The array
 * must not be null.
 */
private String getHexString(byte[] senseData) {

    StringBuffer info = new StringBuffer("0x");
    String hexDigits = "0123456789ABCDEF";
    byte tensdigit;
    byte onesdigit;
    for (int j = 0; j < senseData.length; j++) {
        // Masking before the shift keeps the high nibble in 0..15 even for negative bytes. For
        // 0xA5 (-91), -91 & 0xF0 is 160, and shifting gives 10, so the character is 'A'.
        tensdigit = (byte) ((senseData[j] & 0xF0) >> 4);
        // The Java remainder of a negative byte is negative, so 16 is added back. For -91, -91 %
        // 16 is -11, plus 16 gives 5, so 0xA5 prints as "A5".
        onesdigit = (byte) (senseData[j] % 16);
        if (onesdigit < 0)
            onesdigit += 16;
        info.append(hexDigits.charAt(tensdigit));
        info.append(hexDigits.charAt(onesdigit));
        // A space follows every fourth byte, including the last one when the length is a multiple
        // of four. An empty array yields just "0x".
        if ((j % 4) == 3) {
            info.append(" ");
        }
    }
    return info.toString();
}

private String getHexString(int senseData) {
    return getHexString(ByteArrayConverter.buildByteArrayFromInteger(senseData));
}

/**
 * Returns null only for null input. If the sense data cannot be parsed, returns the SenseHelper
 * return-code string instead of a reason code, because every Throwable is caught. Otherwise
 * returns the reason code in hex, passed through zeroFillString with width 4.
 */
public static final String getReasonCodeFromSenseBytes(byte[] senseData) {
    if (null == senseData)
        return null;
    int code = 0;
    try {
        ControlUnitSense sd = new ControlUnitSense(senseData);
        code = sd.getReasonCode();
    } catch (Throwable ex) {
        String senseString = SenseHelper.getReturnCode(senseData);
        HWLog.log.trace("ESSHardwareClient", "getReasonCodeFromSenseBytes(byte[])",
                "Error building ControlUnitSense and getting reason code from sense data " + senseString
                        + ": " + ex.getMessage());
        return senseString;
    }

    String hexStrCode = Integer.toHexString(code);
    return ESSStateMonitor.zeroFillString(hexStrCode, 4);
}

/**
 * Requires non-null sourceVolumeID and returnCodeTracer. volumeResultList may be null. The tracer
 * gets e.g. "RC=8:[0]=5:rc=<sense>|[1]=6:rc=0|" on failure. On success it gets "RC=0:" plus
 * per-volume entries without '|', and those only when a list is given.
 */
private CommandResult analyzeCCWResults(CCWReturn ccwResult, String sourceBoxName,
        int sourceLogicalSubsystem,
        int[] sourceVolumeID, StorageIdentification[] storageIdentifiers,
        StringBuffer returnCodeTracer, List<HWCmdResult> volumeResultList) {
    int arrLen = sourceVolumeID.length;
    CommandResult theResult = new CommandResult();
    /*
     * Note: A null "ccwResult" is treated as the all success case.
     *       In the failure case per-volume results are created in "theResult" and also added to
     *       "volumeResultList"; in the success case only "volumeResultList" is populated.
     */
    if (null != ccwResult && ccwResult.getReturnCode() != 0) {
        returnCodeTracer.append("RC=" + ccwResult.getReturnCode() + ':');
        theResult.setTheResults(new CommandResult[arrLen]);

        theResult.setCommandReturnCode(ccwResult.getReturnCode());
        theResult.setMsgKey("IWNH1001E");
        theResult.setInserts(new String[0]);

        for (int i = 0; i < arrLen; i++) {
            returnCodeTracer.append("[" + i + "]=" + sourceVolumeID[i] + ":rc=");
            theResult.getTheResults()[i] = new CommandResult();
            StorageIdentification storageID = buildStorageIdentifier(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, storageIdentifiers, i);
            theResult.getTheResults()[i].setStorageIdentifier(storageID);

            // Success is checked per volume ID, so volumes that succeeded still get a result
            // holding only their storage identifier, with no return code or message.
            if (!ccwResult.volumeSuccessful(sourceVolumeID[i])) {
                theResult.getTheResults()[i].setCommandReturnCode(ccwResult.getReturnCode());
                byte[] senseData = ccwResult.getSenseData(sourceVolumeID[i]);
                setMessageKey(theResult.getTheResults()[i], ccwResult.getReturnCode(), storageID.toString(), senseData);
                String senseDataStr = ccwResult.getSenseDataString(sourceVolumeID[i]);
                if (senseDataStr == null) {
                    // Without a sense string the per-volume return code falls back to the overall
                    // CCW return code in hex.
                    theResult.getTheResults()[i].setStringReturnCode(Integer.toHexString(ccwResult.getReturnCode()));
                }
                else {
                    theResult.getTheResults()[i].setStringReturnCode(senseDataStr);
                }
                theResult.getTheResults()[i].setByteArrayReturnInfo(senseData);
                returnCodeTracer.append(senseDataStr);
            }
            else { //Success
                returnCodeTracer.append(0);
            }
            returnCodeTracer.append('|');
            // Propagate the volume result to the caller's list, if one was given
            if (volumeResultList != null) {
                volumeResultList.add(theResult.getTheResults()[i]);
            }
        }
    }
    else { //CCW operation succeeded no need to set new return value in theResult
        //Propagate volume level status to the caller's list
        returnCodeTracer.append("RC=" + 0 + ':'); //CCW is 0 reason code on success
        // In the success branch theResult gets no sub-results, message key or return code, so
        // callers must read volume status from the list.
        if (volumeResultList != null) {
            CommandResult volumeResult;
            for (int i = 0; i < arrLen; i++) {
                returnCodeTracer.append("[" + i + "]=" + sourceVolumeID[i] + ":rc=" + 0);
                volumeResult = new CommandResult();
                volumeResult.setStorageIdentifier(buildStorageIdentifier(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, storageIdentifiers, i));
                volumeResultList.add(volumeResult);
            }
        }
    }
    return theResult;
}


    /**
     * Returns null when no memory map exists. Otherwise the map must be an ESSMemoryMap, or the
     * cast throws ClassCastException.
     */
    protected ESSConfig getESSConfig() {
        DeviceMemoryMap memMap = getMemoryMap();
        if (null == memMap) {
            return null;
        }

        return ((ESSMemoryMap) memMap).getEssBitmap();
    }

    protected int getVolumeDeviceType(final ESSConfig essBitmap, final String boxName, final int sourceLogicalSubsystem) {
        return ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem);
    }

    /**
     * Non-positive times return at once, which also avoids the IllegalArgumentException that
     * Thread.sleep throws for negative values. Subclasses may override this to change the retry
     * pause.
     */
    protected void sleep(long timeInMS) throws InterruptedException {
        if (timeInMS > 0) {
            Thread.sleep(timeInMS);
        }
    }

    /**
     * Performed flash copy operation.
     * @param flags input params
     * @param boxName box name
     * @param sourceLogicalSubsystem from source LSS
     * @param sourceVolumeID from source volume id
     * @param targetLogicalSubsystem to target LSS
     * @param targetVolumeID to target volume id
     * @return command result
     */
    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID) {
        // The sequence number comes from the flags, no prebuilt CCWs are used, and the command is
        // always sent.
        int seqNum = flags.getSequenceNumber();
        return fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID, null, seqNum, false);
    }

    /**
     * Performed flash copy operation.
     * @param flags input params
     * @param boxName box name
     * @param sourceLogicalSubsystem from source LSS
     * @param sourceVolumeID from source volume id
     * @param ccws prebuilt CCW buffer, or null to build one
     * @param sequence seq num
     * @param prepCCW is prep
     * @return command result
     */
    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final CCWBuffer ccws, final int sequence, final boolean prepCCW) {
        // Target LSS 0 and null target volumes are passed on, so this form fits calls whose CCWs
        // need no target, or prebuilt ccws.
        return fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID, 0, null, ccws, sequence, prepCCW);
    }

    /**
     * The caller-supplied identifier replaces the default one only when the array lines up
     * one-to-one with sourceVolumeID and the entry at index is not null.
     */
    private static StorageIdentification buildStorageIdentifier(final String sourceBoxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final StorageIdentification[] storageIdentifiers, final int index) {
        // Create the source volume identification object
        StorageIdentification storageID = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[index]);
        // If we have extra identification data in the storageIdentifiers array, then let's use that
        if (storageIdentifiers != null
                && (storageIdentifiers.length == sourceVolumeID.length)
                && storageIdentifiers[index] != null) {
            storageID = storageIdentifiers[index];
        }
        return storageID;
    }

    /**
     * Every per-volume result copies the return code, message key, inserts, string code and byte
     * info from mainResult. For example, 3 source volumes give 3 results and tracer text
     * "[0]=vol:result[1]=...". A null sourceVolumeID returns an empty array and leaves the tracer
     * and list untouched.
     */
    private static CommandResult[] buildResultObjects(final CommandResult mainResult, final String sourceBoxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final StringBuffer returnCodeTracer, final java.util.List<HWCmdResult> volumeResultList) {
        // In case the calling method sends a null sourceVolumeID array, then just return a zero length array
        if (null == sourceVolumeID) {
            return new CommandResult[0];
        }

        // Create an array of return objects, one object per source volume
        int volumeArrLen = sourceVolumeID.length;
        CommandResult[] theResults = new CommandResult[volumeArrLen];
        for (int i = 0; i < volumeArrLen; i++) {
            theResults[i] = new CommandResult(mainResult.getCommandReturnCode(), mainResult.getMsgKey(), mainResult.getInserts());
            theResults[i].setStringReturnCode(mainResult.getStringReturnCode());
            theResults[i].setByteArrayReturnInfo(mainResult.getByteArrayReturnInfo());
            ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i]);
            theResults[i].setStorageIdentifier(sourceVolume);
            returnCodeTracer.append('[').append(i).append("]=").append(sourceVolume.toString()).append(':').append(theResults[i].toString());
            if (volumeResultList != null) {
                volumeResultList.add(theResults[i]);
            }
        }

        return theResults;
    }

    /**
     * Queries the hardware for the logical subsystem device configuration.<br/>
     * This is a blocking call that will not return until the complete operation is completed.
     * @param boxName The ESS box name
     * @param lssNumber The logical subsystem number
     * @param deviceID The storage control address
     * @param deviceType The storage device type
     * @return array of objects containing the configuration data
     */
    protected final ESSVolumeIdentification[][] queryVolumeConfiguration(final String boxName, final int[] lssNumber,
            final int[] deviceID, final int[] deviceType) {
        // Verify input
        if ((lssNumber == null) || (deviceID == null) || (deviceType == null)
                || (lssNumber.length != deviceID.length) || (lssNumber.length != deviceType.length)) {
            // Null or mismatched inputs return an empty outer array, not null. Zero-length inputs
            // pass this check and are still sent as an empty command set.
            return new ESSVolumeIdentification[0][];
        }

        final int arrLen = lssNumber.length;

        long timestamp1 = System.currentTimeMillis();
        HWLog.log.entry(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(") Entering command: boxName=").append(boxName) //$NON-NLS-1$
                .append(", numberDevices=").append(arrLen) //$NON-NLS-1$
                .toString());

        VolumeConfigurationData[] volConfQuery = new VolumeConfigurationData[arrLen];
        for (int i = 0; i < arrLen; i++) {
            volConfQuery[i] = new VolumeConfigurationData(new int[0], deviceType[i], lssNumber[i], deviceID[i]);
        }

        // The cast relies on Java array covariance, so each VolumeConfigurationData element must
        // itself be a CCWBuffer.
        CCWReturn[] result = apiClient.invokeCommand((CCWBuffer[]) volConfQuery);

        int numberVolumesReturned = 0;
        int numberLssErrors = 0;
        // The outer index matches the input index. Failed entries get a zero-length inner array,
        // so callers can iterate over every entry without null checks.
        ESSVolumeIdentification[][] essVols = new ESSVolumeIdentification[arrLen][];
        for (int lss=0; lss<arrLen; lss++) {

            if (result[lss].getReturnCode() != 0) {
                HWLog.log.error(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: boxName=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(boxName).append(", index=").append(lss) //$NON-NLS-1$
                        .append(", lssNumber=").append(lssNumber[lss]) //$NON-NLS-1$
                        .append(", deviceID=").append(deviceID[lss]) //$NON-NLS-1$
                        .append(", deviceType=").append(deviceType[lss]) //$NON-NLS-1$
                        .append("; rc=").append(result[lss].getReturnCode()) //$NON-NLS-1$
                        .append(", sense=").append(ByteArrayConverter.buildSenseDataString(result[lss].getResponseData())) //$NON-NLS-1$
                        .toString());
                numberLssErrors++;
                essVols[lss] = new ESSVolumeIdentification[0];
            }
            else {
                // This cast is made only after a zero return code.
                VolumeConfigurationDataResult.VolumeConfigData[] volConfig = ((VolumeConfigurationDataResult) result[lss]).getVolumeConfigData();
                int volArrLen = volConfig.length;

                essVols[lss] = new ESSVolumeIdentification[volArrLen];
                for (int vol = 0; vol < volArrLen; vol++) {
                    numberVolumesReturned++;
                    essVols[lss][vol] = new ESSVolumeIdentification(boxName, volConfig[vol].getSsid(), volConfig[vol].getLssNumber(),
                            volConfig[vol].getVolumeNumber());

                    // Set the volume serial if valid.
                    if (volConfig[vol].isVolumeSerialValid()
                            && volConfig[vol].isCKD()) {
                        essVols[lss][vol].setVolumeSerial(volConfig[vol].getVolumeSerial());
                        // If this is an alias, then mark it as such
                        if (!volConfig[vol].isVolumeBase()) {
                            essVols[lss][vol].setAlias(true);
                        }
                    }
                    else {
                        // No valid volume serial
                        essVols[lss][vol].setVolumeSerial("undefined");
                    }
                }
            }
        }

        HWLog.log.exit(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(") Exiting method: boxName=").append(boxName) //$NON-NLS-1$
                .append(", numberDevices=").append(arrLen) //$NON-NLS-1$
                .append(", numberVolumesReturned=").append(numberVolumesReturned) //$NON-NLS-1$
                .append(", numberLssErrors=").append(numberLssErrors) //$NON-NLS-1$
                .append("; runtime=").append(System.currentTimeMillis() - timestamp1) //$NON-NLS-1$
                .toString());

        return essVols;
    }

    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID, final CCWBuffer ccws,
            final int sequence, final boolean prepCCW) {
        final String METHOD = "fcCommand"; //$NON-NLS-1$
        final String PARMS = "(FCFlags,String,int,int[],int,int[],CCWBuffer,int,boolean)"; //$NON-NLS-1$

        // sourceVolumeID must not be null. When targetVolumeID is given, it needs at least as many
        // entries as sourceVolumeID, because it is indexed by the same counter.
        int arrLen = sourceVolumeID.length;

        long totalRuntime = 0;
        StringBuffer sourceVolumes = new StringBuffer();
        StringBuffer targetVolumes = new StringBuffer();
        for (int i = 0; i < arrLen; i++) {
            sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(','); //$NON-NLS-1$
            if (targetVolumeID != null) {
                targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(','); //$NON-NLS-1$
            }
        }

        StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$
                .append(") Command Information: boxName=").append(boxName) //$NON-NLS-1$
                .append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem) //$NON-NLS-1$
                .append(", targetLogicalSubsystem=").append(targetLogicalSubsystem) //$NON-NLS-1$
                .append(", sourceVolumeID=").append(sourceVolumes.toString()) //$NON-NLS-1$
                .append(", targetVolumeID=").append(targetVolumes.toString()) //$NON-NLS-1$
                .append(", flags=").append(flags.toString()) //$NON-NLS-1$
                .append(", ccws Passed IN=").append(null == ccws ? "No" : "Yes") //$NON-NLS-1$
                .append(", backupID IN=").append(sequence); //$NON-NLS-1$

        Log.entry(this, METHOD + PARMS, traceBuffer.toString());

        ESSCommandBuffer commandBuffer = new ESSCommandBuffer(boxName, sourceLogicalSubsystem, 0,
                sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID);

        ESSConfig essBitmap = getESSConfig();
        int volDeviceType = getVolumeDeviceType(essBitmap, boxName, sourceLogicalSubsystem);

        CommandResult theResult;
        // A negative device type ends the call with IWNH1039E before any CCW is built or sent.
        if (volDeviceType < 0) {
            theResult = new CommandResult("IWNH1039E", new String[] { ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem), // $NON-NLS-1$
                    getHardwareLocationAlias() });
            Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
            return theResult;
        }

        int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);

        // Use the passed in CCWs on the first attempt, if any
        CCWBuffer command = ccws;

        // With the default of 10 attempts and a 2000 ms pause after each unfinished attempt, a
        // volume set that never completes waits about 20 seconds in sleeps alone. The final
        // attempt also pauses before the loop ends. If the limit is configured as 0 or less, no
        // command is sent and only the empty buffer is analysed.
        for (int retryAttempt = 0;retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS;retryAttempt++) {
            if (command == null) {
                try {
                    command = ESSCcwBuilder.fcCommand(flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(),
                            targetLogicalSubsystem, commandBuffer.getTargetVolumeID(), ccwLssDeviceType, sequence);
                } catch (CommandCreationException ex) {
                    theResult = new CommandResult("IWNH1551E", new String[] { // $NON-NLS-1$
                            ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem) + "-" //$NON-NLS-1$
                                    + ESSElementCreator.getLssElementID(boxName, targetLogicalSubsystem),
                            getHardwareLocationAlias(), ex.getMessage() });
                    Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
                    return theResult;
                }
                // A builder that returns no CCWs without throwing is reported as IWNH1217E,
                // carrying the numeric command code from the flags.
                if (command == null) {
                    theResult = new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand()) }); //$NON-NLS-1$
                    Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
                    return theResult;
                }
                // prepCCW is honoured only when the CCWs had to be built here on the first pass.
                // If ccws was passed in, the command is sent even when prepCCW is true.
                if (prepCCW) {
                    Log.exit(this, "fcCommand", "returning CCW"); //$NON-NLS-1$ //$NON-NLS-2$
                    return new CCWBufferResult(command);
                }
            }

            Log.info(this, METHOD + PARMS, "retryAttempt: " + retryAttempt); //$NON-NLS-1$

            long commandRuntime1 = System.currentTimeMillis();
            FlashCopyResult ccwResult = (FlashCopyResult) apiClient.invokeCommand(command);
            long commandRuntime2 = System.currentTimeMillis();
            totalRuntime += commandRuntime2 - commandRuntime1;

            // Only filter / strip out the volumes that return good results
            // on non-final attempt for the generation of the CommandResult objects
            if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
                commandBuffer.addResults(ccwResult);
            }
            else {
                // On the last permitted attempt the forcing variant is used instead of the
                // filtering one, so the returns from this attempt are recorded even for volumes
                // that still did not succeed, and analyzeCCWResults below sees them.
                commandBuffer.addResultsForce(ccwResult);
            }

            // Leaving here when nothing remains skips the pause, so a fully successful attempt
            // returns at once.
            if (commandBuffer.getRemainingSize() == 0) {
                break;
            }

            // Clearing the command makes every later attempt rebuild its CCWs from commandBuffer's
            // source and target IDs. The passed-in ccws are therefore sent at most once.
            command = null;
            if (commandBuffer.isClusterLSSRedrive()) {
                // ccwLssDeviceType was computed once before the loop and is not recomputed after
                // this reconfiguration, so rebuilt CCWs keep the original device type.
                runClusterLSSConfig();
            }
            try {
                // An interrupt during the pause is only logged and the retries carry on.
                // Thread.sleep clears the thread's interrupt status when it throws, so callers do
                // not see that status afterwards.
                sleep(LONG_BUSY_RETRY_SLEEP_MS);
            } catch (InterruptedException e) {
                Log.exception(this, METHOD + PARMS, e);
            }
        }

        // Analyze the returned results.
        StringBuffer returnCodeTracer = new StringBuffer();
        // The original sourceVolumeID is passed here, not the remaining subset, so results are
        // keyed by the caller's full volume list.
        theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null);
        Log.exit(this, METHOD + PARMS, new StringBuffer("Result=").append(theResult.toString()) //$NON-NLS-1$
                .append(", CommandRuntime=").append(totalRuntime) //$NON-NLS-1$
                .append(", Trace=").append(traceBuffer.toString()) //$NON-NLS-1$
                .append(", ReturnCodes=").append(returnCodeTracer) //$NON-NLS-1$
                .toString());

        return theResult;
    }

    /**
     * Performs flash copy operations
     *
     * @param flags flags
     * @param boxName the name of the box
     * @param sourceLogicalSubsystem 1-dimensional array of sources logical subsystem ids
     * @param sourceVolumeID 2-dimensional array of volumes assigned to each source logical subsystem
     * @param targetLogicalSubsystem 1-dimensional array of target logical subsystem ids
     * @param targetVolumeID 2-dimensional array of volumes assigned to each target logical subsystem
     * @return the command result
     */
    @Deprecated
	public CommandResult fcCommand(final FCFlags flags, final String boxName, final int[] sourceLogicalSubsystem,
            final int[][] sourceVolumeID, final int[] targetLogicalSubsystem, final int[][] targetVolumeID) {
        // The bitmap is read directly rather than through getESSConfig and getVolumeDeviceType, so
        // overrides of those hooks do not apply here.
        ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();

        // Get the length of the main array
        int arrLen = sourceLogicalSubsystem.length;

        // Go through the input arrays to build a log trace and get the current device configuration
        StringBuffer pairTrace = new StringBuffer();
        int volumeCount = 0;
        int[] ccwLssDeviceType = new int[arrLen];
        // Validation stops at the first bad LSS index and returns before anything is sent.
        // targetLogicalSubsystem and targetVolumeID need at least as many entries as
        // sourceLogicalSubsystem.
        for (int i = 0; i < arrLen; i++) {
            // Validate input
            if (sourceVolumeID[i] == null) {
                return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (targetVolumeID[i] == null) {
                return new CommandResult("IWNH1210E", new String[] { "targetVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (sourceVolumeID[i].length == 0) {
                return new CommandResult("IWNH1212E", new String[] { "sourceVolumeID[" + i + "]" }); //$NON-NLS-1$
            }
            else if (sourceVolumeID[i].length != targetVolumeID[i].length) {
                return new CommandResult("IWNH1211E", new String[] { "sourceVolumeID[" + i + "]", "targetVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Build the log trace
            int volumeArrLen = sourceVolumeID[i].length;
            for (int v = 0; v < volumeArrLen; v++) {
                volumeCount++;
                pairTrace.append('[').append(i).append("]=") //$NON-NLS-1$
                        .append(new ESSVolumeIdentification(boxName, sourceLogicalSubsystem[i], sourceVolumeID[i][v]).toString()).append("->") //$NON-NLS-1$
                        .append(new ESSVolumeIdentification(boxName, targetLogicalSubsystem[i], targetVolumeID[i][v]).toString());
            }

            // Get the volume device type
            int volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem[i]);
            if (volDeviceType < 0) {
                CommandResult theResult = new CommandResult("IWNH1039E", new String[] { ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem[i]), // $NON-NLS-1$
                        getHardwareLocationAlias() });
                HWLog.log.exit(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer("Result=").append(theResult).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                return theResult;
            }

            // Get the CCW LSS Device type
            ccwLssDeviceType[i] = LSSConfig.getCcwLssDeviceType(volDeviceType);
        }

        StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$
                .append(") Command Information: boxName=").append(boxName) //$NON-NLS-1$
                .append(", flags=").append(flags.toString()) //$NON-NLS-1$
                .append(", pairTrace=").append(pairTrace.toString()); //$NON-NLS-1$
        HWLog.log.entry(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", traceBuffer.toString());

        // A slot stays null when its CCWs could not be built. The whole array is still sent, and
        // results for null slots are ignored below.
        CCWBuffer[] command = new CCWBuffer[arrLen];
        CommandResult[] theResultArray = new CommandResult[arrLen];
        for (int i = 0; i < arrLen; i++) {
            try {
                // This form always builds with sequence 0.
                command[i] = ESSCcwBuilder.fcCommand(flags, boxName, sourceLogicalSubsystem[i], sourceVolumeID[i],
                        targetLogicalSubsystem[i], targetVolumeID[i], ccwLssDeviceType[i], 0);
            }
            catch (CommandCreationException ex) {
                theResultArray[i] = new CommandResult("IWNH1551E", new String[] { // $NON-NLS-1$
                        ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem[i]) + "-" //$NON-NLS-1$
                                + ESSElementCreator.getLssElementID(boxName, targetLogicalSubsystem[i]),
                        getHardwareLocationAlias(), ex.getMessage() });
                HWLog.log.trace(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(theResultArray[i]).toString());
                continue;
            }

            if (command[i] == null) {
                theResultArray[i] = new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand()) }); //$NON-NLS-1$
                HWLog.log.trace(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(theResultArray[i]).toString());
            }
        }

        long commandRuntime1 = System.currentTimeMillis();
        // Unlike the single-LSS form, this call is made once, with no long-busy retry.
        CCWReturn[] ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();

        // Analyze the returned results.
        StringBuffer returnCodeTracer = new StringBuffer();
        // Sized to the total number of volumes; for example, two LSSs with 3 and 4 volumes give 7.
        List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);
        boolean commandSuccessful = true;
        for (int i = 0; i < arrLen; i++) {
            if (command[i] == null) {
                // No command could be built for this source logical subsystem,
                // so set it as a bad result
                buildResultObjects(theResultArray[i], boxName, sourceLogicalSubsystem[i], sourceVolumeID[i], returnCodeTracer, volumeResultList);
                commandSuccessful = false;
            }
            else {
                theResultArray[i] = analyzeCCWResults(ccwResult[i], boxName, sourceLogicalSubsystem[i], sourceVolumeID[i], null, returnCodeTracer, volumeResultList);
                // Only message key IWNH1000I counts as success for an LSS.
                if (!theResultArray[i].getMsgKey().equals("IWNH1000I")) { //$NON-NLS-1$
                    commandSuccessful = false;
                }
            }
        }

        // On success the default result is returned with no per-volume list. On any failure the
        // list holds every volume, including those from LSSs that succeeded.
        CommandResult overallResult = new CommandResult();
        if (!commandSuccessful) {
            overallResult.setMsgKey("IWNH1001E"); //$NON-NLS-1$
            overallResult.setInserts(new String[0]);
            // Report the flattened per-volume results
            overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
        }

        HWLog.log.exit(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer("Result=") //$NON-NLS-1$ //$NON-NLS-2$
                .append(overallResult.toString()).append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1) //$NON-NLS-1$
                .append(", Trace=").append(traceBuffer.toString()) //$NON-NLS-1$
                .append(", ReturnCodes=").append(returnCodeTracer) //$NON-NLS-1$
                .toString());
        return overallResult;
    }


	/******************************PPRC Commands*****************************/
	
    protected int resolveSSIDAcrossClients(String boxName, int lss, int originalSSID)
    {
    	// The cast assumes the hardware layer is always an ESSHardwareLayer; any other layer type
    	// fails here with ClassCastException.
    	return ((ESSHardwareLayer) getHardwareLayer()).resolveSSID(boxName, lss, originalSSID);
    }
    
    public int resolveSSID(String boxName, int lss, int originalSSID){
    	String METHOD = "resolveSSID";
    	// A negative value means no SSID was found for this box and LSS. In that case the caller's
    	// SSID is kept.
    	int newSSID = getESSStateMonitor().findSSID(boxName, lss, this);
		if (newSSID < 0)
		{
			Log.error(this, METHOD, "Could not resolve an SSID, will just use the one that was passed in.");
			return originalSSID;
		}
		else if (newSSID != originalSSID)
		{
			// Both branches return newSSID; the warning is logged only when it differs from the
			// SSID passed in.
			Log.warning(this, METHOD, "The SSID has probably changed, going to use: "+newSSID+" instead of "+ boxName + " lss " + lss + " orginal " + originalSSID);
			return newSSID;
		}
		return newSSID;
    }
	
	/**
	 * This method will execute a PPRC failover, pause, resume, or fail of specified source volume IDs on the given LSS.
	 *
	 * @param flags A bit map of all valid pprc options.
	 * @param sourceBoxName The name of the box from which you want to execute this command
	 * @param sourceLogicalSubsystem The Logical Subsystem you want to run these commands from
	 * @param sourceSSID The Subsystem ID of the sourceLogicalSubsystem
	 * @param sourceVolumeID An array of the volume ids to run command against
	 * @param targetBoxName The box name of the target storage system
	 * @param targetLogicalSubsystem The logical subsystem at the target storage system
	 * @param targetSSID The Subsystem ID of the target LSS
	 * @param targetVolumeID The target volume id
	 *
	 * @return The result object detailing which volume ids were successful and which failed along with return codes.
	 */
	public CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int sourceLogicalSubsystem,
									 int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		// sourceVolumeID and targetVolumeID get processed separately for the StringBuffers
		// then added once the overall StringBuffer is completed.
		// This will give more readable trace entries for high volume PPRC commands.
		int arrLen = sourceVolumeID.length;
		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();
		// targetVolumeID must be at least as long as sourceVolumeID, because it is indexed by the
		// same i. Unlike the multi-LSS overload, this method does not validate its arrays.
		for (int i = 0; i < arrLen; i++)
		{
			sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(',');
			targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(',');
		}
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).
								   append(") Command Information: sourceBoxName=").append(sourceBoxName).
								   append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
								   append(", sourceSSID=").append(sourceSSID).
								   append(", targetBoxName=").append(targetBoxName).
								   append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
								   append(", targetSSID=").append(targetSSID).
								   append(", flags=").append(flags.toString()).
								   append(", sourceVolumeIDs=").append(sourceVolumes.toString()).
								   append(", targetVolumeIDs=").append(targetVolumes.toString());
        HWLog.log.entry(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", traceBuffer.toString());

		ESSConfig essBitmap = getESSConfig();
		int volDeviceType;
		// When option 1 is set, the device type comes from the target LSS; otherwise it comes from
		// the source LSS. In both cases an unknown LSS is reported against the source LSS.
		if (flags.hasOption(1)) volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, targetBoxName, targetLogicalSubsystem);
		else volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceLogicalSubsystem);
		// A negative device type means the LSS was not found in the configuration. The method
		// returns before any SSID is resolved or any command is sent.
		if (volDeviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem), getHardwareLocationAlias()});
			HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
        // Updating the sourceSSID and targetSSID before the loop, as they should not change there.
        sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
        targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);
        long totalRuntime = 0;
        // Creating an ESSCommandBuffer object to assist us processing the results of the command.
        ESSCommandBuffer commandBuffer = new ESSCommandBuffer(sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
		// Each attempt rebuilds the CCW from the volume IDs the command buffer currently returns,
		// not from the caller's arrays. The results recorded by addResults decide what is sent
		// again.
		for(int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", "retryAttempt: " + retryAttempt);
			// Building the CCW Buffer
			CCWBuffer command = null;
		    try
		    {
		        command = ESSCcwBuilder.pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
		                    		  	   	    	commandBuffer.getSourceVolumeID(), targetBoxName, targetLogicalSubsystem, targetSSID,
		                    		  	   	    	commandBuffer.getTargetVolumeID(), ccwLssDeviceType);
		    }
		    catch (CommandCreationException ex) {
		        CommandResult theResult = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem)+"-"+
		        			              				                               ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem), getHardwareLocationAlias(), ex.getMessage()});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		        return theResult;
		    }
		    if (command == null)
		    {
		        CommandResult theResult = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		        return theResult;
		    }
		    // Issuing the command
		    long commandRuntime1 = System.currentTimeMillis();
		    PPRCResult ccwResult = (PPRCResult) apiClient.invokeCommand(command);
		    long commandRuntime2 = System.currentTimeMillis();
		    // Only time spent inside invokeCommand is counted, so the 2 second pauses are left out
		    // of CommandRuntime.
		    totalRuntime += (commandRuntime2 - commandRuntime1);
		    // Final iteration, if we have not succeeded by now then we probably won't.
			// Let's process the result immediately rather than check for success in the ESSCommandBuffer object again.
			if (retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS - 1)) { // Normal case: retryAttempt starts at 0, so the last attempt is one less than the maximum
				commandBuffer.addResults(ccwResult);
			} else { // Last attempt
				commandBuffer.addResultsForce(ccwResult);
			}
			// If we don't have anything remaining to process then we're done. Analyze results.
			if (commandBuffer.getRemainingSize() == 0) break;
			
			// Refresh the cluster LSS configuration before redriving.
			if (commandBuffer.isClusterLSSRedrive())
			{
				// The cluster LSS configuration is refreshed before the pause, so the next attempt
				// builds its command against the refreshed state.
				runClusterLSSConfig();
			}
			// If we made it here, then we have an incomplete result.  We'll redrive.
			try
			{
				sleep(LONG_BUSY_RETRY_SLEEP_MS);
			}
			catch (InterruptedException e)
			{
				// An interrupt only cuts the pause short. The interrupt is logged and the next
				// attempt still runs.
				HWLog.log.exception(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", e);
			}
		}
		// If we made it here, then we have either iterated and processed however many attempts or we have gotten success results.
		StringBuffer returnCodeTracer = new StringBuffer();
		// analyzeCCWResults will generalize the results so that we can understand at the object level.  IWNH1000I, IWNH1001E, etc.
		CommandResult theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), sourceBoxName, sourceLogicalSubsystem,
											  		sourceVolumeID, null, returnCodeTracer, null);
		// Trace Information.
        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer("Result=").append(theResult.toString()).append(", CommandRuntime=").append(totalRuntime).append(", Trace=").append(traceBuffer.toString()).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
	}
	
	/**
	 * This method will execute a PPRC failover, pause, resume, or fail of specified source volume IDs on the given LSS.
	 *
	 * @param flags A bit map of all valid pprc options.
	 * @param sourceBoxName The name of the box from which you want to execute this command
	 * @param sourceLogicalSubsystem The Logical Subsystem you want to run these commands from
	 * @param sourceSSID The Subsystem ID of these LSS's
	 * @param sourceVolumeID An array of the volume ids to run command against
	 * @param targetBoxName The box name of the target storage system
	 * @param targetLogicalSubsystem The logical subsystem at the targer storage system
	 * @param targetSSID The Subsystem ID of each target LSS
	 * @param targetVolumeID The target volume ids
	 *
	 * @return The result object detailing which volume ids were successful and which failed along with return codes.
	 */
	public CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int[] sourceLogicalSubsystem, int[] sourceSSID, int[][] sourceVolumeID,
									 String targetBoxName, int[] targetLogicalSubsystem, int[] targetSSID, int[][] targetVolumeID)
	{
		// Gathering information necessary for logging/trace.
		// More than one loop through the arrays as we need a count for our ArrayList further down
		// and also need counts to validate the size of targetVolumeID.
		ESSConfig essBitmap = getESSConfig();
		// Every other array parameter is indexed by the same position i, so each must have at
		// least arrLen entries.
		int arrLen = sourceLogicalSubsystem.length;
		StringBuffer pairTrace = new StringBuffer();
		// Count of all volumes.  Used as an initial size for the Collection that tracks individual command results.
		int volumeCount = 0;
		int[] ccwLssDeviceType = new int[arrLen];
		for(int i = 0; i < arrLen; i++)
		{
			//Validation:
			if(sourceVolumeID[i] == null) return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID["+i+"]"});
			// The null checks must come before the length checks that dereference these arrays.
			// These early returns skip the entry and exit trace.
			if(targetVolumeID[i] == null) return new CommandResult("IWNH1210E", new String[]{"targetVolumeID["+i+"]"});
			if(sourceVolumeID[i].length == 0) return new CommandResult("IWNH1212E", new String[]{"sourceVolumeID["+i+"]"});
			// An empty target array is rejected here because its length differs from the non-empty
			// source array checked just above.
			if(sourceVolumeID[i].length != targetVolumeID[i].length) return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID["+i+"]", "targetVolumeID["+i+"]"});
			int volumeArrLen = sourceVolumeID[i].length;
			for (int v = 0; v < volumeArrLen; v++)
			{
				volumeCount++;
				// The LSS index i is repeated for every volume pair of that LSS; the volume index
				// v is not written.
				pairTrace.append('[').append(i).append("]=").append(new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem[i], sourceVolumeID[i][v]).toString()).append("->").append(new ESSVolumeIdentification(targetBoxName, targetLogicalSubsystem[i], targetVolumeID[i][v]).toString());
			}
			int volDeviceType;
		    if (flags.hasOption(1)) volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, targetBoxName, targetLogicalSubsystem[i]);
		    else volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceLogicalSubsystem[i]);
		    // The first LSS with an unknown device type stops the whole request, and nothing is
		    // sent for any LSS.
		    if (volDeviceType < 0)
		    {
		        CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]), getHardwareLocationAlias()});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer("Result=").append(theResult).toString());
		        return theResult;
		    }
		    ccwLssDeviceType[i] = LSSConfig.getCcwLssDeviceType(volDeviceType);
		}
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
						   .append("sourceBoxName=").append(sourceBoxName)
						   .append(", targetBoxName=").append(targetBoxName)
						   .append(", flags=").append(flags.toString())
						   .append(", pairTrace=").append(pairTrace.toString());
        HWLog.log.entry(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", traceBuffer.toString());
        // End building/gathering trace information.
        // Building and issuing the api calls.
		long totalRuntime = 0;
		// Creating ESSCommandBuffer objects to assist us processing the results of the command.
        ESSCommandBuffer[] commandBuffers = new ESSCommandBuffer[arrLen];
        // Creating an array of CommandResult objects to track the success and failures of the commands for each sourceLSS.
        CommandResult[] theResultArray = new CommandResult[arrLen];
        // If the command fails to be created for the given LSS.
        // This will also flag that we have already created a result and do not need to call analyzeCCWResults with the CCW Returns.
        boolean[] failedCommandCreation = new boolean[arrLen];
        // Initializing our command buffers.
		for(int i = 0; i < arrLen; i++)
		{
			// This overwrites the caller's sourceSSID and targetSSID arrays in place, so after the
			// call the caller holds the resolved SSIDs and not the ones it passed in.
			sourceSSID[i] = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i]);
			targetSSID[i] = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem[i], targetSSID[i]);
			commandBuffers[i] = new ESSCommandBuffer(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i], sourceVolumeID[i], targetBoxName, targetLogicalSubsystem[i], targetSSID[i], targetVolumeID[i]);
		}
		// Now that we know the command buffers are initialized, we attempt to send off the commands.
		
		for(int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", "retryAttempt: " + retryAttempt);
			// A fresh array is built for every attempt. Entries stay null for LSSs that are
			// finished or whose command could not be built, and those LSSs are not sent.
			CCWBuffer[] command = new CCWBuffer[arrLen];
			for(int i = 0; i < arrLen; i++) {
				// In case we re-attempt this command due to a partial failure, any LSS that previously succeeded will not be re-attempted.
				if (commandBuffers[i].getRemainingSize() == 0) command[i] = null;
				else {
					try {
						command[i] = ESSCcwBuilder.pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i],
										  				   commandBuffers[i].getSourceVolumeID(),targetBoxName, targetLogicalSubsystem[i], targetSSID[i],
										  				   commandBuffers[i].getTargetVolumeID(), ccwLssDeviceType[i]);
					} catch (CommandCreationException ex) {
						theResultArray[i] = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i])+"-"+
											   									ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem[i]), getHardwareLocationAlias(), ex.getMessage()});
						// This is logged as trace and not as exit, because the remaining LSSs are
						// still processed in this attempt.
						failedCommandCreation[i] = true;
						HWLog.log.trace(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResultArray[i]).toString());
						continue;
					}
					if (command[i] == null) {
						// A null command or a build failure sets this flag. The final analysis then
						// builds this LSS's volume results from theResultArray[i] and does not read
						// its CCW returns.
						failedCommandCreation[i] = true;
						theResultArray[i] = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});
						HWLog.log.trace(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResultArray[i]).toString());
					}
				}
			} // END GATHERING COMMAND BUFFERS.  Ready to invoke command.
		    long commandRuntime1 = System.currentTimeMillis();
		    // The returned array lines up with command by index, so ccwResult[i] belongs to LSS i.
		    CCWReturn[] ccwResult = apiClient.invokeCommand(command);
		    long commandRuntime2 = System.currentTimeMillis();
		    totalRuntime += (commandRuntime2 - commandRuntime1);
		    // Flags to be set within the following loop.
		    boolean isClusterLSSRedrive = false;
		    // finished starts true and is cleared only by an LSS that returned a result and still
		    // has volumes left. An LSS whose return is null cannot force another attempt, so the
		    // loop also ends when every return is null.
		    boolean finished = true;
		    
		    for (int i = 0; i < arrLen; i++) {
		    	CCWReturn ccwReturn = ccwResult[i];
		    	// A null return, such as for an LSS that was not sent, leaves that LSS's buffer
		    	// and the attempt flags unchanged.
		    	if (null != ccwReturn) {
					// Final iteration, if we have not succeeded by now then we probably won't.
					// Let's process the result immediately rather than check for success in the ESSCommandBuffer object again.
					if (retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS - 1)) commandBuffers[i].addResults(ccwReturn);
					else commandBuffers[i].addResultsForce(ccwReturn);
					// Setting flags for each of the indexes.
					if (commandBuffers[i].getRemainingSize() != 0) finished = false;
					if (commandBuffers[i].isClusterLSSRedrive()) isClusterLSSRedrive = true;
		    	} // If null != ccwResult[i]	
		    } // FOR EACH LSS (for commandBuffers).
			// If we don't have anything remaining to process for any LSS then we're done. Analyze results.
			if (finished) break;
			// We have LSS's remaining to redrive.
			if (isClusterLSSRedrive)
			{
				runClusterLSSConfig();
			}
			// Now that we've verified we want to continue, we'll wait for a moment and then iterate.
			try
			{
				sleep(LONG_BUSY_RETRY_SLEEP_MS);
			}
			catch (InterruptedException e)
			{
				HWLog.log.exception(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", e);
			}
		} // RETRY LOOP.
		// If we made it here, then we have either iterated and processed however many attemps or we have gotten success results.
		StringBuffer returnCodeTracer = new StringBuffer();
		// Per volume results.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);
		// Presume success unless not.
		boolean commandSuccessful = true;
		for(int i = 0; i < arrLen; i++)
		{
			// analyzeCCWResults will generalize the results so that we can understand at the object level.  IWNH1000I, IWNH1001E, etc.
			if (failedCommandCreation[i]) {
				// CommandResults are taken care of above.
				// Create and add the Volume level results directly.
				buildResultObjects(theResultArray[i], sourceBoxName, sourceLogicalSubsystem[i], sourceVolumeID[i], returnCodeTracer, volumeResultList);
				commandSuccessful = false;
			} else {
				theResultArray[i] = analyzeCCWResults(commandBuffers[i].getCcwReturn(), sourceBoxName, sourceLogicalSubsystem[i],
								  			  		  sourceVolumeID[i], null, returnCodeTracer, volumeResultList);
				// Any LSS whose result is not IWNH1000I marks the whole request as failed.
				if (!theResultArray[i].getMsgKey().equals("IWNH1000I")) commandSuccessful = false;
			}
		}
		// On success the caller gets a default CommandResult with no message key or inserts set
		// here. The per-volume list is attached only when some LSS failed.
		CommandResult overallResult = new CommandResult();
		if (!commandSuccessful) {
			overallResult.setMsgKey("IWNH1001E");
			// The overall failure carries no inserts; the details are in the per-volume results.
			overallResult.setInserts(new String[]{});
			overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
		}
		// Trace Information.
        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer("Result=").append(overallResult.toString()).append(", CommandRuntime=").append(totalRuntime).append(", Trace=").append(traceBuffer.toString()).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return overallResult;
	}
	/******************************PPRC Commands*****************************/
	
	/**************************FREEZE/THAW Commands**************************/
	
	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID)
	{
        // This passes no prebuilt CCW buffer, prepCCW false and sequence 0 to the full overload.
        return freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, null, false, 0);
	}
	
	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, CCWBuffer ccws, boolean prepCCW, int sequence)
	{
		// The source box is passed as the target box, with target LSS and SSID of 0.
		return freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceBoxName, 0, 0, ccws, prepCCW, sequence);
	}
	
	/**************************FREEZE/THAW Commands**************************/

	
	/**
	 * <p>
	 * Executes a FreezeThaw command between an source and target LSS to
	 * issue all appropriate freeze and thaw CCWs necessary.
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param sourceBoxName BoxName of the source LSS
	 * @param sourceLogicalSubsystem ESS LSS of the source
	 * @param sourceSSID ESS SSID of the source
	 * @param targetBoxName BoxName of the target LSS
	 * @param targetLogicalSubsystem ESS LSS of target
	 * @param targetSSID ESS SSID of the target
	 * @param ccws Pre-built CCWBuffer
	 * @param prepCCW TRUE to cause this method to return cws without fulfilling request
	 * @param sequence Value passed on to the CCW builder
	 * @return the command result
	 */
	public CommandResult freezeThawCommand(FreezeThawFlags flags,
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			int sourceSSID,
			String targetBoxName,
			int targetLogicalSubsystem, 
			int targetSSID,
			CCWBuffer ccws, 
			boolean prepCCW, 
			int sequence) {
		
		final String METHOD = "freezeThawCommand";
		final String PARMS = "(FreezeThawFlags,String,int,int,String,int,int,CCWBuffer,prepCCW)";
		
		StringBuffer traceBuffer;
		
		// Target fields are added to the trace only when a target box name is given.
		if (targetBoxName != null) {
			traceBuffer = 
				new StringBuffer("(").
				append(getHardwareLocation()).
				append(") Command Information: sourceBoxName=").append(sourceBoxName).
				append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
				append(", sourceSSID=").append(sourceSSID).
				append(", targetBoxName=").append(targetBoxName).
				append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
				append(", targetSSID=").append(targetSSID).
				append(", flags=").append(flags.toString()).
				append(", ccws Passed IN=").append(null != ccws ? "Yes" : "No");
		} else {
			traceBuffer = 
				new StringBuffer("(").
				append(getHardwareLocation()).
				append(") Command Information: sourceBoxName=").append(sourceBoxName).
				append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
				append(", sourceSSID=").append(sourceSSID).
				append(", flags=").append(flags.toString()).
				append(", ccws Passed IN=").append(null != ccws ? "Yes" : "No");
		}
			
		Log.entry(this, METHOD + PARMS, traceBuffer.toString());
			
		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		// A caller-supplied buffer is executed as is. The lookup check, SSID translation, build
		// and prepCCW shortcut below are all skipped, but the looked-up device address is still
		// used to read sense data.
		CCWBuffer command = ccws;

		if (null == ccws) {
			/*
			 * Since this command is being invoked, we are responsible for creating it
			 * as well as executing it
			 */
			if (deviceAddress < 0) {
				
				// Without a device address no command can be built, so the method returns before
				// any SSID translation.
				CommandResult theResult = new CommandResult(
						"IWNH1552E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
								getHardwareLocationAlias()});

				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			/*
			 * Check if translation is needed for the SSIDs
			 */
			sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
			if (targetBoxName != sourceBoxName) {
				targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);
			}
			
			/*
			 * Build the command, checking for complex flag combinations
			 */
			try {
				command =
					ESSCcwBuilder.freezeThawCommand(flags, 
							sourceBoxName, sourceLogicalSubsystem, sourceSSID,
							targetBoxName, targetLogicalSubsystem, targetSSID, 
							deviceAddress,
							sequence);
			} catch (CommandCreationException ex) {

				CommandResult theResult = new CommandResult(
						"IWNH1551E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem) +
								"-" +
								ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem),
								getHardwareLocationAlias(),
								ex.getMessage()});
				
				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			// The builder can return null instead of throwing; the command number from the flags
			// becomes the message insert.
			if (command == null) {

				CommandResult theResult = new CommandResult(
						"IWNH1217E", 
						new String[] {Integer.toString(flags.getCommand())});
				
				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			// prepCCW only takes effect when this method built the buffer; with a passed-in buffer
			// the command is always executed.
			if (prepCCW) {
				/*
				 * Return the command for the caller's use
				 */
				Log.exit(this, METHOD, "returning CCW");
				// Returning here happens before execution, so no path change event is posted.
				return new CCWBufferResult(command);
			}
		}

		
		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************
		long commandRuntime1 = System.currentTimeMillis();		
			// The cast expects the API to return a PPRCResult for a freeze/thaw buffer; any other
			// result type throws ClassCastException. The runtime figures cover only this call.
			PPRCResult ccwResult = (PPRCResult) 
				apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();		
		// *******************************************************************
		// END EXECUTE THE COMMAND
		// *******************************************************************

		StringBuffer returnCodeTracer = new StringBuffer();
		
		CommandResult theResult = new CommandResult();
		// Only a non-null result with a nonzero return code takes the error branch.
		if (null != ccwResult && ccwResult.getReturnCode() != 0) {

			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			// Sense data is looked up by device address, so this must be the same address the
			// command was built for.
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, 
				ccwResult.getReturnCode(),
				ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
				senseData);
		
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			
			theResult.setByteArrayReturnInfo(senseData);
			
			returnCodeTracer.append(senseDataStr).append('|');
		}
		else {
			/*
			 * Report the path change back to all registered listeners, only if
			 * the command was a freeze (command 1)
			 */
			if (flags.getCommand() == 1) {
				// Create the event
				PathChangeEvent pathEvent = new PathChangeEvent(
					2,
					new ESSPathIdentification(
						sourceBoxName, sourceSSID, sourceLogicalSubsystem, targetBoxName, targetSSID, targetLogicalSubsystem),
					1);

				// Post the event
				EventService.postEvent(new PathChangeBulkEvent(new PathChangeEvent[]{pathEvent}));
			}
		}

		HWLog.log.exit(this, METHOD + PARMS, 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCodes=").append(returnCodeTracer).
			toString());
		return theResult;
	}

	/**
	 * <p>
	 * Executes a FreezeThaw command to multiple source to multiple target LSS targets with one API call
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param sourceBoxName BoxName of the source LSSs
	 * @param sourceLogicalSubsystem Array of ESS LSSs of the sources
	 * @param sourceSSID Array of ESS SSIDs of the sources
	 * @param targetBoxName Array of BoxNames of the target LSS. A value of <code>null</code> will cause an IPPRC error to be returned
	 * @param targetLogicalSubsystem Array of ESS LSSs of targets
	 * @param targetSSID Array of ESS SSIDs of the targets
	 * @return the overall command result
	 */
	public CommandResult freezeThawCommand(FreezeThawFlags flags,
			String sourceBoxName, 
			int[] sourceLogicalSubsystem, 
			int[] sourceSSID,
			String[] targetBoxName,
			int[] targetLogicalSubsystem, 
			int[] targetSSID) {
			
		// Every parallel array is indexed by the length of the source LSS array, so each of the
		// others must be at least this long. With zero pairs an empty command array is still
		// handed to the API and the default result is returned.
		int arrLen = sourceLogicalSubsystem.length;
		StringBuffer pairTrace = new StringBuffer();
		
		// Exit immediately on a missing target box name.
		int volumeCount = 0;
		
		// This pass runs before any device lookup or entry trace, so one null target box name
		// rejects the whole request with nothing issued and nothing logged.
		for (int i = 0; i < arrLen; i++) {
			// target Box name cannot be null
			if (targetBoxName[i] == null) {
				return new CommandResult("IWNH1210E", new String[] {"targetBoxName[" + i + "]"});
			}
			
			pairTrace.append('[').append(i).append("]=").
				append(ESSElementCreator.getLssElementKey(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i])).
				append("->").
				append(ESSElementCreator.getLssElementKey(targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i]));
		}
		
		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: sourceBoxName=").append(sourceBoxName).
			append(", flags=").append(flags.toString()).
			append(", pairTrace=").append(pairTrace.toString());
			
		HWLog.log.entry(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", traceBuffer.toString());
			
		
		// Initialize the command and result arrays
		CCWBuffer[] command = new CCWBuffer[arrLen];
		CommandResult[] theResultArray = new CommandResult[arrLen];
		
		int[] deviceAddresses = new int[arrLen];

		/*
		 * Check parameters and build the command
		 */
		for (int i = 0; i < arrLen; i++) {

			// Each pair is checked on its own; a pair that fails lookup or build does not stop the
			// others from being built and sent.
			deviceAddresses[i] = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem[i], this);
			
			if (deviceAddresses[i] < 0) {
				
				theResultArray[i] = new CommandResult(
						"IWNH1552E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]),
								getHardwareLocationAlias()});

				HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
					new StringBuffer(traceBuffer.toString()).
					append(", Result=").append(theResultArray[i]).
					toString());
				
			}
			else {
				
				// Check if translation is needed for the SSIDs
				sourceSSID[i] = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i]);
				// The caller's SSID arrays are overwritten in place with the resolved values.
				targetSSID[i] = resolveSSIDAcrossClients(targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i]);

				try {
					command[i] =
						ESSCcwBuilder.freezeThawCommand(flags, 
								sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i],
								targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i], 
								deviceAddresses[i],
								0);
				} 
				catch (CommandCreationException ex) {

					theResultArray[i] = new CommandResult(
							"IWNH1551E", 
							new String[] {
									ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]) +
									"-" +
									ESSElementCreator.getLssElementID(targetBoxName[i], targetLogicalSubsystem[i]),
									getHardwareLocationAlias(),
									ex.getMessage()});
						
					HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResultArray[i]).
						toString());
					
					// Skipping the null check below keeps the build error in theResultArray[i]
					// from being overwritten with IWNH1217E, since command[i] stays null after the
					// exception.
					continue;
				}
					
				if (command[i] == null) {
					theResultArray[i] = new CommandResult(
							"IWNH1217E", 
							new String[] {Integer.toString(flags.getCommand())});

					HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResultArray[i]).
						toString());
				}
			}
		}

		// *******************************************************************
		// EXECUTE THE COMMANDS
		// *******************************************************************

		long commandRuntime1 = System.currentTimeMillis();
		// One API call carries the whole array, null slots included; the results are read back by
		// the same index as the commands.
		CCWReturn[] ccwResult = 
				apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();

		// *******************************************************************
		// END EXECUTE THE COMMANDS
		// *******************************************************************

		/*
		 * Now examine the return code of each command.
		 */
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);

		boolean commandSuccessful = true;

		for (int i = 0; i < arrLen; i++) {

			// A pair that never ran adds its earlier error result with no device addresses.
			if (command[i] == null) {
				// Copy the error results from before to the array of volume results
				buildResultObjects(theResultArray[i], sourceBoxName, sourceLogicalSubsystem[i], new int[0], returnCodeTracer, volumeResultList);
				commandSuccessful = false; // we got a failure, so no need to check for this one
			}
			else {

				theResultArray[i] = analyzeCCWResults(ccwResult[i], sourceBoxName, sourceLogicalSubsystem[i], new int[]{deviceAddresses[i]}, null, returnCodeTracer, volumeResultList);

				// Any key other than IWNH1000I on an executed pair marks the whole request as
				// failed.
				if (! theResultArray[i].getMsgKey().equals("IWNH1000I")) {
					commandSuccessful = false;
				}
			}
		} // end for (all commands)

		// On success this stays a default result. On any failure it carries IWNH1001E and the
		// per-volume results gathered from both branches of the loop above.
		CommandResult overallResult = new CommandResult();

		if (! commandSuccessful) {
			overallResult.setMsgKey("IWNH1001E");
			overallResult.setInserts(new String[0]);
			overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
		}

		HWLog.log.exit(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
			new StringBuffer("Result=").append(overallResult.toString()).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", Trace=").append(traceBuffer.toString()).
			append(", ReturnCodes=").append(returnCodeTracer).
			toString());
		
		return overallResult;
	}

	/**
	 * <p>
	 * Adds a freeze heartbeat mapping for a source and target LSS
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param heartbeatName Name of the heartbeat mapping on the device
	 * @param sourceBoxName BoxName of source ESS
	 * @param sourceLogicalSubsystem Source LSS
	 * @param sourceSSID SSID of the source LSS
	 * @param targetBoxName BoxName of target ESS
	 * @param targetLogicalSubsystem Target LSS
	 * @param targetSSID SSID of the target LSS
	 * @return the command result
	 */
	public CommandResult startFreezeHeartbeat(FreezeThawFlags flags,
			String heartbeatName, 
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			int sourceSSID,
			String targetBoxName,
			int targetLogicalSubsystem, 
			int targetSSID) {

		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: heartbeatName=").append(heartbeatName).
			append(", sourceBoxName=").append(sourceBoxName).
			append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
			append(", sourceSSID=").append(sourceSSID).
			append(", targetBoxName=").append(targetBoxName).
			append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
			append(", targetSSID=").append(targetSSID).
			append(", flags=").append(flags.toString());
			
		HWLog.log.entry(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", traceBuffer.toString());

		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		// The method returns here before SSID translation or any device call.
		if (deviceAddress < 0) {
			
			CommandResult theResult = new CommandResult(
					"IWNH1552E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
							getHardwareLocationAlias()});

			HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}

		/*
		 * Check if translation is needed for the SSIDs
		 */
		sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
		// Unlike the single freeze/thaw, both SSIDs are always resolved here.
		targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);

		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************

		long commandRuntime1 = System.currentTimeMillis();
		DualCommandResult hbResult;
		// Command creation happens inside the API call, so its failure is caught around the call
		// itself; the end time is not taken on that path.
		try {
			hbResult = 
				apiClient.addHeartbeatMapping(
					heartbeatName, 
					flags.getAllOptionsArray(),
					CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem, sourceSSID,
					CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem, targetSSID, 
					deviceAddress);
		}
		catch (CommandCreationException ex) {

			HWLog.log.exception(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)",ex);

			CommandResult theResult = new CommandResult(
					"IWNH1551E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem) +
							"-" +
							ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem),
							getHardwareLocationAlias(),
							ex.getMessage()});
				
			HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}
		
		long commandRuntime2 = System.currentTimeMillis();
		
		// *******************************************************************
		// END EXECUTE THE COMMAND
		// *******************************************************************

		CommandResult theResult = 
			buildHeartbeatResult(hbResult, sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);

		HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCode[0]=").append(hbResult.getReturnCodeCluster0()).
			append(", ReturnCode[1]=").append(hbResult.getReturnCodeCluster1()).
			toString());
		
		return theResult;
	}

	/**
	 * <p>
	 * Removes a freeze heartbeat mapping for a source and target LSS
	 * </p>
	 * 
	 * @param heartbeatName Name of the heartbeat mapping on the device
	 * @param sourceBoxName BoxName of source ESS
	 * @param sourceLogicalSubsystem Source LSS
	 * @param targetBoxName BoxName of target ESS
	 * @param targetLogicalSubsystem Target LSS
	 * @return the command result
	 */
	public CommandResult stopFreezeHeartbeat(String heartbeatName, 
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			String targetBoxName,
			int targetLogicalSubsystem) {

		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: heartbeatName=").append(heartbeatName).
			append(", sourceBoxName=").append(sourceBoxName).
			append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
			append(", targetBoxName=").append(targetBoxName).
			append(", targetLogicalSubsystem=").append(targetLogicalSubsystem);
			
		HWLog.log.entry(this,"stopFreezeHeartbeat(String,String,int,String,int)", traceBuffer.toString());

		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		if (deviceAddress < 0) {
			
			CommandResult theResult = new CommandResult(
					"IWNH1552E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
							getHardwareLocationAlias()});

			HWLog.log.exit(this,"stopFreezeHeartbeat(String,String,int,String,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}

		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************
		long commandRuntime1 = System.currentTimeMillis();
		// Removal takes no SSIDs or flags, so no SSID translation comes before it.
		DualCommandResult hbResult = 
				apiClient.removeHeartbeatMapping(
					heartbeatName, 
					CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem,
					CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem, 
					deviceAddress);
		long commandRuntime2 = System.currentTimeMillis();
		//*******************************************************************
		// END EXECUTE THE COMMAND
		//*******************************************************************

		CommandResult theResult = 
			buildHeartbeatResult(hbResult, sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
		
		HWLog.log.exit(this,"stopFreezeHeartbeat(String,String,int,String,int)", 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCode[0]=").append(hbResult.getReturnCodeCluster0()).
			append(", ReturnCode[1]=").append(hbResult.getReturnCodeCluster1()).
			toString());
		
		return theResult;
	}
		
	/*                                       
	 * Evaluates the cluster return codes of a heartbeat map/unmap command.
	 * If the command failed, an error result is returned that holds one
	 * result per cluster. */

	protected final CommandResult buildHeartbeatResult(DualCommandResult hbResult, 
			String sourceBoxName,
			int sourceLogicalSubsystem,
			String targetBoxName,
			int targetLogicalSubsystem) {
		// Build the overall result object
		CommandResult theResult = new CommandResult();
		// Only the combined return code decides failure, and the cluster codes are looked at only
		// then. On success the default result is returned with no per-cluster results.
		if (hbResult.getReturnCode() != 0) {
			theResult.setMsgKey("IWNH1001E");
			theResult.setInserts(new String[0]);

			// Create the overall result array
			CommandResult[] resultArr = new CommandResult[2];
			// The array is attached before it is filled; the entries below are set through the
			// same reference.
			theResult.setTheResults(resultArr);

			// Create the cluster-level result for each cluster
			resultArr[0] = 
				buildClusterResultForHeartbeat(hbResult.getReturnCodeCluster0(), 0, sourceBoxName,
						sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
			// Index 1 holds cluster 1, matching the cluster number passed in, so the result
			// positions line up with the clusters.
			resultArr[1] = 
				buildClusterResultForHeartbeat(hbResult.getReturnCodeCluster1(), 1, sourceBoxName,
						sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
		}
		return theResult;
	}
	
	private CommandResult buildClusterResultForHeartbeat(int hwReturnCode, int clusterNum, String sourceBoxName, 
			int sourceLogicalSubsystem, String targetBoxName, int targetLogicalSubsystem) {
		// A cluster with return code 0 gets a result holding just that code, with no message key
		// set here.
		CommandResult result = new CommandResult(hwReturnCode);
		if (hwReturnCode != 0) {
			// Build the LSS/LSS display string
			String sourceIdentifier = 
				ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem);
			String targetIdentifier = 
				ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem);
		
			// Return code 0xB5 has a dedicated message
			if (hwReturnCode == 0xB5) {
				// Inserts go in the order source LSS, hardware location alias, target LSS, cluster
				// number.
				result.setMsgKey("IWNH1570E");
				String[] inserts = 
					new String[] {
						sourceIdentifier, 
						getHardwareLocationAlias() ,
						targetIdentifier,
						String.valueOf(clusterNum)};
				result.setInserts(inserts);
			}
			else {
				// Other nonzero codes go through the shared message mapping with no sense data.
				setMessageKey(result, hwReturnCode, sourceIdentifier, null);
			}
		}
		
		return result;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// END OF FREEZE HEARTBEAT MANAGEMENT CODE
	////////////////////////////////////////////////////////////////////////////////////////////////


	public CommandResult pathCommandBulk(PathFlags flags, Collection<ESSPathIdentification> thePaths) throws CSMException {

		// This client does not support bulk path commands; every call throws.
		throw new CSMException("Operation Not Supported");
	}	


	public CommandResult pathCommand( PathFlags flags, ESSPathIdentification thePath )
	{
		final String METHOD = "pathCommand(PathFlags, ESSPathIdentification)";

		StringBuffer buffer = new StringBuffer();
		buffer.append( "(" ).append( getHardwareLocation() ).append( ") Command Information: thePath=" ).append(
				thePath.getPathString() ).append( ", flags= " ).append( flags.toString() );
		Log.entry( this, METHOD, buffer.toString() );

		// The result to be returned to the caller
		CommandResult theResult = new CommandResult();

		// The write lock keeps out all path queries and every other path change until the finally
		// block releases it. It is held across the hardware command, the retry waits and the
		// database update.
		pathLock.writeLock().lock();

		String establishPathForSessName = flags.getSessionName();
		String establishPathForSeqName = flags.getSequenceName();
		
		try
		{
			long totalTime = 0;
			int deviceAddress = 0;
			CCWReturn ccwResult = null;
			
			// Every attempt looks up the device address, decides the CG option, resolves SSIDs and
			// rebuilds the command again. If all attempts stay long busy, the last ccwResult is
			// still judged below.
			for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
			{
				Log.debug(this, METHOD, "retryAttempt: " + retryAttempt);
				deviceAddress = getESSStateMonitor().findLssDeviceAddress( thePath.getSourceBoxName(),
						thePath.getSourceLSS(), this );
				// A negative address means no device exists on the source LSS to carry the
				// command, so the method fails before anything is sent.
				if ( deviceAddress < 0 )
				{
					// could not find a device to issue the command to, so return a failure result
					theResult = new CommandResult( "IWNH1552E", new String[] {
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							getHardwareLocationAlias() } );

					Log.exit( this, METHOD, buffer + ", Result=" + theResult );

					return theResult;
				}

				// link type option: 3 for path type 1, otherwise 2
				if ( thePath.getPathType() == 1 )
				{
					flags.addOption( 3 );
				}
				else
				{
					flags.addOption( 2 );
				}
				
				// if no controlgroup bit (option 1) has been explicitly set and this is not a remove (command 0), check it out ...
				if (!flags.hasOption(1) && flags.getCommand() != 0) 
				{
					Log.info(this, "pathCommand", "Path being created is specifying no CG bit -> sourceBox: " + thePath.getSourceBoxName() + " sourceLSS: " 
							+ thePath.getSourceLSS() + " targetBox: " + thePath.getTargetBoxName() + " targetLSS: " + thePath.getTargetLSS());

					// lookup the drivers using the paths between this source and target lss
					String driverQ1 = "%:" + thePath.getSourceBoxName() + "%:" + thePath.getSourceLSS() + "::%" + thePath.getTargetBoxName() + "%:" + thePath.getTargetLSS();
					// The second pattern swaps source and target, so drivers are found whichever
					// way their sequence runs. For source box B1 LSS 4 and target box B2 LSS 5,
					// the patterns are "%:B1%:4::%B2%:5" and "%:B2%:5::%B1%:4".
					String driverQ2 = "%:" + thePath.getTargetBoxName() + "%:" + thePath.getTargetLSS() + "::%" + thePath.getSourceBoxName() + "%:" + thePath.getSourceLSS();
					Collection<DriverLocal> driverCollection = Repository.driver.findAllDrivers(driverQ1, driverQ2);
					boolean needCGOn = false;

					// The scan stops at the first driver that needs the CG bit. An exception from
					// one driver is logged and that driver is skipped, so it cannot block the path
					// command.
					for (DriverLocal driver : driverCollection) {
						try {
							// if driver is in the same session/seq as the path being established, it should not prevent 
							// the other drivers and paths from having the CG turned on ...
							StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
							// A driver in the same session and sequence as the path being
							// established never forces the CG bit on.
							boolean thisDriver = isDriverInSameSessionAndSequence(driver, establishPathForSessName, establishPathForSeqName);
							
							// there is a driver currently using this path -- check out if we need to turn the cg bit on
							if (!thisDriver)
							{	
								// Only sequences that still have shadowing pairs and a base copy
								// type of "MM" or "HSIB" can require the CG bit.
								SequenceInfo si = sm.getSequenceInfo(driver.getSequenceName());
								if (si != null && Repository.pair.findNumPairsInSequenceByShadowing(driver.getSessionName(), driver.getSequenceName(), true)>0)
								{
									if ("MM".equals(si.getBaseCopyType()) || "HSIB".equals(si.getBaseCopyType()))
									{
										boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(driver.getSessionName(), driver.getSequenceName());
										ESSBaseDriver ebd = (ESSBaseDriver) driver.getCgInfo();
										
										// With sequenceDirection true, the driver's source must
										// match this path's source. With it false, the sequence
										// runs reversed, so the driver's source is compared with
										// this path's target.
										if ((sequenceDirection && ebd.compareSourceBoxAndLSS(thePath.getSourceBoxName(), thePath.getSourceLSS())) ||
												(!sequenceDirection && ebd.compareSourceBoxAndLSS(thePath.getTargetBoxName(), thePath.getTargetLSS())))
										{
											Log.info(this, "pathCommand", "we found a driver that requires the cg bit: " + 
													driver.getSessionName() + ":" + driver.getDriverName());
											needCGOn = true;
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							Log.exception(this, "exception processing drivers to determine cg setting for path", e);
						}
					}
					
					if (needCGOn)
						flags.addOption(1);
				}
				
				/*
				 * Check with SSID Resolution Service for SSID changes
				 */
				String sourceBoxName = thePath.getSourceBoxName();
				int sourceLSS = thePath.getSourceLSS();
				int currentSourceSSID = thePath.getSourceSSID();
				// The resolved SSIDs are written back into thePath, so the caller's object carries
				// them after the call. They are also what the command and the database update use.
				int resolvedSourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLSS, currentSourceSSID);
				thePath.setSourceSSID(resolvedSourceSSID);
				
				String targetBoxName = thePath.getTargetBoxName();
				int targetLSS = thePath.getTargetLSS();
				int currentTargetSSID = thePath.getTargetSSID();
				int resolvedTargetSSID = resolveSSIDAcrossClients(targetBoxName, targetLSS, currentTargetSSID);
				thePath.setTargetSSID(resolvedTargetSSID);
				
				CCWBuffer command = null;
				// build the command buffer based on the command type in the path flags (1 = establish, 0 = remove)
				try
				{
					if ( flags.getCommand() == 1 )
					{
						int[] sourcePorts = thePath.getPathSourcePorts();
						if ( sourcePorts == null || sourcePorts.length == 0 )
						{
							// An establish without source ports goes to the matching processor,
							// and its result is returned as is. The retry loop, database update
							// and event posting here are skipped.
							return pathMatchingProcessor.establishPath( flags, thePath );
						}
	
						// The eight-port conversion runs on this copy, and the establish command
						// takes its target ports from the copy rather than from thePath.
						ESSPathIdentification modifiedPath = new ESSPathIdentification( thePath );
						
						handleEightPortSupport(modifiedPath);
	
						// Build the command.
						command = new PathEstablish( flags.getAllOptionsArray(), Long.parseLong( modifiedPath
								.getSourceWWNN() ), modifiedPath.getSourceLSS(), modifiedPath.getSourceSSID(), Long
								.parseLong( modifiedPath.getTargetWWNN() ), modifiedPath.getTargetLSS(), modifiedPath
								.getTargetSSID(), sourcePorts, modifiedPath.getPathTargetPorts(), deviceAddress );
					}
					else if ( flags.getCommand() == 0 )
					{
						command = new PathRemove( flags.getAllOptionsArray(), Long
								.parseLong( thePath.getSourceWWNN() ), thePath.getSourceLSS(), thePath.getSourceSSID(), Long
								.parseLong( thePath.getTargetWWNN() ), thePath.getTargetLSS(), thePath.getTargetSSID(), deviceAddress );
					}
					else
					{
						// Any command other than 1 or 0 is rejected before anything is sent to the
						// hardware.
						theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags
								.getCommand() ) } );
	
						Log.exit( this, METHOD, buffer + ", Result=" + theResult );
	
						return theResult;
					}
				}
				catch (CommandCreationException ex)
				{
					// if there is any problem with the CCWBuffer itself, e.g. invalid source or target wwnn,
					// won't have a return code and will need to throw an exception, so catch it ...
					theResult = new CommandResult( "IWNH1551E", new String[] { thePath.toString(),
							getHardwareLocationAlias(),
							ex.getMessage() } );
					Log.exit( this, METHOD, buffer + ", Result=" + theResult);
					return theResult;
				}
	
				long commandRuntime1 = System.currentTimeMillis();
	
				// Issue the command.
				ccwResult = apiClient.invokeCommand(command);
	
				long commandRuntime2 = System.currentTimeMillis();
				// Runtime adds up over all attempts and excludes the sleeps, so the logged
				// CommandRuntime covers only hardware time.
				totalTime += (commandRuntime2 - commandRuntime1);
				
				ESSCommandBuffer ecb = new ESSCommandBuffer();
				
				// extract the device addresses that have long busy on them
				List<Integer> volumesWithLongBusy = ecb.extractVolumesWithLongBusySense(ccwResult);
				// A null or empty list means no device reported long busy, so this attempt's
				// result is final.
				if (null == volumesWithLongBusy || volumesWithLongBusy.size() == 0)
				{
					// if we don't have long busy on any of the devices within this command
					// get out of this for loop and proceed
					break;
				} else
				{
					// When the sense data asks for a cluster LSS redrive, the configuration is
					// rerun before the next attempt.
					if (ecb.isClusterLSSRedrive())
					{
						runClusterLSSConfig();
					}
					// else we know we have a longbusy response
					// so sleep for 2 seconds and try again ...
					try
					{
						// An interruption only cuts the wait short. The loop still goes on to the
						// next attempt.
						this.sleep(LONG_BUSY_RETRY_SLEEP_MS);
					} catch (InterruptedException e)
					{
						Log.exception(this, METHOD, e);
					}
				}
			}
			
			StringBuffer returnCodeTracer = new StringBuffer();
			
			// if there is any failure anywhere, then return at this point and not update the database since
			// we do not know what has failed
			if (ccwResult != null && ccwResult.getReturnCode() != 0)
			{
				// With a nonzero return code, the database is not touched and no event is posted,
				// because it is unknown what part failed. The sense data is read for the single
				// device the command was addressed to.
				theResult.setCommandReturnCode(ccwResult.getReturnCode());
	
				// single server addressable
				byte[] senseData = ccwResult.getSenseData(deviceAddress);
	
				// set the message key based on the return code from the server command
				setMessageKey(theResult, ccwResult.getReturnCode(), thePath.toString(), senseData);
	
				String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
				theResult.setStringReturnCode(senseDataStr);
				theResult.setByteArrayReturnInfo(senseData);
	
				returnCodeTracer.append(senseDataStr).append('|');
			}
			else 
			{
				// Only commands 1 and 0 reach this point. Command 1 records and announces an
				// establish, and command 0 destroys the database path and posts event 2.
				if (flags.getCommand() == 1)
				{
					// A database failure here is only logged. The establish is still reported as
					// successful and the event is still posted.
					try
					{
						// update the information for the initial establish.
						ESSPathManagement.updatePath( thePath, this.getHardwareLocation(), true );
					}
					catch ( Exception ex )
					{
						Log.error( this, METHOD, new StringBuffer("Unable to update the path in the database: ").append(ex.getMessage()).toString() );
						Log.exception( this, METHOD, ex );
					}
		
					// Publish the path change event (1 = established).
					EventService.postEvent( new PathChangeBulkEvent( new PathChangeEvent[] { new PathChangeEvent(
							1, thePath, thePath.getNumberOfPaths() ) } ) );
		
					// Set the 'success' message.
					theResult.setMsgKey( "IWNH1620I" );
					// The first insert is the number of source ports, so 4 source ports give "4".
					theResult.setInserts( new String[] { Integer.toString( thePath.getPathSourcePorts().length ),
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							ESSElementCreator.getLssElementID( thePath.getTargetBoxName(), thePath.getTargetLSS() ) } );
				}
				else
				{
					// remove the path from the database
					ESSPathManagement.destroyPath(thePath, this.getHardwareLocation());
		
					// Publish the path change event (2 = destroyed).
					EventService.postEvent( new PathChangeBulkEvent( new PathChangeEvent[] { new PathChangeEvent(
							2, thePath, thePath.getNumberOfPaths() ) } ) );
		
					// Set the 'success' message.
					theResult.setMsgKey( "IWNH1621I" );
					theResult.setInserts( new String[] {
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							ESSElementCreator.getLssElementID( thePath.getTargetBoxName(), thePath.getTargetLSS() ) } );
				}
			}
	
			Log.exit( this, METHOD, buffer + ", Result=" + theResult + ", CommandRuntime=" + totalTime + ", ReturnCodes=" + returnCodeTracer);
	
			return theResult;
			
		} finally { 
			// release the write lock
			pathLock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only when both the session name and the sequence name match. A null driver
	 * counts as not matching.
	 */
	private boolean isDriverInSameSessionAndSequence(DriverLocal driver, String establishPathForSessName, String establishPathForSeqName) {
		if (driver == null)
			return false;
		
		if ((driver.getSessionName().equals(establishPathForSessName)) && driver.getSequenceName().equals(establishPathForSeqName))
			return true;
		return false;
	}
	/**
	 * Rewrites the target ports only when the target is found in the element catalog, its
	 * manufacturer is "IBM", and the source box lacks the eight-port feature code. In every other
	 * case the ports are left as they are.
	 */
	private void handleEightPortSupport(ESSPathIdentification thePath)
	{
		final String METHOD = "handleEightPortSupport()";
		Log.entry(this, METHOD);
		
		int[] targetPorts = thePath.getPathTargetPorts();
		FeatureCodeServiceLocator serviceLocator = FeatureCodeServiceLocator.getInstance();
		
		//determine box type for target
		String realName = ESSElementCreator.getEssElementID(thePath.getTargetBoxName());
		ElementCatalogResult res = ECMgr.getInstance().getElement(realName, false);
		// If the catalog lookup fails or returns nothing, the ports are sent unchanged.
		if (res.isSuccessful() && 
				res.getEntities().length > 0)
		{
			// only IBM targets are checked against the source's feature codes
			if ("IBM".equals(((Element)res.getEntities()[0]).getManufacturer()))
			{
		
				// check the source and see if the feature code is installed
				ESSFeatureCodeService featureCodeService = (ESSFeatureCodeService) serviceLocator
						.getFeatureCodeService(thePath.getSourceBoxName());
				
				// if the 8-port switch is not on ...
				if (!featureCodeService.isFeatureCodeInstalled(new EightPortFeatureCodeService()))
				{
					// convert any target port whose low nibble is above 3
					for (int tgtIndex = 0; tgtIndex < targetPorts.length; tgtIndex++)
					{
						int targetPort = targetPorts[tgtIndex];
						
						// Only ports whose low nibble is 4 to F are moved. For example 0x0005 +
						// 0x7fc = 0x0801 and 0x0004 becomes 0x0800, while 0x0003 stays unchanged.
						if ((targetPort & 0xF) > 3)
						{
							// port is in the upper half, offset it by 0x7fc
							targetPorts[tgtIndex] = targetPort + 0x7fc;
							Log.debug(this, METHOD, "Converted port at index " + tgtIndex + " number " + Integer.toHexString(targetPort)
									+ " to " + targetPorts[tgtIndex]);
						}
						else
						{
							targetPorts[tgtIndex] = targetPort;
						}
					}

					// set the new target port information back into the pathIdentification object
					thePath.setPathPorts(thePath.getPathSourcePorts(), targetPorts);
				}
			}
			else
			{
				Log.debug(this, METHOD, "Manufacturer was: " + ((Element)res.getEntities()[0]).getManufacturer());
			}
		}
		
		Log.exit(this, METHOD);
	}

	/*
	 * No longer supported; always returns an error result.
	 */
	@Deprecated
	public CommandResult pathCommand( PathFlags flags, String sourceBoxName, ESSPathIdentification[] thePaths )
	{
		return new CommandResult( "IWNH1006E", new String[] { "pathCommand" } );
	}

	/**
	 * Takes no pathLock, so this single-path query can run while a path command is in progress.
	 */
	public ESSPathStateResult queryPathState( ESSPathIdentification thePath )
	{
		HWLog.log.entry(this, "queryPathState(ESSPathIdentification)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering parameters: thePath=")
				.append(thePath.getPathString()).toString() );

		long commandRuntime1 = System.currentTimeMillis();

		ESSPathStateResult theResult = pathStateProcessor.queryPathState( thePath );
				
		// write out the list of any paths as a trace buffer
		StringBuffer pathTraceResult = new StringBuffer();
		
		ESSPathIdentification[] pathList = theResult.getThePaths();
		
		if (pathList != null)
			for (int i=0; i < pathList.length; i++)
				pathTraceResult.append(pathList[i].getPathString()).append("|");

		HWLog.log.exit( this, "queryPathState(ESSPathIdentification)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Exiting parameters: thePath=")
				.append(thePath.toString()).append(", Resulting Paths=").append(pathTraceResult.toString())
				.append(", theResult=").append(theResult).append("; runtime=").append(System.currentTimeMillis() - commandRuntime1).toString() );
		
		return theResult;
	}
	
	/**
	 * Like queryPathState, this takes no pathLock.
	 */
	public ESSPathStateResult queryPathStateESSNI( String connectionLocation, ESSPathIdentification thePath )
	{
		final String METHOD = "queryPathStateESSNI";
		HWLog.log.entry( this, METHOD, 
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering parameters: thePath=")
				.append(thePath.getPathString()).append(", connectionLocation=").append(connectionLocation).toString() );

		long commandRuntime1 = System.currentTimeMillis();

		ESSPathStateResult theResult = pathStateProcessor.queryPathStateESSNI( connectionLocation, thePath );

		// write out the list of any paths as a trace buffer
		StringBuffer pathTraceResult = new StringBuffer();
				
		ESSPathIdentification[] pathList = theResult.getThePaths();

		if (pathList != null)
			for (int i=0; i < pathList.length; i++)
				pathTraceResult.append(pathList[i].getPathString()).append("|");
		
		HWLog.log.exit( this, METHOD,
				new StringBuffer("(").append(getHardwareLocation()).append(") Exiting parameters: thePath=")
				.append(thePath.toString()).append(", Resulting Paths=").append(pathTraceResult.toString())
				.append(", theResult=").append(theResult).append("; runtime=").append(System.currentTimeMillis()-commandRuntime1).toString() );
		
		return theResult;
	}
	
	/**
	 * The read lock lets several queries run together, but each one waits while pathCommand holds
	 * the write lock.
	 */
	public ESSPathStateResult queryAllPaths()
	{
		HWLog.log.entry( this, "queryAllPaths()",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering Method to query all paths").toString() );
			
		// represents two things
		// 1) we cannot have path related changes occur while query the state of paths, at the same time we must allow multiple queries to occur at the same time.
		// 2) we cannot have path related changes occur while making path related changes
		pathLock.readLock().lock();
		
		try {
		
			ESSPathStateResult theResult = pathStateProcessor.queryAllPaths();
			
			int pathLen = 0;
			StringBuffer pathTraceResult = new StringBuffer();
			if (theResult.getThePaths() != null)
			{
				pathLen = theResult.getThePaths().length;
				for (int i = 0; i < pathLen; i++)
				{
					// Null entries in the result are skipped when building the trace.
					if (theResult.getThePaths()[i] != null)
						pathTraceResult.append(theResult.getThePaths()[i].getPathString()).append("|");
				}
			}
			
			HWLog.log.exit( this, "queryAllPaths()",
					new StringBuffer("(").append(getHardwareLocation()).append(") Exiting Method with ").append(pathLen)
					.append(" paths; ").append(", Resulting Paths=").append(pathTraceResult.toString())
					.append(", TheResult=").append(theResult).toString() );
			return theResult;
			
		} finally {
			pathLock.readLock().unlock();
		}
	}
	
	public ESSPathStateResult queryAllPaths(int sourceLSS) {
		HWLog.log.entry( this, "queryAllPaths(int)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering Method to query all paths: sourceLSS=").append(sourceLSS).toString() );
		
		// represents two things
		// 1) we cannot have path related changes occur while query the state of paths, at the same time we must allow multiple queries to occur at the same time.
		// 2) we cannot have path related changes occur while making path related changes
		pathLock.readLock().lock();
		
		try {
			ESSPathStateResult theResult = pathStateProcessor.queryAllPaths(sourceLSS);
			
			int pathLen = 0;
			StringBuffer pathTraceResult = new StringBuffer();
			
			if (theResult.getThePaths() != null)
			{
				pathLen = theResult.getThePaths().length;
				for (int i = 0; i < pathLen; i++)
				{
					if (theResult.getThePaths()[i] != null)
						pathTraceResult.append(theResult.getThePaths()[i].getPathString()).append("|");
				}
			}
			
			HWLog.log.exit( this, "queryAllPaths(int)",
					new StringBuffer("(").append(getHardwareLocation()).append(") Exiting Method with ").append(pathLen)
					.append(" paths; sourceLSS=").append(sourceLSS).append(", Resulting Paths=")
					.append(pathTraceResult.toString()).append(", TheResult=").append(theResult).toString() );
			
			return theResult;
		
		} finally {
			pathLock.readLock().unlock();
		}
	}
	
	@Override
	public GenericPathStateResult queryAllGenericPaths() 
	{
		HWLog.log.entry( this, "queryAllGenericPaths()",
				new StringBuffer("(").append(getHardwareLocation()).append(")) Entering Method...").toString() );

		// This message key and its inserts are only a starting value. Both are replaced by those
		// of the ESS query result.
		GenericPathStateResult theResult = new GenericPathStateResult("IWNH1000I", new String[0]);
		
		// lock them down;
		pathLock.readLock().lock();
		
		try
		{
			ESSPathStateResult essPathResult = pathStateProcessor.queryAllPaths();

			// get the list of ess paths
			ESSPathIdentification[] thePaths = essPathResult.getThePaths();

			int numberPathsReturned = 0;
			if (thePaths != null)
			{
				int arrLen = thePaths.length;
				List<GenericPathIdentification> genPathList = new ArrayList<GenericPathIdentification>(arrLen);
				
				for (int i = 0; i < arrLen; i++)
				{
					if (thePaths[i] != null)
						genPathList.addAll(Arrays.asList(ESSPathStateProcessor.buildGenericPath(thePaths[i])));
				}
				
				
				numberPathsReturned = genPathList.size();
				// generate paths as a list of generic paths
				theResult.setThePaths(genPathList.toArray(new GenericPathIdentification[numberPathsReturned]));
			}
			
			// copy the message key and inserts of the ess result
			theResult.setMsgKey( essPathResult.getMsgKey() );
			theResult.setInserts( essPathResult.getInserts() );

			// add the failure results into this output ...
			ESSPathStateResult[] failureReports = essPathResult.getTheResults();
			if (failureReports != null)
			{
				int arrLen = failureReports.length;
				List<GenericPathStateResult> failureList = new ArrayList<GenericPathStateResult>(arrLen);
				
				for (int i = 0; i < arrLen; i++)
				{
					// Each failure report keeps only its message key and inserts.
					GenericPathStateResult failureResult = new GenericPathStateResult(failureReports[i].getMsgKey(), failureReports[i].getInserts());
					failureList.add(failureResult);
				}
								
				theResult.setFailureReport(failureList.toArray(new GenericPathStateResult[arrLen]));
			}
			
			HWLog.log.exit( this, "queryAllGenericPaths()",
					new StringBuffer("(").append(getHardwareLocation()).append(") TheResult=").append(theResult).toString() );
		}
		finally
		{
			// release the read lock
			pathLock.readLock().unlock();
		}
			
		return theResult;
	}

	
	/**
	 * Query one or more candidate paths information on what paths or types of paths we can
	 * establish between LSSes.
	 *
	 * @param pathType		 PathType using ESSPathType values. For PPRC path, 
	 * 						 create a PRIMARYPPRCPATH, for Asynchronous PPRC, create
	 * 						 ASYNCPPRCCONTROLPATH
	 * @param sourceBoxName  Source Machine BoxName of ESS/DS as string in CCWUtils.buildCCWBoxName(machinetype, plant, name) format
	 * @param sourceLSS      Source LSS
	 * @param sourceSSID     Source SSID
	 * @param sourceWWNN     Source WWNN of source ESS/DS
	 * @param targetBoxName  Target Machine BoxName of ESS/DS as string in CCWUtils.buildCCWBoxName(machinetype, plant, name) format
	 * @param targetLSS      Target LSS
	 * @param targetSSID     Target SSID
	 * @param targetWWNN     Target WWNN of target ESS/DS
	 * @return Instance of QueryCandidatePathsResult
	 */
	public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
	{
		// This is pure delegation, with none of the entry and exit tracing the command methods do.
		return pathStateProcessor.queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);		
	}

	/**
	 * Query the Consistency Group Timeout settings Value.
	 * @param essName    Ess this LSS is on
	 * @param lssNumber  LSS Number to use.
	 * @return Instance of ConsistencyGroupTimeoutResult
	 */
	public ConsistencyGroupTimeoutResult queryConsistencyGroupSetting(String essName, int lssNumber)
	{
		return new ConsistencyGroupTimeoutResult("IWNH1006E",new String[] {"queryConsistencyGroupSetting"});
	}
	
	/**
	 * Set the Consistency Group Timeout settings Value.
	 * @param essName    Ess this LSS is on
	 * @param lssNumber  LSS Number to use.
	 * @param timeoutValue  Timeout Setting
	 * @return Instance of ConsistencyGroupTimeoutResult
	 */
	public ConsistencyGroupTimeoutResult setConsistencyGroupSetting(String essName, int lssNumber, int timeoutValue)
	{
		return new ConsistencyGroupTimeoutResult("IWNH1006E",new String[] {"setConsistencyGroupSetting"});

	}
	
	/**
	 * This command allows to establish, term, or change setting on a session. 
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number
	 * @param essName     		EssName this Command Prefered LSS is on.
	 * @param lssNumber        	Prefered LSS Number to use. LSS used for the command.
	 * @param ssid             	SSID.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid)
	{

		// The trace is built first so that every exit log, including early failures, repeats the
		// full input, with LSS and SSID in hex. flags must be non-null.
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("essName=").append(essName)
		.append(", lssNumber=0x").append(Integer.toHexString(lssNumber))
		.append(", ssid=0x").append(Integer.toHexString(ssid))
		.append(", sessionNumber=").append(sessionNumber)
		.append(", flags=").append(flags.toString());
		
		HWLog.log.entry(this, "manageSession(ManageSessionFlags,int,String,int,int)", traceBuffer.toString());
				
		/*
		 * Get the Prefered Device Address from the LSS.
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber,this);
		
		// A negative address means no device was found on the LSS. The call returns before
		// building a command.
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		
		/*
		 * Get Device Type from the main bitmap.
		 */
		ESSConfig essBitmap = getESSConfig();
		// The device type is read from the cached configuration. A negative value means the LSS
		// type is unknown, and nothing is sent.
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
		if (deviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}

		// The CCW device type code is 2 for CKD and changes to 3 only when the LSS type is fixed
		// block.
		int ccwDeviceType = 2;  // CKD
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
		{
			ccwDeviceType = 3;  // FB
		}		

		CCWBuffer command = null;
		
		try
		{
			
			// The command code is added to the option set before getAllOptionsArray is read, so it
			// is encoded in the command. This changes the caller's flags object.
			flags.addOption(flags.getCommand());
			
			// Codes 0 and 1 build the same command and differ only in the options array. Any other
			// code is rejected with IWNH1217E before anything is sent.
			if (flags.getCommand() == 0)
			{
				/*
				 * Run Establish Session.
				 */
				command = new ManagePPRCSession(flags.getAllOptionsArray(),
												CCWUtils.parseEssName(essName),
												lssNumber,
												ccwDeviceType,
												sessionNumber,
												deviceAddress);		
				
			}
			else if (flags.getCommand() == 1)
			{
				command = new ManagePPRCSession(flags.getAllOptionsArray(),
										CCWUtils.parseEssName(essName),
										lssNumber,
										ccwDeviceType,
										sessionNumber,
										deviceAddress);		
			}
			else
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
				HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;			
			}			
		}
		catch (CommandCreationException ex)
		{
			CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias(), ex.getMessage()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
				
		// The runtime measures only invokeCommand and is reported in the exit trace.
		long commandRuntime1 = System.currentTimeMillis();
		CCWReturn ccwResult = apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();
		StringBuffer	returnCodeTracer = new StringBuffer();

		// When the return code is 0 this default result is returned, and no sense data is read.
		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			// Sense data is read for the same device address the command was sent to.
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			// Each sense string ends with '|' in the exit trace.
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}
	
	
	/**
	 * This command allows to add Members to a Session (previously established by manageSession). 
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number 
	 * @param essName     		EssName this Command Prefered LSS is on.
	 * @param lssNumber        	Prefered LSS Number to use. LSS used for the command.
	 * @param ssid             	Source SSID.
	 * @param volumeNumbers	    Source Volumes to be used.
	 * @param tgtESSName		Target EssName.
	 * @param tgtLSSNumber		Target LSS Number. 
	 * @param tgtVolumeNumbers  Target Volumes to be used.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String essName, int lssNumber, int ssid, int[] volumeNumbers, String tgtESSName, int tgtLSSNumber, int[] tgtVolumeNumbers)
	{

		// volumeNumbers must be non-null. An empty array is allowed here.
		int arrLen = volumeNumbers.length;		
		StringBuffer volumes = new StringBuffer();		
		for (int i=0; i < arrLen; i++)		
			volumes.append('[').append(i).append("]=").append(volumeNumbers[i]).append(',');
		
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("srcESSName=").append(essName)
		.append(", srclssNumber=0x").append(Integer.toHexString(lssNumber))
		.append(", tgtESSName=").append(tgtESSName)
		.append(", tgtLSSNumber=0x").append(Integer.toHexString(tgtLSSNumber))
		.append(", ssid=0x").append(Integer.toHexString(ssid))
		.append(", sessionNumber=").append(sessionNumber)
		.append(", flags=").append(flags.toString())
		.append(", volumes=").append(volumes.toString());
		
		// Target volumes are traced only when option 4 is set. They are indexed by the source
		// array length, so a failure while listing them is logged and the trace goes on without
		// them instead of ending the call.
		if (flags.hasOption(4))
		{
			try
			{
				StringBuffer tgtVolumes = new StringBuffer();		
				for (int i=0; i < arrLen; i++)
					tgtVolumes.append('[').append(i).append("]=").append(tgtVolumeNumbers[i]).append(',');
				
				traceBuffer.append(", tgtVolumes=").append(tgtVolumes.toString());
			}
			catch (Exception e)
			{
				HWLog.log.exception(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", e);
			}
			
		}
		
		HWLog.log.entry(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", traceBuffer.toString());
			
		
		/*
		 * Get the Prefered Device Address: the first source volume, else one from the LSS.
		 */
		int deviceAddress = -1;
		// A volume number is used directly as the device address. For example, volumeNumbers
		// {0x10, 0x11} addresses the command to 0x10 and reads sense data for 0x10. Only an empty
		// array falls back to the LSS lookup.
		if (volumeNumbers.length > 0)
		{
			deviceAddress = volumeNumbers[0];
		}
		else
			deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
		
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}		
		
		/*
		 * Get Device Type from the main bitmap.
		 */
		ESSConfig essBitmap = getESSConfig();
		// The device type comes from the LSS, not from the chosen volume.
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
		if (deviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}

		int ccwDeviceType = 2;  // CKD
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
		{
			ccwDeviceType = 3;  // FB
		}		

		CCWBuffer command = null;
		
		try
		{
			
			flags.addOption(flags.getCommand());
			
			// As in manageSession, codes 0 and 1 share one constructor call, and other codes are
			// rejected before sending.
			if (flags.getCommand() == 0)
			{
				command = new ManagePPRCSessionMembers(flags.getAllOptionsArray(),
													   CCWUtils.parseEssName(essName),
													   lssNumber,
													   ccwDeviceType,
													   sessionNumber,
													   volumeNumbers,
													   deviceAddress,
													   CCWUtils.parseEssName(tgtESSName),
													   tgtLSSNumber,
													   tgtVolumeNumbers);		
				
			}
			else if (flags.getCommand() == 1)
			{
				command = new ManagePPRCSessionMembers(flags.getAllOptionsArray(),
												    CCWUtils.parseEssName(essName),
												    lssNumber,
												    ccwDeviceType,
												    sessionNumber,
												    volumeNumbers,
												    deviceAddress,
												    CCWUtils.parseEssName(tgtESSName),
												    tgtLSSNumber,
												    tgtVolumeNumbers);		
			}
			else
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
				HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;			
			}			
		}
		catch (CommandCreationException ex)
		{
			CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias(), ex.getMessage()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
				
		long commandRuntime1 = System.currentTimeMillis();
		CCWReturn ccwResult = apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();
		StringBuffer	returnCodeTracer = new StringBuffer();

		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}

	
	
	/**
	 * This command manages Asynchronous PPRC environments.
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number
	 * @param masterESS         EssName this Command Prefered LSS is on.
	 * @param masterLSS         Prefered LSS Number to use. LSS used for the command.
	 * @param masterSSID        SSID.
	 * @param controlPath       Control paths to the subordinates.
	 * @param consistencyGroupInterval  Consistency Group Interval.
	 * @param maxXDCCoordinationTime    Max XDC Coordination Time.
	 * @param maxConsistencyGroupDrain  Max Consistency Group Drain.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageAsyncPPRC(ManageAsyncPPRCFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPath, int consistencyGroupInterval, int maxXDCCoordinationTime, int maxConsistencyGroupDrain)
	{

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("sessionNumber=").append(sessionNumber)
		.append(", masterESS=").append(masterESS)
		.append(", masterLSS=0x").append(Integer.toHexString(masterLSS))
		.append(", masterSSID=0x").append(Integer.toHexString(masterSSID))
		.append(", controlPath=").append(controlPath.toString())
		.append(", consistencyGroupInterval=").append(consistencyGroupInterval)
		.append(", maxXDCCoordinationTime=").append(maxXDCCoordinationTime)
		.append(", maxConsistencyGroupDrain=").append(maxConsistencyGroupDrain)
		.append(", flags=").append(flags.toString());

		HWLog.log.entry(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", traceBuffer.toString());
		
		long commandRuntime1 = 0;
		long commandRuntime2 = 0;
		CCWReturn ccwResult = null;
		ESSPathIdentification[] controlPaths;
		try
		{
			// A failure of any kind while converting control paths becomes IWNH1042E, before any
			// device lookup. controlPath must be non-null, since its toString is already used in
			// the trace.
			controlPaths = controlPath.getAllControlPathsAsPaths();
		}
		catch (Exception ex)
		{
			CommandResult theResult = new CommandResult("IWNH1042E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;			
		}

		int arrLen = controlPaths.length;
		int type = 0;
		String plant = "00";
		boolean isEss800Master = false;
		// With no control paths, type stays 0. The master is then treated as an ESS 800 with plant
		// "00", and all the arrays below are empty.
		if (arrLen > 0)
		{
			type = controlPaths[0].getSourceMachineType();
			plant = controlPaths[0].getSourcePlantOfManufacture();
		}
		/*
		 * No machine type: treat the master as an ESS 800.
		 */
		if (0 == type)
		{
			// Plant is forced to "00" whenever type is 0, even if the first path reported a plant.
			plant = "00";
			isEss800Master = true;
		}
		String masterBoxName = CCWUtils.buildCCWBoxName(type, plant, masterESS);
		HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", "masterBoxName=" + masterBoxName + ", type=" + type + ", plant=" + plant + ", masteESS=" + masterESS);

		// These are parallel arrays of length arrLen. Index i of each one comes from control path
		// i.
		int[] masterSSIDArr = new int[arrLen];
		String[] slaveBoxNameArr = new String[arrLen];
		int[] slaveSSIDArr = new int[arrLen];
		int[] slaveLSSArr = new int[arrLen];

		for (int i=0; i < arrLen; i++)
		{
			type = controlPaths[i].getTargetMachineType();
			plant = controlPaths[i].getTargetPlantOfManufacture();

			masterSSIDArr[i] = controlPaths[i].getSourceSSID();
			
			// Under an ESS 800 master, every subordinate box name is also built with type 0 and
			// plant "00", whatever the path reports.
			if (isEss800Master)
			{			
				type = 0;
				plant = "00";
			}
			slaveBoxNameArr[i] = CCWUtils.buildCCWBoxName(type, plant, controlPaths[i].getTargetBoxName());
			HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", "subordBoxName=" + slaveBoxNameArr[i] + ", type=" + type + ", plant=" + plant + ", subordESS=" + controlPaths[i].getTargetBoxName());
			slaveSSIDArr[i] = controlPaths[i].getTargetSSID();
			slaveLSSArr[i] = controlPaths[i].getTargetLSS();
		}
		
		// This address is resolved once, before the retry loop. It is used for every attempt and
		// for reading the sense data afterwards.
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(masterESS, masterLSS, this);
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		
		// Each attempt rebuilds the command and sends it again; the loop ends early once a result
		// carries no long-busy sense. With the default of 10 this means up to 10 invokeCommand
		// calls, and every long-busy result is followed by sleep(2000), including the last one.
		// When the attempts run out, the last result is reported as it stands.
		// MAX_LONG_BUSY_RETRY_ATTEMPTS must be at least 1, or ccwResult stays null.
		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
		{
			HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags", "retryAttempt: " + retryAttempt);

			CCWBuffer command = null;
			
			try
			{
				
				// This runs again on every retry, against the same caller-owned flags object.
				flags.addOption(flags.getCommand());
				
				if ((flags.getCommand() == 1) ||
					(flags.getCommand() == 1))
				{
					/*
					 * Run Start/Resume.
					 */
					command = new StartResumeAXDC(flags.getAllOptionsArray(),
												  masterBoxName,
												  masterLSS,
												  masterSSIDArr,
												  slaveBoxNameArr,
												  slaveLSSArr,
												  slaveSSIDArr,
												  sessionNumber, 
												  consistencyGroupInterval,
												  maxXDCCoordinationTime,
												  maxConsistencyGroupDrain, 
												  deviceAddress);
				}
				else if ((flags.getCommand() == 22) ||
						 (flags.getCommand() == 23) ||
						 (flags.getCommand() == 24))
				{
					/*
					 * Run Pause/Terminate.
					 */
					flags.addOption(flags.getCommand());
					// Code 24 also carries option 23 in the options array.
					if (flags.getCommand() == 24)
					{
						flags.addOption(23);
					}
					command = new PauseTerminateAXDC(flags.getAllOptionsArray(),
													 masterBoxName,
													 masterLSS,
													 masterSSIDArr,
													 slaveBoxNameArr,
													 slaveLSSArr,
													 slaveSSIDArr,
													 sessionNumber, 
													 deviceAddress);

				}
				else
				{
					CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
					HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
					return theResult;			
				}			
			}
			catch (CommandCreationException ex)
			{
				CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias(), ex.getMessage()});
				HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;
			}
			
			commandRuntime1 = System.currentTimeMillis();
			ccwResult = apiClient.invokeCommand(command);
			commandRuntime2 = System.currentTimeMillis();
			
			/*
			 * Check for Long Busy Redrive.
			 */
			ESSCommandBuffer ecb = new ESSCommandBuffer();
			// A null or empty list ends the loop. Any other non-zero return code with no long-busy
			// volumes is therefore final, with no retry.
			List<Integer> volumesWithLongBusy = ecb.extractVolumesWithLongBusySense(ccwResult);
			if (null == volumesWithLongBusy || volumesWithLongBusy.size() == 0)
			{
				break;
			}

			// A cluster LSS redrive reloads the cluster LSS configuration before the next attempt
			// reuses the same box names and device address.
			if (ecb.isClusterLSSRedrive())
			{
				runClusterLSSConfig();
			}
			try
			{
				// An InterruptedException is only logged, and the loop goes on to the next
				// attempt.
				sleep(LONG_BUSY_RETRY_SLEEP_MS);
			}
			catch (InterruptedException e)
			{
				HWLog.log.exception(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", e);
			}
		}
		
		// This assert is checked only when assertions are enabled. Without them, a null here fails
		// at getReturnCode.
		assert(ccwResult!=null);
		
		StringBuffer	returnCodeTracer = new StringBuffer();
		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(masterESS, masterLSS), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		// CommandRuntime covers only the last attempt, not the sleeps or the earlier attempts.
		HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}


    // This method queries the ESS XDC sessions and devices bitmap of one LSS.
    public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags,
                                                                       int sessionNumber,
                                                                       String essName,
                                                                       int lssNumber,
                                                                       int ssid) {
        // The trace text is reused as the prefix of every exit log line below. LSS and ssid are
        // written in hex with a 0x prefix.
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        // Every return path below logs an exit with the same method signature string, so entry and
        // exit records pair up.
        HWLog.log.entry(this,
                         "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            // IWNH1552E is returned when no device address is found for the LSS. Its inserts are
            // the LSS element ID and the hardware location alias.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            // IWNH1039E is returned when the device type for the LSS cannot be determined. Its
            // inserts are the same as above.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        // The command takes 1 for a fixed-block device type and 0 for any other type.
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // The option is added to the flags passed in before their options array is read into
            // the command.
            if (isMultiTargetSupported()) {
                flags.addOption(1);
            }
            // Build an XDCSessionsAndDevices bitmap query for the ESS with
            // the correct LSS and device ID to search for.
            command = new XDCSessionsAndDevices(flags.getAllOptionsArray(),
                    ccwDeviceType,
                    lssNumber,
                    deviceAddress);
        } catch (CommandCreationException ex) {
            // IWNH1551E carries the exception message as a third insert, after the LSS element ID
            // and the hardware alias.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // Only the invokeCommand call is timed. The difference in milliseconds is logged as
        // CommandRuntime.
        CCWReturn ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult();
        // Any nonzero return code is treated as a failure. The command return code, message key,
        // sense data and its string form are all recorded, and no bitmap is set.
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            // Sense data is fetched per device address, so the same address used to build the
            // command must be used here.
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            // Return codes accumulate with a '|' separator for the exit trace only. On success
            // this stays empty.
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            int[] words = ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData());
            theResult.setBitmapStream(words);
            readSessions(theResult, words);
        }
        HWLog.log.exit(this,
                        "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }

    /**
     * Queries several LSSs of one ESS with a single invokeCommand call. The ssid array must be at
     * least as long as lssNumber, or the trace loop below throws ArrayIndexOutOfBoundsException.
     * Empty arrays still reach invokeCommand with an empty command array and return a result with
     * no message key set here.
     */
    public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String essName, int[] lssNumber, int[] ssid) {
        int arrLen = lssNumber.length;
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        for (int i = 0; i < arrLen; i++) {
            // Unlike the single-LSS form, the batch trace writes LSS and ssid values in decimal.
            traceBuffer.append(", lss[").append(i).append("]=").append(lssNumber[i]);
            traceBuffer.append(", ssid[").append(i).append("]=").append(ssid[i]);
        }
        HWLog.log.entry(this,
                         "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                         traceBuffer.toString());
        int[] deviceAddress = new int[arrLen];
        // The three arrays are parallel by LSS index. A slot of command stays null when that LSS
        // failed before a command was built. Its theResults slot is then non-null, so the response
        // loop never reads ccwResult for that index.
        CCWBuffer[] command = new CCWBuffer[arrLen];
        QueryXDCSessionsAndDevicesResult[] theResults = new QueryXDCSessionsAndDevicesResult[arrLen];
        // Do for each of the LSSs.
        for (int i = 0; i < arrLen; i++) {
            // Find the device corresponding to the incoming lss number.
            deviceAddress[i] = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber[i], this);
            // If the deviceID is negative, than we must have hit an error. Record the result.
            if (deviceAddress[i] < 0) {
                QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                          "IWNH1552E",
                          new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                       getHardwareLocationAlias()});
                // Failures are logged at info rather than exit so the loop goes on to the
                // remaining LSSs. The error result is kept in theResults[i].
                HWLog.log.info(this,
                                "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                theResults[i] = theResult;
            } else {
                // Try to find the type of device via the LSS Number.
                ESSConfig essBitmap = getESSConfig();
                int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber[i]);
                if (deviceType < 0) {
                    QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                              "IWNH1039E",
                              new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                           getHardwareLocationAlias()});
                    HWLog.log.info(this,
                                    "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                    new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                    theResults[i] = theResult;
                } else {
                    // Check to see if the incoming device type is FB.
                    int ccwDeviceType = 0;
                    if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
                        ccwDeviceType = 1;
                    }
                    try {
                        if (isMultiTargetSupported()) {
                            // This runs once per LSS that gets this far, each time on the same
                            // flags object passed in. It happens before getAllOptionsArray is read
                            // for that command.
                            flags.addOption(1);
                        }
                        // Build an XDCSessionsAndDevices bitmap query for the ESS with
                        // the correct LSS and device ID to search for.
                        command[i] = new XDCSessionsAndDevices(flags.getAllOptionsArray(),
                                                               ccwDeviceType,
                                                               lssNumber[i],
                                                               deviceAddress[i]);
                    } catch (CommandCreationException ex) {
                        QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                                  "IWNH1551E",
                                  new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                               getHardwareLocationAlias(),
                                               ex.getMessage()});
                        HWLog.log.info(this,
                                        "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                        theResults[i] = theResult;
                    }
                }
            }
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // All commands go out in one call. ccwResult[i] is read only for indexes whose command was
        // built, matching command[i].
        CCWReturn[] ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // process each result
        QueryXDCSessionsAndDevicesResult overallResult = new QueryXDCSessionsAndDevicesResult(theResults);
        for (int i = 0; i < arrLen; i++) {
            // If theResults[i] is non-null, we set new MessageKey and Inserts
            if (theResults[i] != null) {
                // Any per-LSS failure, whether found before sending or reported by the command,
                // sets the overall key to IWNH1001E with no inserts. Details stay in the
                // individual results. If every LSS succeeds, the overall key is left as the
                // constructor set it.
                overallResult.setMsgKey("IWNH1001E");
                overallResult.setInserts(new String[]{});
            } else {
                // Check if the command was successful.
                theResults[i] = new QueryXDCSessionsAndDevicesResult();
                if (ccwResult[i].getReturnCode() != 0) {
                    overallResult.setMsgKey("IWNH1001E");
                    overallResult.setInserts(new String[]{});
                    // Same error handling as the single-LSS query, applied to this LSS's own
                    // result and device address.
                    theResults[i].setCommandReturnCode(ccwResult[i].getReturnCode());
                    byte[] senseData = ccwResult[i].getSenseData(deviceAddress[i]);
                    setMessageKey(theResults[i],
                                  ccwResult[i].getReturnCode(),
                                  ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                  senseData);
                    String senseDataStr = ccwResult[i].getSenseDataString(deviceAddress[i]);
                    theResults[i].setStringReturnCode(senseDataStr);
                    theResults[i].setByteArrayReturnInfo(senseData);
                    returnCodeTracer.append(senseDataStr).append('|');
                } else {
                    // Create a bitmap stream from the response.
                    int[] words = ByteArrayConverter.buildIntArrayFromByteArray(ccwResult[i].getResponseData());
                    theResults[i].setBitmapStream(words);
                    readSessions(theResults[i], words);
                }
            }
        }
        HWLog.log.exit(this,
                        "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(overallResult)
                                                                    .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                                    .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return overallResult;
    }

    // This method queries ESS XDC Out Of Sync Status.
    public QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(SessionFlags flags,
                                                                 int sessionNumber,
                                                                 String essName,
                                                                 int lssNumber,
                                                                 int ssid) {
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        HWLog.log.entry(this,
                         "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // Build an XDCOutOfSyncStatus query for the ESS with
            // the correct LSS and device ID to search for.
            command = new XDCOutOfSyncStatus(flags.getAllOptionsArray(),
                                             ccwDeviceType,
                                             sessionNumber,
                                             lssNumber,
                                             deviceAddress);
        } catch (CommandCreationException ex) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // This call is made once, with no retry loop.
        CCWReturn ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult();
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            theResult.setBitmapStream(ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData()));
        }
        HWLog.log.exit(this,
                        "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }

    // This method queries ESS Async PPRC state.
    public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(SessionFlags flags,
                                                           int sessionNumber,
                                                           String essName,
                                                           int lssNumber,
                                                           int ssid) {
        // Used as the method name in the entry, exit and exception logs of this method.
        final String METHOD = "queryAsyncPPRCStatus";

        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        HWLog.log.entry(this,
                         METHOD,
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // Build an Async PPRC Status query for the ESS with
            // the correct LSS and device ID to search for.
            if (flags.isSpecificSessionId()) {
                command = new AsyncPPRCStatus(flags.getAllOptionsArray(),
                                              ccwDeviceType,
                                              lssNumber,
                                              deviceAddress,
                                              flags.getSpecificSessionId());
            } else {
                command = new AsyncPPRCStatus(flags.getAllOptionsArray(),
                                              ccwDeviceType,
                                              lssNumber,
                                              deviceAddress);
            }
        } catch (CommandCreationException ex) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // reissue the command while the retry manager asks for a retry
        AsyncPPRCStatusResult ccwResult = null;
        // Reissues the command until the retry manager reports no further attempt. Each pass
        // either sleeps and advances to the next attempt, or calls finish() when no retry is
        // needed. The last result received is the one processed below.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
            // The cast requires invokeCommand to return an AsyncPPRCStatusResult for this command
            // type. Any other CCWReturn type throws ClassCastException here.
            ccwResult = (AsyncPPRCStatusResult)apiClient.invokeCommand(command);
            retryManager.processResult(ccwResult);
            if (retryManager.isRetryNeeded()) {
                try {
                    sleep(retryManager.getSleepTimeMS());
                } catch (InterruptedException ie) {
                    Log.exception(this, METHOD, ie);
                    // The interrupt status is restored because catching the exception cleared it.
                    // The loop does not stop here; it still advances to the next attempt.
                    Thread.currentThread().interrupt();
                }
                retryManager.nextAttempt();
            } else {
                retryManager.finish();
            }
        }
        // The runtime logged on exit covers every attempt, including the sleeps between them, not
        // just the last command.
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult();
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            int[] words = ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData());
            theResult.setBitmapStream(words);
            readMasters(theResult, words, essName);
        }
        HWLog.log.exit(this,
                        METHOD,
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }


    /*
     * The status words of the Global Mirror queries, in this layout (32-bit words):
     * sessions and devices (0x4C): flags (bit 0 data not accessible), number of sessions; per
     * session its number, state, number of members, then per member 5 words: LSS << 8 | device,
     * primary state, secondary state, flags (bit 0 remove pending, bit 1 multi-target format) and
     * the secondary's device in the multi-target format.
     * Async status (0x4E): flags (bit 0 master, bit 1 subordinate structures, bit 2 structures not
     * accessible), number of masters; per master its session number, state, flags (bit 0 all data
     * available, bit 1 data not accessible), current time and time of the last successful
     * consistency group (seconds), consistency group interval, coordination interval, drain time,
     * fatal reason, numbers of successful and unsuccessful consistency groups and of unsuccessful
     * attempts, the most recent and previous failures (master state, reason, failing LSS of the
     * master's box; reason 0 for none), number of subordinates, then per subordinate its LSS and
     * its box name in 12 ASCII bytes.
     */
    private static void readSessions(QueryXDCSessionsAndDevicesResult result, int[] words) {
        int at = 2;
        QueryXDCSessionsAndDevicesResult.SessionInformation[] sessions = new QueryXDCSessionsAndDevicesResult.SessionInformation[words.length < 2 ? 0 : words[1]];
        for (int i = 0; i < sessions.length; i++) {
            QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] members = new QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[words[at + 2]];
            for (int m = 0; m < members.length; m++) {
                int w = at + 3 + 5 * m;
                boolean multiTarget = (words[w + 3] & 2) != 0;
                members[m] = new QueryXDCSessionsAndDevicesResult.VolumeMemberInformation(words[w] >> 8 & 0xFF, words[w] & 0xFF, words[w + 1], words[w + 2],
                        (words[w + 3] & 1) != 0, multiTarget, multiTarget ? new QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation[] {
                                new QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation(words[w + 4]) } : null);
            }
            sessions[i] = new QueryXDCSessionsAndDevicesResult.SessionInformation(words[at], words[at + 1], members);
            at += 3 + 5 * members.length;
        }
        result.setSessions(sessions, words.length > 0 && (words[0] & 1) != 0);
    }

    private static void readMasters(QueryAsyncPPRCStatusResult result, int[] words, String essName) {
        int at = 2;
        QueryAsyncPPRCStatusResult.AsyncMasterInformation[] masters = new QueryAsyncPPRCStatusResult.AsyncMasterInformation[words.length < 2 ? 0 : words[1]];
        for (int i = 0; i < masters.length; i++) {
            QueryAsyncPPRCStatusResult.AsyncSlaveInformation[] slaves = new QueryAsyncPPRCStatusResult.AsyncSlaveInformation[words[at + 18]];
            for (int s = 0; s < slaves.length; s++) {
                int w = at + 19 + 4 * s;
                byte[] name = ByteBuffer.allocate(12).putInt(words[w + 1]).putInt(words[w + 2]).putInt(words[w + 3]).array();
                slaves[s] = new QueryAsyncPPRCStatusResult.AsyncSlaveInformation(
                        ESSElementCreator.getLssElementID(new String(name, StandardCharsets.US_ASCII).trim(), words[w]));
            }
            masters[i] = new QueryAsyncPPRCStatusResult.AsyncMasterInformation(words[at], words[at + 1], (words[at + 2] & 1) != 0,
                    (words[at + 2] & 2) != 0, words[at + 3] & 0xFFFFFFFFL, words[at + 4] & 0xFFFFFFFFL, words[at + 5], words[at + 6],
                    words[at + 7], words[at + 8], words[at + 9], words[at + 10], words[at + 11], failure(words, at + 12, essName),
                    failure(words, at + 15, essName), slaves);
            at += 19 + 4 * slaves.length;
        }
        result.setMasterInformation(masters);
        if (words.length > 0) {
            result.setStructuresInaccessible((words[0] & 1) != 0, (words[0] & 2) != 0, (words[0] & 4) != 0);
        }
    }

    private static QueryAsyncPPRCStatusResult.ConsistencyGroupFailure failure(int[] words, int at, String essName) {
        return words[at + 1] == 0 ? null
                : new QueryAsyncPPRCStatusResult.ConsistencyGroupFailure(words[at], words[at + 1], ESSElementCreator.getLssElementID(essName, words[at + 2]));
    }

  // *************************************************************
  public QueryXDCIncrementStatusResult queryXDCIncrementStatus(SessionFlags flags, int sessionNumber, 
	                                                 String essName, int lssNumber, int ssid){
    // This entry trace text is reused as the prefix of every exit trace in this method.
    StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() )
                                 .append( ") Command Information: sessionNumber=" ).append( sessionNumber )
                                 .append( ", essName="                            ).append( essName )
                                 .append( ", lssNumber=0x"                        ).append( Integer.toHexString( lssNumber ) )
                                 .append( ", ssid=0x"                             ).append( Integer.toHexString( ssid ) )
			                           .append( ", flags="                              ).append( flags.toString() );
    
    HWLog.log.entry( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", traceBuffer.toString() );

    // verify that the lss number exists on the box
    int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);

    // return some error if lss number does not exist
    if( deviceAddress < 0 ){
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1552E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // get the device type of the lss
    ESSConfig essBitmap = getESSConfig();
    // A negative device type means the LSS type could not be determined, which is reported as
    // IWNH1039E.
    int deviceType = ESSStateMonitor.getDeviceType( essBitmap, essName, lssNumber );
    if(deviceType < 0){
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1039E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // determine if the device type is a fixed block device
    int ccwDeviceType = 0;
    // The command takes 1 for fixed-block devices and 0 otherwise.
    if( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) ){
      ccwDeviceType = 1;
    }

    // build the ccw buffer
    CCWBuffer command = null;
    try{
      command = new XDCIncrementStatus( flags.getAllOptionsArray(), ccwDeviceType, sessionNumber, lssNumber, deviceAddress );
    }
    catch( CommandCreationException ex ){
      // Command construction failures are returned as IWNH1551E with the exception message as the
      // last insert. No command is sent.
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1551E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias(),
    		  ex.getMessage() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)",
          new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // invoke the command
    long commandRuntime1 = System.currentTimeMillis();
    CCWReturn ccwResult = apiClient.invokeCommand( command );
    long commandRuntime2 = System.currentTimeMillis();

    // initialize variables used to build the HWCmd Result
    StringBuffer returnCodeTracer = new StringBuffer();
    QueryXDCIncrementStatusResult theResult = null;
    theResult = new QueryXDCIncrementStatusResult();

    // evaluate the returned ccwBuffer
    if( ccwResult.getReturnCode() != 0 ){
      theResult.setCommandReturnCode( ccwResult.getReturnCode() );
      byte[] senseData = ccwResult.getSenseData( deviceAddress );
      setMessageKey( theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID( essName, lssNumber ), senseData );
      String senseDataStr = ccwResult.getSenseDataString( deviceAddress );
      theResult.setStringReturnCode( senseDataStr );
      theResult.setByteArrayReturnInfo( senseData );

      // assemble the result to display to caller
        returnCodeTracer.append( senseDataStr ).append( '|' );
    }
    else{
      // the query was successful, populate the bitmap
      theResult.setBitmapStream( ByteArrayConverter.buildIntArrayFromByteArray( ccwResult.getResponseData() ) );
    }
    HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" )
        .append( theResult ).append( ", CommandRuntime=" ).append( commandRuntime2 - commandRuntime1 )
        .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
    return theResult;
  }

  // **************************************************************
  // Query the bitmap of a single volume
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int                      volID,
  //      ReadCSBitmapQueryOptions bitmapType,
  //      int                      companionVol,
  //      int                      companionLSS,
  //      String                   companionESSName)
  public QueryCSBitmapsResult queryCSBitmaps
    (int[]                    options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int                      volID,
     ReadCSBitmapQueryOptions bitmapType,
     int                      companionVol,
     int                      companionLSS,
     String                   companionESSName) {
    // A single volume is wrapped in a one-element array so the shared implementation handles both
    // forms.
    return queryCSBitmaps( options, essName, lssNumber, ssid, new int[]{volID},
        bitmapType, companionVol, companionLSS, companionESSName );
  }

  // **************************************************************
  // Query the bitmaps of multiple volumes without a companion volume
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int[]                    volIDs,
  //      ReadCSBitmapQueryOptions bitmapType)
  public QueryCSBitmapsResult queryCSBitmaps
    (int[]                    options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int[]                    volIDs,
     ReadCSBitmapQueryOptions bitmapType) {
    // A null companion ESS name makes buildReadCSBitmapQuery use the form without companion
    // fields, so the 0 values are not used.
    return queryCSBitmaps( options, essName, lssNumber, ssid, volIDs,
        bitmapType, 0, 0, null );
  }

  // **************************************************************
  // Base implementation of the single/multiple volume bitmap query
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int[]                    volIDs,
  //      ReadCSBitmapQueryOptions bitmapType,
  //      int                      companionVol,
  //      int                      companionLSS,
  //      String                   companionESSName)
  private QueryCSBitmapsResult queryCSBitmaps
    (int[]
     options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int[]                    volIDs,
     ReadCSBitmapQueryOptions bitmapType,
     int                      companionVol,
     int                      companionLSS,
     String                   companionESSName) {
    final String METHOD = "queryCSBitmaps";
    HWLog.log.entry(this, METHOD, "options: " + options +
        " essName: " + essName +
        " lssNumber: " + lssNumber +
        " ssid: " + ssid +
        " volIDs: " + volIDs +
        " bitmapType: " + bitmapType );

    // set debug variable based on the value in com.ibm.server.queryCSBitmap.debug
    // When set to true, additional trace statements are logged
    boolean debug = CSMConfiguration.get( "com.ibm.server.queryCSBitmap.debug", false );

    // The overall result starts as IWNH1000I. It is switched to IWNH1001E only when a command
    // returns a non-zero code. Per-volume outcomes go into theResults.
    QueryCSBitmapsResult overallResult =
        new QueryCSBitmapsResult( "IWNH1000I", new String[0] );

    // get the configurations we need to validate the query
    ESSConfig essBitmap =
        ( ( ESSMemoryMap ) getMemoryMap() ).getEssBitmap();


    // initialize variables used to build the QueryCSBitmapsResult
    QueryCSBitmapResult[] theResults =
        new QueryCSBitmapResult[ volIDs.length];
    // Collects the sense-data strings of every failing command, each followed by '|', for the exit
    // trace.
    StringBuffer returnCodeTracer = new StringBuffer();
    StringBuffer traceBuffer =
        new StringBuffer( "(" ).append( getHardwareLocation() )
                .append( ") Command Information: essName=" ).append( essName )
                .append( ", options="  ).append( options.toString() );

    // Before entering the query, we need to validate if the query bitmap if it is flashcopy
    // because it is disabled by default.
    boolean allowFCbitmapQuery =  CSMConfiguration.get(
        "com.ibm.server.queryCSBitmap.allowFCbitmapQuery", false );

    // FlashCopy target bitmap queries are refused unless the allowFCbitmapQuery property is true.
    // The method then returns IWNH1214E before any command is sent and without per-volume results.
    if ( allowFCbitmapQuery == false &&
        bitmapType.equals( ReadCSBitmapQueryOptions.BITMAP_TYPE_FLASHCOPY_TARGET ) ) {
      overallResult.setMsgKey( "IWNH1214E" );
      if ( debug ) {
        HWLog.log.trace( this, METHOD, "Flashcopy bitmap query is disabled" );
      }
      HWLog.log.exit( this, "queryCSBitmaps",
          new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( overallResult )
              .append( ", CommandRuntime=" )
              .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
      return overallResult;
    }
    // loop through the volume IDs
    for ( int volToQuery = 0; volToQuery < volIDs.length; volToQuery++ ) {
      // Reset for each volume. It only gets a value from a successful group-zero
      // ReadCSBitmapQueryResult.
      long totalTracksForVolume = 0;
      // set the ccw command for cylinder group zero
      ReadCSBitmapQuery[] cylGrpZeroQuery = new ReadCSBitmapQuery[1];

      // get the deviceType
      int deviceType = ESSStateMonitor.getDeviceType( essBitmap, essName, lssNumber,
          volIDs[volToQuery] );
      // A negative device type records IWNH1039E for this volume only. The overall message key is
      // not changed.
      if ( deviceType < 0 ) {
        theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1039E", new String[]{
          ESSElementCreator.getLssElementID(essName, lssNumber ),
          getHardwareLocationAlias() } );
        HWLog.log.error( this, "queryCSBitmaps",
            new StringBuffer( traceBuffer.toString() ).append( ", Result=" )
                .append( theResults[volToQuery] ).toString() );
        continue;
      }

      // determine if the device type is a fixed block device
      int ccwDeviceType = 0;
      // The command takes 1 for fixed-block devices and 0 for all other device types.
      if ( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) ) {
        ccwDeviceType = 1;
      }
      if( debug ){
        HWLog.log.trace(this, METHOD, "deviceType: " + deviceType + " ccwDeviceType: " + ccwDeviceType);
      }

      // build the ccw buffer
      try {
        cylGrpZeroQuery[0] = buildReadCSBitmapQuery(options,
            ccwDeviceType,
            lssNumber,
            volIDs[volToQuery],
            0,
            bitmapType,
            companionVol,
            companionLSS,
            companionESSName);
      } catch ( CommandCreationException ex ) {
        // The per-volume result is created with IWNH1214E and then given the key IWNH1001E. The
        // overall result is left unchanged and the next volume is tried.
        theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1214E", new String[0] );
        theResults[volToQuery].setMsgKey( "IWNH1001E" );
        HWLog.log.error( this, METHOD, theResults[volToQuery].toString() );
        continue;
      }

      // call the query to get cylinder group zero
      if( debug ){
       HWLog.log.trace(this, METHOD, "about to invoke ccw");
      }
      // One command is sent, so the result array is read at index 0 only.
      CCWReturn[] ccwResult =  apiClient.invokeCommand( lssNumber, cylGrpZeroQuery );
      if ( ccwResult[0].getReturnCode() != 0 ) {
        if( debug ){
          HWLog.log.trace(this, METHOD, "the ccw query failed");
        }
        overallResult.setMsgKey( "IWNH1001E" );
        overallResult.setInserts( new String[0] );
        theResults[volToQuery] = new QueryCSBitmapResult();
        theResults[volToQuery].setCommandReturnCode( ccwResult[0].getReturnCode() );
        // Sense data is looked up by volume ID here, while queryXDCIncrementStatus looks it up by
        // device address.
        byte[] senseData = ccwResult[0].getSenseData( volIDs[volToQuery] );
        setMessageKey( theResults[volToQuery], ccwResult[0].getReturnCode(),
            ESSElementCreator.getLssElementID( essName, lssNumber ), senseData );
        theResults[volToQuery].addCCWResponseBytes( ccwResult[0].getResponseData() );
        String senseDataStr = ccwResult[0].getSenseDataString( volIDs[volToQuery] );
        theResults[volToQuery].setStringReturnCode( senseDataStr );
        theResults[volToQuery].setByteArrayReturnInfo( senseData );

        // assemble the result to display to caller
        returnCodeTracer.append( senseDataStr ).append( '|' );
      } else {
        // the query was successful
        if( debug ){
          HWLog.log.trace(this, METHOD, "the ccw query was successful");
        }
        theResults[volToQuery] = new QueryCSBitmapResult();
        // bitmapFound stays true when the return is not a ReadCSBitmapQueryResult. In that case
        // totalTracksForVolume stays 0, so no further groups are queried.
        boolean bitmapFound = true;
        if (ccwResult[0] instanceof ReadCSBitmapQueryResult) {
          ReadCSBitmapQueryResult readCSbitmapQuery =
              (ReadCSBitmapQueryResult) ccwResult[0];
          if (readCSbitmapQuery.wasFailureRetrievingBitmap()) {
            if (readCSbitmapQuery.wasNoBitmapFound()) {
              if( debug ){
                HWLog.log.trace(this, METHOD, "there was no bitmap found for vol: " + volIDs[volToQuery]);
              }
              theResults[volToQuery].setBitmapNotFound(true);
              bitmapFound = false;
            }
            if (readCSbitmapQuery.wasBitmapUnAvailable()) {
              if( debug ){
                HWLog.log.trace(this, METHOD, "bitmap was unavailable for vol: " + volIDs[volToQuery]);
              }
              theResults[volToQuery].setBitmapUnavailable(true);
              bitmapFound = false;
            }
          }
          totalTracksForVolume =
              readCSbitmapQuery.getTotalNumberTracksForVolume();
          if( debug ){
            HWLog.log.trace(this, METHOD, "total tracks for the volume is " + totalTracksForVolume);
          }
        }
        // Group zero's response bytes are added before those of any later group, in group order.
        theResults[volToQuery].addCCWResponseBytes( ccwResult[0].getResponseData() );
        // Only invoke remaining calls if a BITMAP was found
        if ( bitmapFound ) {
          // split bitmap query into multiple cylinder groups if needed
          int numCylGroupsNeeded = determineNumCylinderGroups( totalTracksForVolume );
          if( debug ){
            HWLog.log.trace(this, METHOD, "number of cylinder groups for the volume: " + numCylGroupsNeeded);
          }
          // Group zero was already read by the first command, so only numCylGroupsNeeded - 1 more
          // queries are built and sent in one call.
          if ( numCylGroupsNeeded > 1 ) {
            ReadCSBitmapQuery[] remainingCylGrps =
                new ReadCSBitmapQuery[numCylGroupsNeeded - 1];
            // cylpos advances only when a query was built, so built queries stay packed at the
            // front of remainingCylGrps.
            int cylpos = 0;
            for (int cylGrpNum = 1; cylGrpNum < numCylGroupsNeeded; cylGrpNum++) {
              try {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "building ccw query for cylgrp " + cylGrpNum);
                }
                remainingCylGrps[cylpos] =
                  buildReadCSBitmapQuery( options,
                      ccwDeviceType,
                      lssNumber,
                      volIDs[volToQuery],
                      cylGrpNum,
                      bitmapType,
                      companionVol,
                      companionLSS,
                      companionESSName);
                cylpos++;
              } catch (CommandCreationException ex) {
                theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1214E", new String[0] );
                theResults[volToQuery].setMsgKey( "IWNH1001E" );
                HWLog.log.error( this, METHOD, theResults[volToQuery].toString() );
              }
            }
            // call the invokeCommand again with all the remaining ccws
            if( debug ){
              HWLog.log.trace(this, METHOD, "About to invoke CCW for remaining cylinder groups ");
            }
            CCWReturn[] ccwResultForRemaingCylGrps =
                apiClient.invokeCommand(lssNumber, remainingCylGrps);
            if( debug ){
              HWLog.log.trace(this, METHOD, "Complete the call for CCW on remaining cylinder groups");
            }
            // check all the returns
            for (int cylGrpResult = 0; cylGrpResult < ccwResultForRemaingCylGrps.length; cylGrpResult++) {
              if (ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode() != 0) {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "the query for volume " + volIDs[volToQuery] +
                      " and cylgrp " + (cylGrpResult+1) + " was not successful");
                }
                // Any failing later group marks the overall result as IWNH1001E. Each failure
                // overwrites the volume's return code and sense data, so the last failing group is
                // what remains.
                overallResult.setMsgKey("IWNH1001E");
                overallResult.setInserts(new String[0]);
                theResults[volToQuery].addCCWResponseBytes(ccwResultForRemaingCylGrps[cylGrpResult].getResponseData());
                theResults[volToQuery]
                    .setCommandReturnCode(ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode());
                byte[] senseData =  ccwResultForRemaingCylGrps[cylGrpResult].getSenseData(volIDs[volToQuery]);
                setMessageKey(theResults[volToQuery],
                    ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode(),
                    ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
                String senseDataStr = ccwResultForRemaingCylGrps[cylGrpResult].getSenseDataString( volIDs[volToQuery] );
                theResults[volToQuery].setStringReturnCode( senseDataStr );
                theResults[volToQuery].setByteArrayReturnInfo( senseData );
                // assemble the result to display to caller
                returnCodeTracer.append(senseDataStr).append('|');
              } else {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "the query for " + volIDs[volToQuery] +
                      " and cylgrp " + (cylGrpResult + 1) + " was successful");
                }
                if (ccwResultForRemaingCylGrps[cylGrpResult] instanceof ReadCSBitmapQueryResult) {
                  ReadCSBitmapQueryResult readCSbitmapQuery =
                      (ReadCSBitmapQueryResult) ccwResultForRemaingCylGrps[cylGrpResult];
                  // update bitmapNotFound and bitmapUnavail from this read
                  if (readCSbitmapQuery.wasFailureRetrievingBitmap()) {
                    if (readCSbitmapQuery.wasNoBitmapFound()) {
                      theResults[volToQuery].setBitmapNotFound(true);
                    }
                    if (readCSbitmapQuery.wasBitmapUnAvailable()) {
                      theResults[volToQuery].setBitmapUnavailable(true);
                    }
                  }
                }
                // This is a successful query.
                theResults[volToQuery]
                    .addCCWResponseBytes(ccwResultForRemaingCylGrps[cylGrpResult].getResponseData());
              }
            }
          }
        }
      }
    }

    overallResult.setTheResults( theResults );

    HWLog.log.exit( this, "queryCSBitmaps", new StringBuffer( traceBuffer.toString() ).append(
        ", Result=" ).append( overallResult ).append( ", CommandRuntime=" )
        .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
    return overallResult;
  }

  /**
   * Builds one bitmap query. A null or empty companion ESS name selects the constructor without
   * companion fields, and companionVolID and companionLSS are then dropped.
   */
  private ReadCSBitmapQuery buildReadCSBitmapQuery
    ( int[]                    options,
      int                      deviceType,
      int                      lssNumber,
      int                      volID,
      int                      cylinderGroup,
      ReadCSBitmapQueryOptions bitmapType,
      int                      companionVolID,
      int                      companionLSS,
      String                   companionESSName)
    throws CommandCreationException {

    // the query is built for the given cylinder group
    if (companionESSName == null || companionESSName.equals( "" )) {
      return new ReadCSBitmapQuery(options, deviceType, lssNumber, volID,
          cylinderGroup, bitmapType);

    } else {
      return new ReadCSBitmapQuery(options, deviceType, lssNumber, volID,
          cylinderGroup, bitmapType, companionVolID, companionLSS,
          companionESSName);
    }
  }

  /**
   * Works out how many cylinder groups a volume's bitmap query spans from its total track count.
   * Group zero is counted, so a result of 1 means no further queries.
   */
  private int determineNumCylinderGroups( long totalNumTracks ) {
    final String METHOD = "determineNumCylinderGroups";
    HWLog.log.entry( this, METHOD, "totalNumTracks: " + totalNumTracks );

    // Zero or negative track counts need no groups. This also covers volumes whose result carried
    // no track count.
    if( totalNumTracks <= 0 ) {
      return 0;
    }
    // Tracks are divided by 15 into numCyl, rounding up, and numCyl by 32747 into groups. For
    // example, 491206 tracks gives numCyl 32748 and one full group, and the remainder of 1 adds a
    // second group, so 2 is returned.
    long numCyl = ( totalNumTracks + 14 ) / NUM_TRACKS_PER_CYL;
    // The cast applies to numCyl before the division, so the group count is an int division of the
    // truncated cylinder count.
    int numGrps = ( int ) numCyl / NUM_CYLINDERS_PER_GROUP;
    // A partial last group of cylinders adds a group. For example, exactly 491205 tracks gives
    // numCyl 32747 with no remainder, so 1 is returned.
    if ( ( numCyl % NUM_CYLINDERS_PER_GROUP ) > 0 ) {
      HWLog.log.exit( this, METHOD, "numGrps: " + ( numGrps + 1 ) );
      return ++numGrps;
    }
    HWLog.log.exit( this, METHOD, "numGrps: " + numGrps );
    return numGrps;
  }




  // find the capacity of a single ESS element
  private Capacity getCapacity( ESSVolumeIdentification key ) {

    final String METHOD = "getCapacity";

    // The key's string form is used as the element ID for the database lookup.
    String elementID = key.toString();

    Element element = ECDBCmdHandler.findElementByElementID( elementID );
    if ( null == element ) {
      HWLog.log.error( this, METHOD, "Element not found" );
      // A capacity of -1 cylinders is returned when the element is not found in the database.
      return new Capacity( CapacityType.CYLINDERS, -1 );
    }
    return Capacity.fromElement( element );
  }


  @Override
  public DeviceMemoryMap getMemoryMap() {

    BoxManager boxManager = getBoxManager();

    // Returns null when no box manager or state monitor is attached. Otherwise the state monitor
    // supplies the map for this client.
    if( null == boxManager ) {
      return null;
    }

    StateMonitor stateMonitor = boxManager.getStateMonitor();

    if( null == stateMonitor ) {
      return null;
    }

    return stateMonitor.getMemoryMap( this );
  }

			
	@Override
	public QueryFeatureCodeResult queryFeatureCodes(String essName) {
		String METHOD_NAME = "queryFeatureCodes";
		HWLog.log.entry(this, METHOD_NAME, "essName=" + essName);

		//Cannot query if the client is disconnected
		if (!isAnyClusterConnectedOrConnecting()) {
			HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + 100);
			return new QueryFeatureCodeResult("IWNH1002E", new String[] {Integer.toString(100), METHOD_NAME});
		}

		//Query the config to make sure we are issuing it to a volume that exists, any one will do
		int lss = -1; int cca = -1;
		ESSConfig essBitmap = getESSConfig();
		
		// With no configuration available, the element catalog is searched first for any volume
		// under this ESS, and the configuration query is only a fallback.
		if (essBitmap == null) {

			//Query ELEMENT_CATALOG for a volume, if that fails do bitmap query
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("SUPER_PARENTID", ESSElementCreator.getEssElementID(essName));
			params.put("baseType", ESSECConstants.volumeConstant());
			
			ElementCatalogResult ecr = ECMgr.getInstance().getElement(params);
			
			boolean dbQueryFailed = false;
			// Only the first catalog entity is used; an unsuccessful lookup, a null array or an
			// empty array all fall back to the bitmap query below.
			if (ecr.isSuccessful() && ecr.getEntities() != null && ecr.getEntities().length > 0) {
				//Success, get an element ID and parse it into a volume identification
				Element e = (Element) ecr.getEntities()[0];
				
				try {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(e.getElementID());
					lss = volId.getLss(); cca = volId.getVolumeID();
				} catch (VolumeBuildException e1) {
					Log.exception(this, "queryFeatureCodes", e1);
					// A catalog element ID that cannot be parsed into a volume identification is
					// treated like an empty catalog, so the bitmap query still runs.
					dbQueryFailed = true;
				}
				
			} else {
				dbQueryFailed = true;
			}

			//If we can't find a single volume in the element catalog, do the bitmap query
			if (dbQueryFailed) {
				ConfigQueryResult res = getEssConfiguration();
				essBitmap = res.getEssConfig();
				// Inserts are the ESS name, the location alias and the decimal return code of the
				// configuration query.
				if (essBitmap == null) {
					HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + res.getReturnCode());
					return new QueryFeatureCodeResult("IWNH1551E", new String[] {essName, getHardwareLocationAlias(), Integer.toString(res.getReturnCode())});
				}
			}
		}

		//If we don't have a volume, that means we need to scan through the bitmap, finding any valid volume
		if (lss == -1 || cca == -1) {
			for (LSSConfig lssConfig : essBitmap.getAllLssConfigs()) {
				if (!lssConfig.getAllVolumeConfigs().isEmpty()) {
					lss = lssConfig.getLssNumber();
					cca = lssConfig.getFirstVolumeNumber();
					break;
				}
			}
		}
		
		//If we can't find a volume, then we can't send data to it
		if (lss == -1 || cca == -1) {
			HWLog.log.exit(this, METHOD_NAME, "Query failed -- no valid volume was found to issue the command to");
			return new QueryFeatureCodeResult("IWNH1552E", new String[] {essName, getHardwareLocationAlias()});
		}

		//After finding a volume, query its device type
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lss);

		//Convert the device type into what the CCW wants
		int ccwDeviceType = 0;
		// The CCW takes 1 for fixed-block volumes and 0 for every other device type.
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
			ccwDeviceType = 1;

		//Issue the query and wait for a response
		ReadFeatureCodesCCW readFeatureCodesCCW = new ReadFeatureCodesCCW(new int[0], ccwDeviceType, lss, cca);
		ReadFeatureCodesQueryResult featureCodeResult = (ReadFeatureCodesQueryResult) apiClient.invokeCommand(readFeatureCodesCCW);
		
		if (featureCodeResult.getReturnCode() != 0){
			HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + featureCodeResult.getReturnCode() + " and sense:" + featureCodeResult.getSenseDataString(cca));
			String identifier = ESSElementCreator.getLssElementID(essName, lss);
			// The return code is reported in hex here, while the disconnected case above reports
			// 100 in decimal.
			return new QueryFeatureCodeResult("IWNH1002E", new String[] {Integer.toHexString(featureCodeResult.getReturnCode()), identifier});
		}

		HWLog.log.exit(this, METHOD_NAME);
		
		//Save information locally
		setClientFeatureCodeInformation(featureCodeResult);
		
		//Copy the values out of the API's result object
		return new QueryFeatureCodeResult(new ReadFeatureCodesQueryResultImpl(
				featureCodeResult.getReturnCode(), featureCodeResult.getResponseData(),
				featureCodeResult.getMicrocodeVersionNumber(), featureCodeResult.getMicrocodeReleaseNumber(), featureCodeResult.getMicrocodeMaintenanceReleaseNumber(), featureCodeResult.getMicrocodeFixNumber(), 
				featureCodeResult.isMultipleGMPhaseOneSupportedCKD(), featureCodeResult.isMultipleGMPhaseOneSupportedFB(), featureCodeResult.isGMPauseWithConsistencySupported(),
				featureCodeResult.isMultiTargetSupported()));
	}
	
	/**
	 * Overwrites every cached feature field at once; the FB flag from the result is stored in the
	 * field named FC.
	 */
	private void setClientFeatureCodeInformation(ReadFeatureCodesQueryResult featureCodeResult) {
		haveFeaturesBeenQueried = true;
		microcodeVersionNumber = featureCodeResult.getMicrocodeVersionNumber();
		microcodeReleaseNumber = featureCodeResult.getMicrocodeReleaseNumber();
		microcodeMaintenanceReleaseNumber = featureCodeResult.getMicrocodeMaintenanceReleaseNumber();
		microcodeFixNumber = featureCodeResult.getMicrocodeFixNumber();
		isMultipleGMPhaseOneSupportedCKD = featureCodeResult.isMultipleGMPhaseOneSupportedCKD();
		isMultipleGMPhaseOneSupportedFC = featureCodeResult.isMultipleGMPhaseOneSupportedFB();
		isGMPauseWithConsistencySupported = featureCodeResult.isGMPauseWithConsistencySupported();
		isMultiTargetSupported = featureCodeResult.isMultiTargetSupported();
	}
	
	public void runClusterLSSConfig() {
		final String METHOD_NAME = "runClusterLSSConfig";
		HWLog.log.entry(this, METHOD_NAME);
		apiClient.runClusterLSSConfig();
		HWLog.log.exit(this, METHOD_NAME);
	}
	
	public CmdResult createStateSave(String essName, boolean disruptive) {
		final String METHOD = "createStateSave";
		HWLog.log.entry(this, METHOD, "essName = " + essName);
		// The ESS name is split into type and sequence, and both are needed for the state save
		// request.
		String type = CCWUtils.parseTypeFromEssName(essName);
		String sequence = CCWUtils.parseEssName(essName);
		String msgKey = "IWNH1000I";
		String[] inserts = new String[]{};
		try {
			// The default key with no inserts is kept only when a non-null, successful result
			// comes back.
			final NIResultWrapper r = ESSNIClient.getStateSave(hmcLocationName, type, sequence, disruptive);
			if (r == null) {
				msgKey = "IWNH1005E";
				inserts = new String[]{essName};
			} else if (!r.isSuccessful()) {
				msgKey = "IWNH1002E";
				int code = r.getCode();
				// A negative code switches to a different message key but keeps the same inserts:
				// the code, then the ESS name.
				if (code < 0) {
					msgKey = "IWNH9998E";
				}
				inserts = new String[]{Integer.toString(code), essName};
			}
		} catch (NIUnsupportedExceptionWrapper e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1501E";
			inserts = new String[]{essName};
		} catch (NIUnauthorizedServerExceptionWrapper e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1045E";
			inserts = new String[]{essName};
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1005E";
			inserts = new String[]{essName};
		}
		
		HWLog.log.exit(this, METHOD);
		
		CmdResult result = new CmdResult(msgKey, inserts);
		return result;
	}
			
	/**
	 * Thrown if the ESS configuration is null and a new query returns a bad rc
	 */
	private class NoConfigException extends Exception {
		private static final long serialVersionUID = 1L;

		private NoConfigException(String message) {
			super(message);
		}
	}
	
	/**
	 * Find one volume owned by cluster 0 and one volume owned by cluster 1
	 * @param essName the ESS serial number
	 * @return a list of (up to) two volume identifiers that point to each respective cluster on the ESS
	 */
	private Collection<ESSVolumeIdentification> findVolumesToIssueStateSaveCCWTo(String essName) throws NoConfigException {
		// At most two entries, one per cluster flag; fewer, or none, when no LSS with a volume is
		// owned by a given cluster. An LSS for which both ownership checks are true contributes
		// the same volume twice.
		Collection<ESSVolumeIdentification> volumes = new ArrayList<ESSVolumeIdentification>(2);
		ESSConfig config = getOrQueryESSConfig();
		boolean filledInC0 = false;
		boolean filledInC1 = false;
		for (LSSConfig lssConfig : config.getAllLssConfigs()) {
			int volumeNumber = lssConfig.getFirstVolumeNumber();
			// LSSs whose first volume number is negative are skipped and can never supply a volume
			// for either cluster.
			if (volumeNumber >= 0) {
				if (!filledInC0 && apiClient.isOwnedByCluster0(lssConfig)) {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(essName, lssConfig.getSSID(), lssConfig.getLssNumber(), volumeNumber);
					volumes.add(volId);
					filledInC0 = true;
				}
				
				if (!filledInC1 && apiClient.isOwnedByCluster1(lssConfig)) {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(essName, lssConfig.getSSID(), lssConfig.getLssNumber(), volumeNumber);
					volumes.add(volId);
					filledInC1 = true;
				}
			}
		}

		return volumes;
	}
	
	/**
	 * Gets the cached ESS configuration from the memory map, or as a last resort, queries the configuration
	 * @return an ESS config, not null
	 * @throws NoConfigException if the ESS config is still null after querying
	 */
	private ESSConfig getOrQueryESSConfig() throws NoConfigException {
		// The in-memory bitmap is preferred; the memory map itself may be null, and so may its
		// bitmap.
		ESSConfig config = null;

		//Check to see if we have one in memory first
		ESSMemoryMap memoryMap = (ESSMemoryMap)getESSStateMonitor().getMemoryMap(this);
		if (null != memoryMap) config = memoryMap.getEssBitmap();
		
		//None in memory, query a new one
		if (null == config) {
			// The freshly queried configuration is returned to the caller but is not stored in the
			// memory map.
			ConfigQueryResult res = apiClient.getEssConfiguration();
			config = res.getEssConfig();
			if (null == config)
				throw new NoConfigException("Failed with return code" + res.getReturnCode());
		}
		
		return config;
	}
	
	/**
	 * Gets the name of the HMC connection used to access this ESS
	 */
	public String getHMCConnectionName(){
		return this.hmcLocationName;
	}
	
	@Override
	public String getServerLocation() {
		    String serverLocation = this.getHardwareLocation();
		    
			//If serverLocation starts with ESSNI, report the location of the HMC connection instead
		    if (serverLocation.startsWith("ESSNI:")){ 
		    			    	
		    	StringBuilder strbldr = new StringBuilder("HMC:");
		    	strbldr.append(getHMCConnectionName());
		    	serverLocation = strbldr.toString();
		    	
		    	if (serverLocation.endsWith(":")){
		    		serverLocation = serverLocation.substring(0,serverLocation.length()-1);
		    	}
		    }

		return serverLocation;
	}
	
	@Override
	public RelationshipResult queryFCRelationshipsESSNI(String connectionLocation, String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean isSGC) {
		return pairStateProcessor.queryFCRelationshipsESSNI(connectionLocation, sourceBoxName, sourceVolumes, targetVolumes, isSGC);
	}

	@Override
	public RelationshipResult queryPPRCRelationshipsESSNI(boolean issueToSource, String connectionLocation, String issueToBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes, boolean doRetry) {
		return pairStateProcessor.queryPPRCRelationshipsESSNI(issueToSource,connectionLocation,issueToBoxName,sourceVolumes,targetVolumes,doRetry);
	}

	/**
	 * Marks the upcoming disconnect from the box as planned.
	 */
	public void setPlannedDisconnect(){
		apiClient.setPlannedDisconnect();
		return;
	}

	protected ESSAPIClient getESSAPIClient() {
		return apiClient;
	}
	
	@Override
	public CommandResult startWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "startWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", cca=" + volume);
		
		StartWriteMonitorCCW ccw = new StartWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult stopWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "stopWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", cca=" + volume);
		
		StopWriteMonitorCCW ccw = new StopWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult resetWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "resetWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccs=" + volume);
		
		ResetWriteMonitorCCW ccw = new ResetWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}

	@Override
	public CommandResult setSoftFence(String essName, int lss, int[] volumes) {
		final String METHOD = "setSoftFence";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccas=" + Arrays.toString(volumes));
		
		// An empty volume array is rejected before any configuration lookup, which also keeps
		// volumes[0] below in range.
		if (volumes.length < 1) {
			CommandResult res = new CommandResult("IWNH1212E", new String[] {"volumes"});
			Log.exit(this, METHOD, "" + res);
			return res;
		}
		
		// Get the lss device type
		ESSConfig essBitmap = getESSConfig();		
		int volDeviceType = getVolumeDeviceType(essBitmap, essName, lss);
		// A negative device type means the LSS type is unknown, and no CCW is sent.
		if(volDeviceType < 0){ //Unknown device type
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lss), getHardwareLocationAlias()});			
            Log.exit(this, METHOD, ", Result=" + theResult);
            return theResult;
		}
		// The volume device type is converted to the LSS device type code that the soft fence CCW
		// expects.
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
		
		SetSoftFenceCCW ccw = new SetSoftFenceCCW(lss, volumes, ccwLssDeviceType);
		PerformStorageControllerCommandCCWResult result = (PerformStorageControllerCommandCCWResult) apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		// Only the first volume is handed to result analysis, although the CCW itself carries
		// every requested volume.
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volumes[0]}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult resetSoftFence(String essName, int lss, int[] volumes) {
		final String METHOD = "resetSoftFence";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccas=" + Arrays.toString(volumes));
		
		// An empty volume array is rejected before any configuration lookup, which also keeps
		// volumes[0] below in range.
		if (volumes.length < 1) {
			CommandResult res = new CommandResult("IWNH1212E", new String[] {"volumes"});
			Log.exit(this, METHOD, "" + res);
			return res;
		}
		
		// Get the lss device type
		ESSConfig essBitmap = getESSConfig();		
		int volDeviceType = getVolumeDeviceType(essBitmap, essName, lss);
		// A negative device type means the LSS type is unknown, and no CCW is sent.
		if(volDeviceType < 0){ //Unknown device type
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lss), getHardwareLocationAlias()});			
            Log.exit(this, METHOD, ", Result=" + theResult);
            return theResult;
		}
		// The volume device type is converted to the LSS device type code that the reset CCW
		// expects.
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
		
		ResetSoftFenceCCW ccw = new ResetSoftFenceCCW(lss, volumes, ccwLssDeviceType);
		PerformStorageControllerCommandCCWResult result = (PerformStorageControllerCommandCCWResult) apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		// Only the first volume is handed to result analysis, although the CCW itself carries
		// every requested volume.
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volumes[0]}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	/**
	 * Gets the last failover/failback time reported by the API client
	 */
	public long getLastFailoverFailbackTime() {
		return apiClient.getLastFailoverFailbackTime();
	}
	
	private int getMicrocodeVersionNumber() {
		return microcodeVersionNumber;
	}
	
	private int getMicrocodeReleaseNumber() {
		return microcodeReleaseNumber;
	}
	
	private int getMicrocodeMaintenanceReleaseNumber() {
		return microcodeMaintenanceReleaseNumber;
	}
	
	private int getMicrocodeFixNumber() {
		return microcodeFixNumber;
	}
	
	private boolean isMultipleGMPhaseOneSupportedCKD() {
		return isMultipleGMPhaseOneSupportedCKD;
	}

	private boolean isMultipleGMPhaseOneSupportedFC() {
		return isMultipleGMPhaseOneSupportedFC;
	}
	
	private boolean isGMPauseWithConsistencySupported() {
		return isGMPauseWithConsistencySupported;
	}

	private boolean isMultiTargetSupported() {
		return isMultiTargetSupported;
	}


	/**
	 * Issue a PPRC set characteristic command.
	 * @param flags the {@link PPRCSetCharacteristicsFlags}
	 * @param sourceBoxName the name of the source box
	 * @param sourceLogicalSubsystem the source logical subsystem
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param targetBoxName the name of the target box
	 * @param targetLogicalSubsystem the target logical subsystem
	 * @param targetVolumeID the target volumes for which the command should be issued
	 * @return {@link CommandResult}
	 * @throws CSMException - Thrown if the command could not be issued due to communication issues or a failure on
	 *         the ESS
	 */
	public CommandResult setCharacteristicCommand( PPRCSetCharacteristicsFlags flags, String sourceBoxName, int sourceLogicalSubsystem,
			int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID[] ) throws CSMException {
		final String METHOD = "setCharacteristicCommand";

		int arrLen = sourceVolumeID.length;
		CommandResult theResult;
		StringBuffer sourceVolumes = new StringBuffer(), targetVolumes = new StringBuffer(), traceBuffer;
		// Target volumes are indexed by the source array's length, so the target array must be at
		// least as long as the source array.
		for (int i = 0; i < arrLen; i++) {
			sourceVolumes.append( '[' ).append( i ).append( "]=" ).append( sourceVolumeID[i] ).append( ',' );
			targetVolumes.append( '[' ).append( i ).append( "]=" ).append( targetVolumeID[i] ).append( ',' );
		}

		traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: sourceBoxName=" ).append( sourceBoxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", targetBoxName=" ).append( targetBoxName ).append( ", targetLogicalSubsystem=" ).append( targetLogicalSubsystem ).append( ", sourceVolumeID=" )
				.append( sourceVolumes.toString() ).append( ", targetVolumeID=" ).append( targetVolumes.toString() ).append( ", flags=" ).append( flags.toString() );

		HWLog.log.entry( this, METHOD, traceBuffer.toString() );

		// Live CCW
		ESSConfig essBitmap = getESSConfig();
		int volDeviceType = getVolumeDeviceType( essBitmap, sourceBoxName, sourceLogicalSubsystem );
		// A negative device type means the source LSS was not found in the configuration. Nothing
		// is sent to the hardware in that case.
		if (volDeviceType < 0) {
			theResult = new CommandResult( "IWNH1039E", new String[] { ESSElementCreator.getLssElementID( sourceBoxName, sourceLogicalSubsystem ), getHardwareLocationAlias() } );
			HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType( volDeviceType );

		long commandRuntime1, commandRuntime2, totalRuntime = 0;
		PPRCResult ccwResult;
		ESSCommandBuffer commandBuffer = new ESSCommandBuffer( sourceBoxName, sourceLogicalSubsystem, 0, sourceVolumeID, targetBoxName, targetLogicalSubsystem, 0, targetVolumeID );
		CCWBuffer command;
		// If the configured limit is 0 or less, no command is issued and the results are analyzed
		// from an empty buffer.
		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info( this, METHOD, "retryAttempt: " + retryAttempt );

			command = null;
			try {
				// Each attempt rebuilds the command from the buffer's current source and target
				// lists, so a retry can carry fewer volumes than the first attempt.
				command = ESSCcwBuilder.setCharacteristicCommand( flags, sourceBoxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetBoxName, targetLogicalSubsystem,
						commandBuffer.getTargetVolumeID(), ccwLssDeviceType );
			} catch (CommandCreationException ex) {
				theResult = new CommandResult( "IWNH1551E",
						new String[] { ESSElementCreator.getLssElementID( sourceBoxName, sourceLogicalSubsystem ) + "-" + ESSElementCreator.getLssElementID( targetBoxName, targetLogicalSubsystem ),
								getHardwareLocationAlias(), ex.getMessage() } );
				HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
				return theResult;
			}
			// A null command from the builder is reported under the flags' command code.
			if (null == command) {
				theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags.getCommand() ) } );
				HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
				return theResult;
			}

			commandRuntime1 = System.currentTimeMillis();
			ccwResult = (PPRCResult) apiClient.invokeCommand( command );
			commandRuntime2 = System.currentTimeMillis();
			// The total counts only time spent in invokeCommand, not the waits between attempts.
			totalRuntime += (commandRuntime2 - commandRuntime1);

			// The last attempt records its results with addResultsForce because no later attempt
			// will follow. With a limit of 1, the first attempt is already the last.
			if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
				commandBuffer.addResults( ccwResult );
			} else {
				commandBuffer.addResultsForce( ccwResult );
			}
			// The loop stops as soon as no volumes remain. Otherwise it waits 2 seconds, even
			// after the last attempt, so the default 10 attempts can add about 20 seconds of
			// waiting.
			if (commandBuffer.getRemainingSize() == 0) break;

			if (commandBuffer.isClusterLSSRedrive()) {
				runClusterLSSConfig();
			}
			// wait a quick short time before trying the command again
			try {
				sleep( LONG_BUSY_RETRY_SLEEP_MS );
			} catch (InterruptedException ieException) {
				// An interrupt is only logged. The retry loop keeps going.
				HWLog.log.exception( this, METHOD, ieException );
			}

		} // for-retryAttempt

		StringBuffer returnCodeTracer = new StringBuffer();
		// The outcome is analyzed from the returns collected across all attempts, not from the
		// last invocation alone.
		theResult = analyzeCCWResults( commandBuffer.getCcwReturn(), sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null );

		HWLog.log.exit( this, METHOD, new StringBuffer( "Result=" ).append( theResult.toString() ).append( ", CommandRuntime=" ).append( totalRuntime ).append( ", Trace=" )
				.append( traceBuffer.toString() ).append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
		return theResult;
	}

	/**
	 * Issue a Safeguarded Copy check-in consistency group command.
	 * @param flags the {@link SGCFlags}
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem on which the command should be issued
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param ccws prebuilt CCWs to issue, or null to build them
	 * @param sequence the backup ID
	 * @param prepCCW true if CCWs are being prepped, consinstent with false being execution
	 * @return {@link CommandResult}
	 */
	public CommandResult checkinCGCommand( SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, CCWBuffer ccws, int sequence, boolean prepCCW ) {
		// This delegates with target LSS 0 and no target volumes.
		return checkinCGCommand( flags, boxName, sourceLogicalSubsystem, sourceVolumeID, 0, null, ccws, sequence, prepCCW );
	}

	/**
	 * Issue a Safeguarded Copy check-in consistency group command.
	 * @param flags the {@link SGCFlags}
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem on which the command should be issued
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param targetLogicalSubsystem the target logical subsystem on which the command should be issued
	 * @param targetVolumeID the target volumes for which the command should be issued
	 * @param ccws prebuilt CCWs to issue, or null to build them
	 * @param sequence the backup ID
	 * @param prepCCW true if CCWs are being prepped, consinstent with false being execution
	 * @return {@link CommandResult}
	 */
	public CommandResult checkinCGCommand( SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int targetLogicalSubsystem, int targetVolumeID[], CCWBuffer ccws, int sequence,
			boolean prepCCW ) {
		final String METHOD = "checkinGGCommand";
		final String PARMS = "(SGCFlags,String,int,int[],int,int[],CCWBuffer,int,boolean)";

		int arrLen = sourceVolumeID.length;
		long commandRuntime1, commandRuntime2, totalRuntime = 0;
		CommandResult theResult;
		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();
		for (int i = 0; i < arrLen; i++) {
			sourceVolumes.append( '[' ).append( i ).append( "]=" ).append( sourceVolumeID[i] ).append( ',' );
			// Target volumes may be null here. When they are present, the array must be at least
			// as long as the source array.
			if (targetVolumeID != null) {
				targetVolumes.append( '[' ).append( i ).append( "]=" ).append( targetVolumeID[i] ).append( ',' );
			}
		}
		StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: boxName=" ).append( boxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", targetLogicalSubsystem=" ).append( targetLogicalSubsystem ).append( ", sourceVolumeID=" ).append( sourceVolumes.toString() )
				.append( ", targetVolumeID=" ).append( targetVolumes.toString() ).append( ", flags=" ).append( flags.toString() ).append( ", ccws Passed IN=" ).append(
						(null==ccws)?"No":"Yes"
						).append( ", backupID IN=" ).append( sequence );
		Log.entry( this, METHOD + PARMS, traceBuffer.toString() );

		// option 18 selects bitmap usage
		ESSCommandBuffer commandBuffer = new ESSCommandBuffer( boxName, sourceLogicalSubsystem, 0, sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID, flags.hasOption( 18 ) );
		if (flags.hasOption( 18 )) {
			Log.debug( this, METHOD + PARMS, "setting bitmap in commandBuffer" );
			commandBuffer.setUsingBitmap( true );
		} else {
			Log.debug( this, METHOD + PARMS, "removing bitmap in commandBuffer" );
			commandBuffer.setUsingBitmap( false );
		}
		// Live CCW
		ESSConfig essBitmap = getESSConfig();
		int volDeviceType = getVolumeDeviceType( essBitmap, boxName, sourceLogicalSubsystem );
		// A negative device type means the LSS was not found, and the method returns before any
		// CCW is built or issued.
		if (volDeviceType < 0) {
			theResult = new CommandResult( "IWNH1039E", new String[] { ESSElementCreator.getLssElementID( boxName, sourceLogicalSubsystem ), getHardwareLocationAlias() } );
			Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType( volDeviceType );

		// This reloads the shared static field on every call, so a changed setting also applies to
		// later setCharacteristicCommand calls made through any instance.
		MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get( "csm.server.ess.longbusy.retry.attempts", 10 );

		CCWBuffer command = ccws;
		CheckinCGResult ccwResult;

		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			if (null == command) {
				try {
					command = ESSCcwBuilder.sgcCheckinCommand( flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetLogicalSubsystem,
					commandBuffer.getTargetVolumeID(), ccwLssDeviceType, sequence );
				} catch (CommandCreationException ex) {
					theResult = new CommandResult( "IWNH1551E", new String[] {
							ESSElementCreator.getLssElementID( boxName, sourceLogicalSubsystem ) + "-" + ESSElementCreator.getLssElementID( boxName, targetLogicalSubsystem ), getHardwareLocationAlias(),
							ex.getMessage() } );
					Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
					return theResult;
				}
				if (null == command) {
					theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags.getCommand() ) } );
					Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
					return theResult;
				}
				// A rebuilt command is returned unissued whenever prepCCW is true. This can happen
				// on a retry even when prebuilt CCWs were passed in and already issued once.
				if (prepCCW) {
					Log.exit( this, "checkinGGCommand", "returning CCW" );
					return new CCWBufferResult( command );
				}
			}
			Log.info( this, METHOD + PARMS, "retryAttempt: " + retryAttempt );

			commandRuntime1 = System.currentTimeMillis();
			ccwResult = (CheckinCGResult) apiClient.invokeCommand( command );
			commandRuntime2 = System.currentTimeMillis();
			totalRuntime += (commandRuntime2 - commandRuntime1);

			if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
				commandBuffer.addResults( ccwResult );
			} else {
				commandBuffer.addResultsForce( ccwResult );
			}
			if (commandBuffer.getRemainingSize() == 0) break;

			// Only the first attempt can use the CCWs passed in. Clearing the command here makes
			// each later attempt rebuild it from the buffer's current volume lists.
			command = null;
			if (commandBuffer.isClusterLSSRedrive()) {
				runClusterLSSConfig();
			}
			// wait a quick short time before trying the command again
			try {
				sleep( LONG_BUSY_RETRY_SLEEP_MS );
			} catch (InterruptedException ieException) {
				Log.exception( this, METHOD + PARMS, ieException );
			}

		} // for-retryAttempt

		StringBuffer returnCodeTracer = new StringBuffer();
		theResult = analyzeCCWResults( commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null );

		Log.exit( this, METHOD + PARMS, new StringBuffer( "Result=" ).append( theResult.toString() ).append( ", CommandRuntime=" ).append( totalRuntime ).append( ", Trace=" ).append( traceBuffer.toString() )
				.append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
		return theResult;
	}

	/**
	 * Issue a query command to return information about Safeguarded Copy volumes
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem to query
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @return {@link QuerySGCVolumesResult}
	 */
	public QuerySGCVolumesResult querySGCVolumes( String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID ) {
		final String METHOD = "querySGCVolumes";

		long timeStamp1 = System.currentTimeMillis(), timeStamp2;
		int arrLen = sourceVolumeID.length;
		QuerySGCVolumesResult theResult;
		String queryID = HardwareLayer.createGUID();

		StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: boxName=" ).append( boxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", queryID=" ).append( queryID ).append( ", sourceVolumeID=" ).append( sourceVolumeID.toString() );
		HWLog.log.entry( this, METHOD, traceBuffer.toString() );

		ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();
		theResult = new QuerySGCVolumesResult();
		// There is one result slot per requested volume, at the same index as the volume.
		theResult.setTheResults( new QuerySGCVolumesResult[arrLen] );

		SGCVolumeQuery[] sgcQuery = new SGCVolumeQuery[arrLen];
		for (int i = 0; i < arrLen; i++) {
			int deviceType = ESSStateMonitor.getDeviceType( essBitmap, boxName, sourceLogicalSubsystem, sourceVolumeID[i] );
			// A volume missing from the bitmap gets its own IWNH1035E entry. The overall result is
			// marked IWNH1001E, and that mark stays for the rest of the method.
			if (deviceType < 0) {
				theResult.getTheResults()[i] = new QuerySGCVolumesResult( "IWNH1035E",
						new String[] { new ESSVolumeIdentification( boxName, sourceLogicalSubsystem, sourceVolumeID[i] ).toString(), getHardwareLocation() } );
				theResult.setMsgKey( "IWNH1001E" );
				HWLog.log.error( this, METHOD, theResult.getTheResults()[i].toString() );
				sgcQuery[i] = null;
			} else {
				int ccwDeviceType = 0;
				// Fixed-block volumes are queried with CCW device type 1, all others with 0.
				if (VolumeConfig.isDeviceTypeFixedBlock( deviceType )) {
					ccwDeviceType = 1;
				}
				try {
					sgcQuery[i] = new SGCVolumeQuery( new int[0], ccwDeviceType, sourceLogicalSubsystem, sourceVolumeID[i] );
				} catch (CommandCreationException ex) {
					theResult.getTheResults()[i] = new QuerySGCVolumesResult( "IWNH1214E", new String[0] );
					theResult.setMsgKey( "IWNH1001E" );
					HWLog.log.error( this, "queryFCRelationships(String,int,int[],int,int[])", theResult.getTheResults()[i].toString() );
					sgcQuery[i] = null;
				}
			}
		} // for-sgcQuery
		// All queries go out in one call. Slots left null for failed volumes are passed as they
		// are, and results are read back by the same index.
		CCWReturn[] hwResults = apiClient.invokeCommand( sourceLogicalSubsystem, sgcQuery );

		for (int i = 0; i < arrLen; i++) {
			ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification( boxName, sourceLogicalSubsystem, sourceVolumeID[i] );
			// For a null hardware result, any per-volume error recorded before the query is kept.
			// Otherwise IWNH1215E is recorded. In both cases the volume is attached.
			if (hwResults[i] == null) {
				HWLog.log.error( this, METHOD,
						new StringBuffer( "The result was null for the CCW command at index " ).append( i ).append( " for the volume " ).append( sourceVolumeID[i] ).append( " on lss " )
								.append( sourceLogicalSubsystem ).append( " at the location " ).append( this.getHardwareLocation() ).toString() );
				if (theResult.getTheResults()[i] == null) {
					theResult.getTheResults()[i] = new QuerySGCVolumesResult();
					theResult.getTheResults()[i].setMsgKey( "IWNH1215E" );
					theResult.getTheResults()[i].setInserts( new String[0] );
					theResult.setMsgKey( "IWNH1001E" );
				}
				theResult.getTheResults()[i].setVolume( sourceVolume );
				HWLog.log.error( this, METHOD,
						new StringBuffer( "[" ).append( i ).append( "] Internal Query Failure for the Volume " ).append( sourceVolume.toString() ).append( ": " )
								.append( theResult.getTheResults()[i].toString() ).toString() );
			} else {
				SGCVolumeQueryResult sgcResult = (SGCVolumeQueryResult) hwResults[i];

				int returnCode = sgcResult.getReturnCode();

				// empty or inaccessible response data is reported as return code 260
				if (returnCode == 0 && sgcResult.getResponseData().length == 0) returnCode = 260;
				// The value defaults to inaccessible, so an out-of-bounds parse of the response
				// still maps a zero return code to 260.
				boolean isInAccessible = true;
				try {
					isInAccessible = sgcResult.isDataInAccessible();
				} catch (ArrayIndexOutOfBoundsException aobe) {
					Log.error( this, METHOD, aobe.getMessage() );
				}
				if (returnCode == 0 && isInAccessible) returnCode = 260;

				// This replaces whatever the slot held before the query, including any pre-query
				// error.
				theResult.getTheResults()[i] = new QuerySGCVolumesResult( sourceVolume );
				theResult.getTheResults()[i].setCommandReturnCode( returnCode );
				// A non-zero return code fills in the message, sense string and sense bytes for
				// that volume and marks the overall result as failed.
				if (returnCode != 0) {
					byte[] senseData = sgcResult.getSenseData( sourceVolumeID[i] );
					setMessageKey( theResult.getTheResults()[i], returnCode, sourceVolume.toString(), senseData );
					theResult.setMsgKey( "IWNH1001E" );
					String senseDataStr = sgcResult.getSenseDataString( sourceVolumeID[i] );
					theResult.getTheResults()[i].setStringReturnCode( senseDataStr );
					theResult.getTheResults()[i].setByteArrayReturnInfo( senseData );
					HWLog.log.error( this, METHOD,
							new StringBuffer( "[" ).append( i ).append( "] Query Failure for the Volume " ).append( sourceVolume.toString() ).append( ": " )
									.append( theResult.getTheResults()[i].toString() ).append( "; returnCode=" ).append( returnCode ).append( ", senseData=" ).append( senseDataStr ).toString() );
				} else {
					theResult.getTheResults()[i].setSgcRelationship( sgcResult.isInSafeGuardRelationship() );
					theResult.getTheResults()[i].setSgcRelationshipState( sgcResult.getRelationShipState() );
					theResult.getTheResults()[i].setSgcRelationshipFailedState( sgcResult.isRelationshipFailedState() );
					theResult.getTheResults()[i].setSgcRecoveryRelationshipFailedState( sgcResult.isRecoveryRelationshipInFailedState() );
					theResult.getTheResults()[i].setBackupCapacityExpanding( sgcResult.isBackupCapacityExpanding() );
					ESSSGCConsistencyGroup[] theConsistencyGroups = null;
					try {
						theConsistencyGroups = buildSGCConsistencyGroups( sgcResult.getConsistencyGroups() );
					} catch (HardwareException ex) {
						HWLog.log.debug( this, METHOD, ex.getMessage() );
						theResult.setMsgKey( "IWNH1001E" );
						theResult.getTheResults()[i].setMsgKey( ex.hwMessage() );
						theResult.getTheResults()[i].setInserts( ex.messageInserts() );
					}
					// The consistency group array is never null. A failure or missing data yields
					// an empty array.
					if (null == theConsistencyGroups) theConsistencyGroups = new ESSSGCConsistencyGroup[0];
					theResult.getTheResults()[i].setTheConsistencyGroups( theConsistencyGroups );
				}
			}
		} // for-sgc

		timeStamp2 = System.currentTimeMillis();
		// The runtime reported here is measured from method entry and includes building the
		// queries.
		HWLog.log.exit( this, METHOD, new StringBuffer( "queryID=" ).append( queryID ).append( ", " ).append( theResult.toString() ).append( ", totalRuntime=" ).append( (timeStamp2 - timeStamp1) ).toString() );
		return theResult;
	}

	
	
	/**
	 * Returns null for null input. Null entries are logged and skipped, so the result can be
	 * shorter than the input; three entries with one null give two groups.
	 */
	public final ESSSGCConsistencyGroup[] buildSGCConsistencyGroups(SGCVolumeConsistencyGroupEntry[] cgEntrys) throws HardwareException
	{
	
		if (cgEntrys == null)
		{
			return null;
		}
	
		Collection<ESSSGCConsistencyGroup> theCGs = new ArrayList<ESSSGCConsistencyGroup>();
	
		int cgArrLen = cgEntrys.length;
		ESSSGCConsistencyGroup cg = null;
	
		for (int j = 0; j < cgArrLen; j++)
		{
			if (cgEntrys[j] == null)
			{
				HWLog.log.error(this,"buildFCRelationship(FlashCopyRelationship[],ESSVolumeIdentification,ESSVolumeIdentification)",	"Relationship is NULL from the FC result");
			}
			else
			{
				// The CG timestamp is read as milliseconds since the epoch and stored as
				// Date.toString(), so the text follows the JVM default time zone.
				Date timestamp = new Date(cgEntrys[j].getCGTimeStamp());
				cg = new ESSSGCConsistencyGroup(getHardwareLocation(), cgEntrys[j].getSequenceNumber(), cgEntrys[j].getConsistencyGroupState(),timestamp.toString(), cgEntrys[j].getNumTracksStored(), cgEntrys[j].isCapacityExpansionBlocked());
				theCGs.add(cg);
			}
		}
	
		return theCGs.toArray(new ESSSGCConsistencyGroup[theCGs.size()]);
	}
	
	
	/**
	 * Perform a SGC Recovery command, retrying while volumes remain to be processed.
	 * 
	 * @param flags the SGC flags of the command
	 * @param backup the backup ID passed to the command
	 */
	public CommandResult sgcRecoveryCommand(SGCFlags flags,	final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeID,	final int targetLogicalSubsystem, final int[] targetVolumeID, final int backup)
	{
		final String METHOD = "sgcRecoveryCommand"; 
		final String PARMS =  "(SGCFlags,String,int,int[],int,int[],int)";

		// sourceVolumeID must not be null. targetVolumeID may be null; when it is given, it must
		// be at least as long as sourceVolumeID.
		int arrLen = sourceVolumeID.length;
		long totalRuntime = 0;

		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();

		for (int i = 0; i < arrLen; i++)
		{
			
			sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(',');

			if (targetVolumeID != null)
			{
				targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(',');
			}
		}

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation())
            .append(") Command Information: boxName=").append(boxName)
            .append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
            .append(", targetLogicalSubsystem=").append(targetLogicalSubsystem)
            .append(", sourceVolumeID=").append(sourceVolumes.toString())
            .append(", targetVolumeID=").append(targetVolumes.toString())
            .append(", flags=").append(flags.toString())
            .append(", backupID IN=").append(backup);
		
		Log.entry(this,METHOD+PARMS, traceBuffer.toString());

		ESSCommandBuffer commandBuffer = new ESSCommandBuffer(boxName, sourceLogicalSubsystem, 0, sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID);
		CCWBuffer command = null;

        //Get the ESS config to find the lss ccw device type
	    ESSConfig essBitmap = getESSConfig();
        // The device type is looked up once, before any attempt, and the same CCW LSS device type
        // is used for every retry.
        int volDeviceType = getVolumeDeviceType(essBitmap, boxName, sourceLogicalSubsystem); 
        // A negative value means the LSS device type could not be resolved, so the command fails
        // before any attempt is made.
        if(volDeviceType < 0)
        {
        	// We can't get the device type for whatever reason, fail the command with a message
      		CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem), getHardwareLocationAlias()}); 

         	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);

		// The command runs at most MAX_LONG_BUSY_RETRY_ATTEMPTS times, with a 2 second wait
		// between runs. At the default of 10 this adds up to 9 waits, about 18 seconds. If the
		// setting is 0 or less, the loop never runs and the buffer is analyzed without any command
		// being sent.
		for (int retryAttempt =0 ; retryAttempt< MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
		{
			command = null;

			try
			{

				// The command is rebuilt on every pass from the volume lists held in
				// commandBuffer, not from the caller's arrays, so a retry sends whatever volumes
				// the buffer still holds.
				command = ESSCcwBuilder.sgcRecoveryCommand(flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetLogicalSubsystem,commandBuffer.getTargetVolumeID(),ccwLssDeviceType, backup);
			}
			catch (CommandCreationException ex)
			{
				CommandResult theResult = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem)+"-"+ESSElementCreator.getLssElementID(boxName,targetLogicalSubsystem), getHardwareLocationAlias(), ex.getMessage()});

             	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());

				return theResult;
			}

			if (command == null)
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});

             	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());

				return theResult;
			}

			Log.info(this, METHOD+PARMS, "retryAttempt: "+retryAttempt);

			long commandRuntime1 = System.currentTimeMillis();		
			SGCPerformRecoveryResult ccwResult = (SGCPerformRecoveryResult) apiClient.invokeCommand(command);
			long commandRuntime2 = System.currentTimeMillis();
			// totalRuntime counts only the time spent in invokeCommand. The 2 second waits and any
			// cluster LSS config runs are not included.
			totalRuntime += (commandRuntime2 - commandRuntime1);
			
			// Every attempt except the last goes through addResults; the last goes through
			// addResultsForce, because no attempt follows it. With the default of 10 attempts,
			// attempts 0 to 8 use addResults and attempt 9 uses addResultsForce.
			if(retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS-1))
				commandBuffer.addResults(ccwResult);
			else
				commandBuffer.addResultsForce(ccwResult);
			
			// Once no volumes remain, the loop stops at once and skips both the cluster LSS config
			// and the wait.
			if(commandBuffer.getRemainingSize() == 0)
				break;
			
			// if it's a cluster lss redrive then run a lss config
			if(commandBuffer.isClusterLSSRedrive())
			   runClusterLSSConfig();
			
			// wait before retrying
			try
			{
				this.sleep(LONG_BUSY_RETRY_SLEEP_MS);
			}
			catch (InterruptedException e)
			{
				Log.exception(this,METHOD+PARMS,e);
			}
		}	
		
		StringBuffer returnCodeTracer = new StringBuffer();
		// The result is built from the return that commandBuffer has collected over all attempts,
		// not from the last ccwResult alone.
		CommandResult theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null);

		Log.exit(this,METHOD+PARMS, new StringBuffer("Result=").append(theResult.toString())
				.append(", CommandRuntime=").append(totalRuntime)
				.append(", Trace=").append(traceBuffer.toString())
				.append(", ReturnCodes=").append(returnCodeTracer).toString());

		return theResult;
	}	
	
	
	/**
    * Freeze/Thaw sychronously - this function does NOT perform retries in an attempt to handle long busy situations.
    * When using this function the client is responsible for firing the command and keeping track of the long busy
    * and re-firing as necessary.
    * <p>
    * This method calls ESSAPIClient.invokeSyncCommand(...)
    * <p>
    *
    * @param ccwBuffers
    * @param boxNames = list of boxes that we want to process, same order and number as ccwBuffers
    * @param logicalSubsystems = list of lss that we want to process, same order and number as ccwBuffers   
    * @param sourceVolumeIDs = list of source volumes per group
    * @param timeout = the timeout passed to the box
    * @return one CommandResult per group
    * @throws CSMException
    */	

	public CommandResult[] invokeSyncPITCopyFreezeThawCommand(CCWBuffer[] ccwBuffers, final String[] boxNames, final int[] logicalSubsystems, final int[][] sourceVolumeIDs, int timeout) throws CSMException
	{
		final String METHOD = "invokeSyncPITCopyFreezeThawCommand";
		// ccwBuffers, boxNames, logicalSubsystems and sourceVolumeIDs are indexed in parallel and
		// must all be at least numGroups long.
		final int numGroups = ccwBuffers.length;
		long totalRuntime = 0;
		
		// Trace buffer, used for entry tracing
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(", ")
				.append("number of ccw groups=").append(String.valueOf(numGroups)).append(", ")
				.append("timeout=").append(timeout).append(" - ");	

		// Build a string of the the boxes, lss and volumes, used for entry/exit tracing
		String[] boxLssTrace = new String[numGroups];
		
		for (int i = 0; i < numGroups; i++)
		{
			boxLssTrace[i] = "Group=" + String.valueOf(i) + ", "
					+ "boxName=" + boxNames[i] + ", "
					+ "sourceLogicalSubsystem=" + logicalSubsystems[i];  		
			
			StringBuffer sourceVolumes = new StringBuffer();
			if(sourceVolumeIDs[i] != null && sourceVolumeIDs[i].length != 0)
			   for (int j = 0; j < sourceVolumeIDs[i].length; j++)
			   {
				sourceVolumes.append('[').append(j).append("]=").append(sourceVolumeIDs[i][j]).append(',');
			   }
			else
				sourceVolumes.append("none");
			
			traceBuffer.append(boxLssTrace[i]).append(", ").append("sourceVolumes=").append(sourceVolumes.toString()).append(" | ");
		}

		traceBuffer.append(") ");

		Log.entry(this,METHOD, traceBuffer.toString());
		
		long commandRuntime1 = System.currentTimeMillis();
		// All groups go out in one call and are never retried here. The caller handles long busy
		// by firing the command again.
		CCWReturn[] ccwResult = apiClient.invokeSyncCommand(50, ccwBuffers, boxNames, timeout);
		
	    // an array of CCWReturns are passed back from invokeSynCommand() that correspond to the boxNames
		// or the ccwBuffers one-to-one and in the exact order 
		
		long commandRuntime2 = System.currentTimeMillis();
		totalRuntime += (commandRuntime2 - commandRuntime1);
		
		StringBuffer returnCodeTracer = new StringBuffer();
		// Slots past ccwResult.length are never filled and stay null.
		CommandResult theResults[] = new CommandResult[numGroups];
		// this loop is based on the idea that the CCWReturn list returned matches the ccwBuffers & boxNames one-to-one and in the same order
		for (int i=0; i < ccwResult.length; i++)
		{
			returnCodeTracer.append(boxLssTrace[i]).append(",");
			CommandResult groupResult = new CommandResult();
			
			// A group with volumes is analyzed per volume. A group whose volume list is null or
			// empty is judged by its LSS-level return code and sense data.
			if(sourceVolumeIDs[i] != null && sourceVolumeIDs[i].length != 0)
			{
			   groupResult = analyzeCCWResults(ccwResult[i], boxNames[i], logicalSubsystems[i], sourceVolumeIDs[i], null, returnCodeTracer, null);
			}
			else
			{ 
		    	returnCodeTracer.append("RC=").append(ccwResult[i] == null ? "null" : String.valueOf(ccwResult[i].getReturnCode())); 
		       			
				// A null return or a return code of 0 leaves the group with a default
				// CommandResult.
				if(null != ccwResult[i] && ccwResult[i].getReturnCode() != 0)
				{
	            	// The LSS device address selects which sense data in the return belongs to
	            	// this LSS.
	            	int deviceAddress = getESSStateMonitor().findLssDeviceAddress(boxNames[i], logicalSubsystems[i], this);
	            	groupResult.setCommandReturnCode(ccwResult[i].getReturnCode());
	                
	                //Get the sense data and set the message key for the LSS
	        	    byte[] senseData = ccwResult[i].getSenseData(deviceAddress);
	           		setMessageKey(groupResult, ccwResult[i].getReturnCode(), ESSElementCreator.getLssElementID(boxNames[i],logicalSubsystems[i]), senseData);
	           		
	    	   		//Set the sense data string as the return code
	    		   	String senseDataStr = ccwResult[i].getSenseDataString(deviceAddress);		    		   	
	            	groupResult.setStringReturnCode(senseDataStr);
	            	
	            	//Set the raw byte array
	            	groupResult.setByteArrayReturnInfo(senseData);
	            	
	            	returnCodeTracer.append(",sense=").append(senseDataStr);
				}
			}
				
			theResults[i] = groupResult; 
			
			returnCodeTracer.append('|');
		}
		
		Log.exit(this,METHOD, new StringBuffer("CommandRuntime=").append(totalRuntime)
				.append(", ReturnCodes=").append(returnCodeTracer).toString());
			
		return theResults;
	}
	
	/**
	 * Builds an SGC volume query for the given LSS and source volumes.
	 * 
	 * @param boxName - the box that we are examining
	 * @param sourceLogicalSubsystem - the LSS that we are examing
	 * @param sourceVolumeID - the source volumes to query
	 * @return CommandResult holding the query, or an error result
	 */	
	public CommandResult prepQuerySGCVolumesCommand(final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeID)
	{
		final String METHOD = "prepQuerySGCVolumesCmd";
	
		String queryID = HardwareLayer.createGUID();

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation())
			.append(") Command Information: boxName=").append(boxName)
			.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
			.append(", queryID=").append(queryID)
			.append(", sourceVolumeID=").append(sourceVolumeID.toString());

		HWLog.log.entry(this,METHOD, traceBuffer.toString());

		ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();
		CCWBuffer command = null;

		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem);
	    // A negative device type means the LSS could not be resolved, so no query is built.
	    if(deviceType < 0)
	    {
	    	// We can't get the device type for whatever reason, fail the command with a message
	    	CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem), getHardwareLocationAlias()});

	    	Log.exit(this,METHOD, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		    return theResult;
	    }
			
		int ccwDeviceType = 0;

	    //Switch the command based on the type of LSS: 1 for fixed block, 0 otherwise
	    if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
	    {
	       ccwDeviceType = 1;
	    }

	    SGCVolumeQuery query = null;
		try
		{			
		   query = new SGCVolumeQuery(new int[0], ccwDeviceType, sourceLogicalSubsystem, sourceVolumeID);
		}
		catch (CommandCreationException ex)
		{		
			CommandResult theResult = new CommandResult("IWNH1214E", new String[]{});

			HWLog.log.error(this,METHOD, theResult.toString());

			return theResult;
		}
		
		return new CCWBufferResult(query);
	}

}
