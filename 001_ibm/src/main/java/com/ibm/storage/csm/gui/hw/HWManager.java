package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.csv.CSVReader;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileMapResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.VolumeQueryTable;
import com.ibm.storage.csm.gui.tasks.AddStorageDeviceCommand;
import com.ibm.storage.csm.gui.tasks.AddSystemToPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.AddZOSCandidateStorageSystemsCommand;
import com.ibm.storage.csm.gui.tasks.CreatePEPackageCommand;
import com.ibm.storage.csm.gui.tasks.GetAllPathingInfoQuery;
import com.ibm.storage.csm.gui.tasks.HardwareDiscoveryCommand;
import com.ibm.storage.csm.gui.tasks.ModifyLocationTask;
import com.ibm.storage.csm.gui.tasks.QueryZOSCandidatesTask;
import com.ibm.storage.csm.gui.tasks.RefreshDeviceConfiguration;
import com.ibm.storage.csm.gui.tasks.RemoveStorageDeviceCommand;
import com.ibm.storage.csm.gui.tasks.RemoveStorageSystemCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSystemFromPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.RemoveZOSStorageSystemCommand;
import com.ibm.storage.csm.gui.tasks.SetPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.TaskManager;
import com.ibm.storage.csm.gui.tasks.UpdateHWConnectionCommand;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;
import com.ibm.storage.csm.system.HAStatusHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.Subject;

/**
 * This is the in-memory registry of storage systems and hardware connections, each keyed by name.
 * It also holds the PST copier flags and builds the XML the GUI reads. Most task methods only
 * queue a command with the task manager and return its task ID.
 */
public class HWManager implements DeviceStatusListener {

    /**
     * The instance is created eagerly when the class is loaded, and the constructor is private, so
     * this is the only instance.
     */
    private static HWManager instance = new HWManager();

    private static TaskManager taskManager = null;

    private static String LOCAL_SERVER = "Server";

    private static String REMOTE_SERVER = "RemoteServer";

    private static String FILES_TAG = "Files";

    private static String FILE_TAG = "File";

    private static String POKABLE_TAG = "pokableData";

    private static String POKABLE_ITEM = "pokableItem";

    // Keep map of Strings->StorageSystem
    // Key is the StorageSystem name
    private Hashtable<String, StorageSystem> storageSystems = 
            null;

    // Keep a map of String->HWConnection
    // Key is the HWConnection name
    private Hashtable<String, HWConnection> hwConnections = 
            null;

    /**
     * The flags are AtomicBooleans so that a value set by one thread is seen by others without
     * locking. They are only read by the XML getters and changed by the two setters.
     */
    private AtomicBoolean isPstEnabled = new AtomicBoolean(false);

    private AtomicBoolean isPstAutoMode = new AtomicBoolean(false);

    private Logger log;

    private static final String newline = System.getProperty(
            "line.separator");

    /**
     * Constructor
     */
    private HWManager() {
        storageSystems = new Hashtable<String, StorageSystem>();
        hwConnections = new Hashtable<String, HWConnection>();
        this.log = LoggerFactory.getLogger(
                "ServletLogger", HWManager.class);
    }

    /**
     * This must run before any method that queues a task, because taskManager stays null until
     * then. The field is static, so one assignment serves the single instance.
     */
    public void initialize() {
        // initialize the TaskManager
        taskManager = CSMSystem.getTaskManager();
        // the server's device events (systems added, removed or changed by any client) rediscover the hardware
        try {
            ((CSMConnectionAgent) ConnectionFactory.getDefaultConnection()).getCSMClient().getESSMgr().addDeviceStatusListener(this);
        } catch (Exception e) {
            log.error("initialize", "Unable to register for device status events", e);
        }
    }

    public void deviceStatusChange(DeviceBoxBulkEvent event) {
        taskManager.addThreadToPool(new HardwareDiscoveryCommand(1));
    }

    /**
     * Return the only instance of this Singleton
     */
    public static HWManager getInstance() {
        return instance;
    }


//    ***************************************************************
//                 Functions to manage HWConnections
//    ***************************************************************

    public HWConnection[] getALLHWConnections() {
        // The array is a new copy, so callers can iterate it while the table changes. Its order
        // follows Hashtable iteration and is not fixed.
        Collection<HWConnection> hwConnectionCollection = 
                hwConnections.values();
        ArrayList<HWConnection> allHWConnections = new ArrayList<HWConnection>(
                hwConnectionCollection);
        return allHWConnections.toArray(new HWConnection[allHWConnections
                .size()]);
    }

    public HWConnection getHWConnection(String connectionName) {
        // Hashtable does not accept null keys, so a null name throws rather than returning null.
        return hwConnections.get(connectionName);
    }

    /**
     * This function is called if the HWConnections were updated by an outside
     * system.
     * @param newHWConnections
     */
    public void replaceHWConnections(
            Hashtable<String, HWConnection> newHWConnections) {
        // The table reference is replaced as a whole rather than merged. Arrays already handed out
        // by getALLHWConnections keep the old contents. Every new connection is written to the
        // info log.
        hwConnections = newHWConnections;
        StringBuffer logString = new StringBuffer();
        logString.append(newline);
        Collection<HWConnection> connections = newHWConnections.values();
        for (HWConnection connection : connections) {
            logString.append(connection.toString());
        }
        log.info("replaceHWConnections", logString.toString());
    }

//    ***************************************************************
//                 Functions to manage Storage Systems
//    ***************************************************************

    public StorageSystem getStorageSystem(String storageSystemName) {
        final String METHOD = "getStorageSystem";
        log.entry(METHOD, storageSystemName);
        StorageSystem storageSystem = storageSystems.get(
                storageSystemName);
        return storageSystem;
    }

    public StorageSystem[] getAllStorageSystems() {
        Collection<StorageSystem> storageCollection = storageSystems.values();
        ArrayList<StorageSystem> allStorageSystems =
                new ArrayList<StorageSystem>(storageCollection);
        return allStorageSystems.toArray(new StorageSystem[allStorageSystems
                .size()]);
    }

    public StorageSystem[] getAllSVCStorageSystems() {
        StorageSystem[] allStorageSystems = getAllStorageSystems();
        ArrayList<StorageSystem> svcs = new ArrayList<StorageSystem>();
        for (int i = 0; i < allStorageSystems.length; i++) {
            if (SVCUtils.isSVCDeviceType(allStorageSystems[i].getType())) {
                svcs.add(allStorageSystems[i]);
            }
        }

        return svcs.toArray(new StorageSystem[svcs.size()]);
    }

    public StorageSystem[] getAllXIVStorageSystems() {
        StorageSystem[] allStorageSystems = getAllStorageSystems();
        ArrayList<StorageSystem> svcs = new ArrayList<StorageSystem>();
        for (int i = 0; i < allStorageSystems.length; i++) {
            if (XIVUtils.isXIVStorageSystemType(allStorageSystems[i]
                    .getType())) {
                svcs.add(allStorageSystems[i]);
            }
        }

        return svcs.toArray(new StorageSystem[svcs.size()]);
    }

    public StorageSystem[] getAllESSDSStorageSystems() {
        StorageSystem[] allStorageSystems = getAllStorageSystems();
        ArrayList<StorageSystem> essdss = new ArrayList<StorageSystem>();
        for (int i = 0; i < allStorageSystems.length; i++) {
            if (allStorageSystems[i] instanceof ESSStorageSystem) {
                essdss.add(allStorageSystems[i]);
            }
        }

        return essdss.toArray(new StorageSystem[essdss.size()]);
    }

    public StorageSystem[] getAllDS6kStorageSystems() {
        // Get all ESS/DS Storage Systems
        StorageSystem[] allESSDSStorageSystems = getAllESSDSStorageSystems();

        ArrayList<StorageSystem> ds6ks = new ArrayList<StorageSystem>();
        for (int i = 0; i < allESSDSStorageSystems.length; i++) {
            // This is a case-sensitive exact match on the type string; other DS types are not
            // included.
            if (allESSDSStorageSystems[i].getType().equals("DS6000")) {
                ds6ks.add(allESSDSStorageSystems[i]);
            }
        }
        return ds6ks.toArray(new StorageSystem[ds6ks.size()]);
    }

    public StorageSystem[] getAllDS8kStorageSystems() {
        // Get all ESS/DS storage systems
        StorageSystem[] allESSDSStorageSystems = getAllESSDSStorageSystems();

        ArrayList<StorageSystem> ds8ks = new ArrayList<StorageSystem>();
        for (int i = 0; i < allESSDSStorageSystems.length; i++) {
            if (allESSDSStorageSystems[i].getType().equals("DS8000")) {
                ds8ks.add(allESSDSStorageSystems[i]);
            }
        }
        return ds8ks.toArray(new StorageSystem[ds8ks.size()]);
    }

    public StorageSystem[] getAllESS800StorageSystems() {
        // Get all ESS/DS storage systems
        StorageSystem[] allESSDSStorageSystems = getAllESSDSStorageSystems();

        ArrayList<StorageSystem> ess800s = new ArrayList<StorageSystem>();
        for (int i = 0; i < allESSDSStorageSystems.length; i++) {
            if (allESSDSStorageSystems[i].getType().equals("ESS")) {
                ess800s.add(allESSDSStorageSystems[i]);
            }
        }
        return ess800s.toArray(new StorageSystem[ess800s.size()]);
    }

    public void addHWConnection(HWConnection newConnection) {
        // An existing connection with the same name is replaced. The name and the connection must
        // not be null, because Hashtable rejects both.
        hwConnections.put(newConnection.getName(), newConnection);
    }

    public void addStorageSystem(StorageSystem newStorageSystem) {
        // The available session types are queried again after every addition, because they are
        // kept in step with the systems registered here.
        storageSystems.put(newStorageSystem.getName(), newStorageSystem);
        CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();
    }

    public void replaceStorageSystems(
            Hashtable<String, StorageSystem> newStorageSystems) {
        // The table is replaced as a whole rather than merged. Unlike addStorageSystem, this does
        // not query the available session types again.
        storageSystems = newStorageSystems;
        StringBuffer logString = new StringBuffer();
        logString.append(newline);
        Collection<StorageSystem> storageList = newStorageSystems.values();
        for (StorageSystem storSys : storageList) {
            logString.append(storSys.toString());
        }
        log.info("replaceStorageSystems", logString.toString());
    }

    public GUIXMLResult getConnectionDetails(String connection, Locale locale) {
        GUIXMLResult result = null;
        HWConnection hwConnection = getHWConnection(connection);
        if (hwConnection == null) {
            // An unknown connection gives IWNG3004E with the name as insert. The storage system
            // details path uses IWNG3003E with no inserts.
            return new GUIXMLResult("IWNG3004E",
                    new String[] { connection });
        }
        // Otherwise set the result to good
        result = new GUIXMLResult("IWNG3000I",
                new String[0]);
        // now create one big String containing the XML that
        // represents the hwconnection details.
        StringBuffer xml = new StringBuffer();
        // Add local Server, using its cached hostname
        String serverName = CSMSystem.getInstance()
                .getCachedLocalCSMServerHostname();
        // The local and remote server tags always come before the connection details. The remote
        // name comes from the HA status handler.
        xml.append(XMLUtils.createOpenTag(LOCAL_SERVER, new String[] {
                "name", serverName }));
        xml.append(XMLUtils.createCloseTag(LOCAL_SERVER));
        // Add remote server.
        serverName = HAStatusHandler.getRemoteServerName();
        xml.append(XMLUtils.createOpenTag(REMOTE_SERVER, new String[] {
                "name", serverName }));
        xml.append(XMLUtils.createCloseTag(REMOTE_SERVER));

        // Add the details of the HW connection
        xml.append(hwConnection.getDetailsAsXML(locale));
        // set the XML in the result object and return it
        result.setXMLData(xml.toString());
        return result;
    }

    public void removeConnection(String connectionName) {
        HWConnection connection = hwConnections.get(connectionName);
        if (connection == null) {
            return;
        }

        // The connection leaves the table before its systems are examined. A system is dropped
        // only when its connection array is non-null and empty; a null array keeps the system.
        // Each removed system also has its cache entries cleared, and the available session types
        // are queried again once at the end.
        hwConnections.remove(connectionName);

        // Check each of the devices from that connection and see if any still
        // have another connection. If not, remove the device.
        StorageSystem[] connectionStorageSystems = connection
                .getStorageSystems();
        for (int i = 0; i < connectionStorageSystems.length; i++) {
            connectionStorageSystems[i].removeConnection(connectionName);
            HWConnection[] systemConnections = connectionStorageSystems[i]
                    .getConnections();
            if ((systemConnections != null) 
                    && (systemConnections.length == 0)) {
                storageSystems.remove(connectionStorageSystems[i].getName());
                // Remove all obsolete references to the device from the cache
                final String deviceRegex = ".*(" 
                    + ElementIdUtils.getBoxName(
                            connectionStorageSystems[i].getName()) 
                    + ").*";
                CacheManager.removeAll(deviceRegex);
            }
        }
        CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();
    }

    public void changeConnectionKey(HWConnection connection, 
            ServerConfig newConfig) {
        // We need to get the key first because it will change
        Hashtable<String, HWConnection> newTable = copyConnectionsTable();
        newTable.remove(connection.getName());
        // now update the config
        connection.replaceServerConfig(newConfig);
        newTable.put(connection.getName(), connection);
        replaceHWConnections(newTable);
    }

    private Hashtable<String, HWConnection> copyConnectionsTable() {
        // This is a shallow clone: a new table that holds the same HWConnection objects. Changes
        // to a connection are therefore seen through both tables, while adding or removing keys
        // only affects the copy.
        return (Hashtable<String, HWConnection>) hwConnections.clone();
    }

    public void removeStorageSystem(String storageSystemName) {
        StorageSystem storageSystem = getStorageSystem(storageSystemName);
        if (storageSystem == null) {
            return;
        }
        // The entry is removed by the system's own name. Each of its connections then drops the
        // system, but a connection left with no systems stays registered.
        storageSystems.remove(storageSystem.getName());

        // Remove this system from all connections that it has.
        HWConnection[] storageConnections = storageSystem.getConnections();
        for (int i = 0; i < storageConnections.length; i++) {
            storageConnections[i].removeStorageSystem(storageSystem);
        }
        CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();
    }

    /**
     * Any ERROR wins at once. Otherwise one WARNING is enough to return WARNING. Every other state
     * string, and an empty system list, gives NORMAL. State strings must not be null, because
     * equals is called on them.
     */
    public String getLocalConnectivityStatus() {
        boolean hasWarnings = false;
        StorageSystem[] systems = getAllStorageSystems();
        for (StorageSystem system : systems) {
            String status = system.getStateString();
            if (status.equals("ERROR")) {
                return "ERROR";
            } else if (status.equals("WARNING")) {
                hasWarnings = true;
            }
        }
        if (hasWarnings) {
            return "WARNING";
        }
        return "NORMAL";
    }

    /**
     * Remote state precedence is ERROR, then UNKNOWN, then PENDING, then WARNING, then NORMAL.
     * ERROR returns at once, and the others are decided after the loop. For example, states
     * WARNING, PENDING and UNKNOWN give UNKNOWN, and an empty system list gives NORMAL.
     */
    public String getRemoteConnectivityStatus() {
        boolean hasWarnings = false;
        boolean hasPending = false;
        boolean hasUnknown = false;
        StorageSystem[] systems = getAllStorageSystems();
        for (StorageSystem system : systems) {
            String status = system.getRemoteState();
            if (status.equals("ERROR")) {
                return "ERROR";
            } else if (status.equals("WARNING")) {
                hasWarnings = true;
            } else if (status.equals("PENDING")) {
                hasPending = true;
            } else if (status.equals("UNKNOWN")) {
                hasUnknown = true;
            }
        }
        if (hasUnknown) {
            return "UNKNOWN";
        }
        if (hasPending) {
            return "PENDING";
        }
        if (hasWarnings) {
            return "WARNING";
        }
        return "NORMAL";
    }

    /**
     * Only ESS/DS systems are considered, so the cast below always holds. The path values use
     * mixed case ("Error", "Normal", "None"), unlike the upper-case connectivity states. No
     * systems, or no system with path "Normal", gives "None". Any "Error" wins.
     */
    public String getPathStatus() {
        StorageSystem[] storageSystems = getAllESSDSStorageSystems();
        if (storageSystems.length == 0) {
            return "None";
        }
        boolean hasNormal = false;
        for (StorageSystem storSys : storageSystems) {
            String pathStatus = ((ESSStorageSystem) storSys).getPathStatus();
            if (pathStatus.equals("Error")) {
                return "Error";
            } else if (pathStatus.equals("Normal")) {
                hasNormal = true;
            }
        }
        if (hasNormal) {
            return "Normal";
        }
        return "None";
    }

    public GUIXMLResult removeHWConnectionCommand(ClientProcessor user,
            String connectionName) {
        // Get the connection
        GUIXMLResult result = null;
        HWConnection connection = HWManager.getInstance().getHWConnection(
                connectionName);
        if (connection != null) {
            // We found it so set up the command
            result = new GUIXMLResult("IWNG3000I",
                    new String[0]);
            RemoveStorageDeviceCommand cmd = new RemoveStorageDeviceCommand(
                    connection);
            cmd.setUser(user);
            // add the task and return and pass the result back
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            // Set the result for a failure
            result = new GUIXMLResult("IWNG3003E",
                    new String[] { connectionName });
            // "-1" stands in for a task ID so the caller treats the request as failed.
            result.setXMLData("-1");// default to work as failure
        }

        return result;
    }

    public GUIXMLResult getHWConnectionOverviewAsXML() {
        GUIXMLResult result = null;
        StringBuffer response = new StringBuffer();
        // Add local Server, using its cached hostname
        String localServerName = CSMSystem.getInstance()
                .getCachedLocalCSMServerHostname();
        response.append(XMLUtils.createOpenTag(LOCAL_SERVER, new String[] {
                "name", localServerName }));
        response.append(XMLUtils.createCloseTag(LOCAL_SERVER));
        // Add remote server.
        String remoteServerName = HAStatusHandler.getRemoteServerName();
        response.append(XMLUtils.createOpenTag(REMOTE_SERVER, new String[] {
                "name", remoteServerName }));
        response.append(XMLUtils.createCloseTag(REMOTE_SERVER));
        // now create one big String containing the xml for all of
        // the hwconnections
        HWConnection[] connections = HWManager.getInstance()
                .getALLHWConnections();
        for (int i = 0; i < connections.length; i++) {
            response.append(connections[i].getOverviewAsXML());
        }

        result = new GUIXMLResult("IWNG3000I",
                new String[0]);
        result.setXMLData(response.toString());
        return result;
    }

    public GUIXMLResult getStorageSystemOverviewAsXML(Locale locale) {
        GUIXMLResult result = null;
        StringBuffer response = new StringBuffer();
        response.append(XMLUtils.createOpenTag("StorageSystems"));
        StorageSystem[] storageArray = HWManager.getInstance()
                .getAllStorageSystems();
        for (int i = 0; i < storageArray.length; i++) {
            response.append(storageArray[i].getOverviewAsXML(locale));
        }
        response.append(XMLUtils.createCloseTag("StorageSystems"));

        // Append the list of locations to the response.
        response.append(getAllLocationsAsXML());

        // OK, set the result
        result = new GUIXMLResult("IWNG3000I",
                new String[0]);
        result.setXMLData(response.toString());
        return result;
    }

    public String getPSTCopierStateAsXML() {
        StringBuffer response = new StringBuffer();
        response.append(XMLUtils.createOpenTag("PSTCopierState"));
        response.append(isPstEnabled.get() ? "ENABLED" : "DISABLED");
        response.append(XMLUtils.createCloseTag("PSTCopierState"));

        return response.toString();
    }

    public String getPSTCopierModeAsXML() {
        StringBuffer response = new StringBuffer();
        response.append(XMLUtils.createOpenTag("PSTCopierMode"));
        response.append(isPstAutoMode.get() ? "AUTO" : "MANUAL");
        response.append(XMLUtils.createCloseTag("PSTCopierMode"));

        return response.toString();
    }

    /**
     * A system is counted as ESS by its general type and as XIV by its type. Every other system
     * sets svcAdded, so any type outside those two families is reported as SVC. The set removes
     * duplicate types; for example, DS8000, DS8000 and SVC give the two entries "DS8000|SVC", in
     * HashSet order, which is not fixed.
     */
    public GUIXMLResult getAvailableStorageSystemTypes() {
        final String METHOD = "getAvailableStorageSystemTypes";
        GUIXMLResult result = null;
        StringBuilder xml = new StringBuilder();
        StorageSystem[] allStorage = getAllStorageSystems();
        boolean essAdded = false;
        boolean svcAdded = false;
        boolean xivAdded = false;
        Set<String> systemTypes = 
                new HashSet<String>();
        for (StorageSystem system : allStorage) {
            String type = system.getType();
            systemTypes.add(type);
            if (system.getGeneralType().equals("ESS")) {
                essAdded = true;
            } else if (XIVUtils.isXIVStorageSystemType(type)) {
                xivAdded = true;
            } else {
                svcAdded = true;
            }
        }
        // Now Write out the XML
        xml.append(XMLUtils.createOpenTag(
                "availableStorageSystemTypes", new String[] {
                        "essAdded", String.valueOf(essAdded),
                        "svcAdded", String.valueOf(svcAdded),
                        "xivAdded", 
                        String.valueOf(xivAdded) }));
        // Now append all of the types in a | delim list
        boolean isFirst = true;
        for (String type : systemTypes) {
            if (!isFirst) {
                xml.append("|");
            } else {
                isFirst = false;
            }
            xml.append(type);
        }

        xml.append(XMLUtils
                .createCloseTag("availableStorageSystemTypes"));
        // Create and return the result
        result = new GUIXMLResult("IWNG3000I",
                new String[0]);
        result.setXMLData(xml.toString());
        return result;
    }

    /**
     * Reset will clear out everything.
     */
    public void reset() {
        // reset simply means recreate the main data containers for the hw data
        storageSystems = new Hashtable<String, StorageSystem>();
        hwConnections = new Hashtable<String, HWConnection>();
    }

    /**
     * Get's all storagesystems as xml.
     * @return String of xml representing the storagesystems.
     */
    public String getAllStorageSystemsAsXML() {
        return deviceArrayToXML(HWManager.getInstance()
                .getAllStorageSystems());
    }

    /**
     * Gets all ESS/DS storagesystems as xml.
     * @return String of xml representing the storagesystems.
     */
    public String getAllESSDSStorageSystemsAsXML() {
        return deviceArrayToXML(HWManager.getInstance()
                .getAllESSDSStorageSystems());
    }

    /**
     * Gets all SVC storagesystems as xml.
     * @return String of xml representing the storagesystems.
     */
    public String getAllSVCStorageSystemsAsXML() {
        return deviceArrayToXML(HWManager.getInstance()
                .getAllSVCStorageSystems());
    }

    /**
     * Passes the device array to each device to generate XML.
     * @param devices an array of StorageSystem objects.
     * @return String of xml representing the devices.
     */
    private String deviceArrayToXML(StorageSystem[] devices) {
        // The assert only runs when assertions are enabled. Otherwise a null array fails at
        // length.
        assert devices != null;
        StringBuffer response = new StringBuffer();
        for (int i = 0; i < devices.length; i++) {
            response.append(devices[i].getSummaryAsXML()).append("\n");
        }
        return response.toString();
    }

    public GUIXMLResult getStorageSystemDetails(String
            storageSystemName) {
        // Ok get the StorageSystem
        StorageSystem storSys = getStorageSystem(storageSystemName);
        // invalid parameters
        if (storSys == null) {
            return new GUIXMLResult("IWNG3003E", 
                    new String[0]);
        }

        // Otherwise set the result to good
        GUIXMLResult result = new GUIXMLResult("IWNG3000I", 
                new String[0]);
        // now create one big String containing the XML that
        // represents the storage system details.
        StringBuffer xml = new StringBuffer();
        // Add local Server, using its cached hostname
        String serverName = CSMSystem.getInstance()
                .getCachedLocalCSMServerHostname();
        xml.append(XMLUtils.createOpenTag(LOCAL_SERVER, new String[] {
                "name", serverName }));
        xml.append(XMLUtils.createCloseTag(LOCAL_SERVER));
        // Add remote server
        serverName = HAStatusHandler.getRemoteServerName();
        xml.append(XMLUtils.createOpenTag(REMOTE_SERVER, new String[] {
                "name", serverName }));
        xml.append(XMLUtils.createCloseTag(REMOTE_SERVER));
        // Get the details from the StorageSystem
        xml.append(storSys.getDetailsAsXML());
        // append the list of locations to the response
        xml.append(getAllLocationsAsXML());
        // set the xml in the result
        result.setXMLData(xml.toString());
        return result;
    }

    public GUIXMLResult getStorageSystemsBySessionAsXML(String sessionName) {
        GUIXMLResult res = null;
        // invoke method on StorageDeviceHandler
        HWQueryResult result = 
                StorageDeviceHandler.getSystems(sessionName);
        // A result type of 0 is treated as success. An ID that is missing from this manager is
        // still listed, with location "null", so the output has one entry per returned ID.
        if (result.getResultType() == CmdResult.INFO) {

            // We have a good result so lets get the
            // Storage systems from the hw manager and create the XML
            String[] storageSystems = result.getElementIDs();
            StringBuffer response = new StringBuffer();
            for (int i = 0; i < storageSystems.length; i++) {
                StorageSystem storageSystem = HWManager.getInstance()
                        .getStorageSystem(storageSystems[i]);

                if (storageSystem == null) {
                    response.append("<StorageDevice name=\"" 
                            + storageSystems[i] 
                            + "\" location=\"null\"></StorageDevice>");
                } else {
                    response.append(storageSystem.getSummaryAsXML());
                }
            }
            // Ok lets set up the GUIXMLResultObject and return it
            res = new GUIXMLResult("IWNG3000I",
                    new String[0]);
            res.setXMLData(response.toString());

        } else {
            // Create a failure result and return it
            res = new GUIXMLResult(result.getMsgKey(), 
                    result.getInserts());
        }
        return res;
    }

    // Filters the storage systems of a session by role.
    public GUIXMLResult getStorageSystemsBySessionAndRoleAsXML(String sessionName, String roleName) {
        GUIXMLResult res = null;
        // invoke method on StorageDeviceHandler
        HWQueryResult result = StorageDeviceHandler.getSystemsByRole(sessionName, roleName);
        // This follows the same rules as getStorageSystemsBySessionAsXML. The output has one entry
        // per returned ID, and an unknown ID gets location "null".
        if (result.getResultType() == CmdResult.INFO) {

            // We have a good result so lets get the
            // Storage systems from the hw manager and create the XML
            String[] storageSystems = result.getElementIDs();
            StringBuffer response = new StringBuffer();
            for (int i = 0; i < storageSystems.length; i++) {
                StorageSystem storageSystem = HWManager.getInstance()
                        .getStorageSystem(storageSystems[i]);

                if (storageSystem == null) {
                    response.append("<StorageDevice name=\"" + storageSystems[i] + "\" " +
                            "location=\"null\"></StorageDevice>");
                } else {
                    response.append(storageSystem.getSummaryAsXML());
                }
            }
            // Ok lets set up the GUIXMLResultObject and return it
            res = new GUIXMLResult("IWNG3000I",
                        new String[0]);
            res.setXMLData(response.toString());

        } else {
            // Create a failure result and return it
            res = new GUIXMLResult(result.getMsgKey(), result
                    .getInserts());
        }
        return res;
    }

    public GUIXMLResult getAllVolumes(
            String systemID, boolean isLSS, String key, 
            ClientProcessor client, int start, 
            int stop, 
            int sortDir, int primSort, 
            int secSort) {
        // Enforce a minimum packet size
        if (stop < 99) {
            stop = 99;
        }
        // invoke method on StorageDeviceHandler
        ElementCatalogResult result = StorageDeviceHandler.getAllVolumes(
                systemID, isLSS);
 
        if (result.getResultType() == CmdResult.INFO) {
            GUIXMLResult res = null;
            Entity[] entities = result.getEntities();
            Element[] elements;
            Volume[] volumes;
            if (entities != null && entities.length > 0) {
                // This cast only succeeds when the runtime array really is an Element array; it
                // does not convert an Entity array element by element.
                elements = (Element[]) entities;
                // Now get out all of the associated volume information
                volumes = Volume.getVolumesFromElements(elements, false);
            } else {
                elements = new Element[0];
                volumes = new Volume[0];
            }
            // The 7 columns match the seven values put into each Row below.
            VolumeQueryTable volumeTable = new VolumeQueryTable(
                    elements.length, 7);
            int rowNum = 0;
            for (int i = 0; i < elements.length; i++) {
                Element element = elements[i];
                Volume volume = volumes[i];
                Row row = null;
                row = new Row(new String[] { element.getNickname(),
                        element.getElementID(),
                        String.valueOf(element.isZAttached()),
                        volume.getVolumeType(),
                        volume.getCapacity().localizedString(client
                                .getLocale()),
                        volume.getProtection(),
                        volume.getSpaceEfficient() });
                row.setLinkedObject(element);
                volumeTable.setRow(row, rowNum);
                rowNum++;
            }
            // Insert the table into the table manager
            final CachedTableManager ctm = CachedTableManager.getInstance();
            // The table is cached under the caller's key, and the same key is returned in the
            // trailing result element so the client can refer to the cached table.
            ctm.insertCachedTable(key, volumeTable);
            // Now get the XML out of the table and sort as appropriate
            res = new GUIXMLResult(result.getMsgKey(), 
                    result
                    .getInserts());
            res.setXMLData(volumeTable.getXML(start, stop, 
                    primSort, 
                    secSort, sortDir, 
                    -1, client) + "<result id=\"volumeProtection\" key=\""
                    + key + "\" ></result>");
            return res;
        } else {
            return new GUIXMLResult(result.getMsgKey(), result
                    .getInserts());
        }
    }

    public Element[] getAllElements(String systemID, boolean isLSS) {
        // invoke method on StorageDeviceHandler
        ElementCatalogResult result = StorageDeviceHandler.getAllVolumes(
                systemID, isLSS);
        // This never returns null. A failed query or an empty catalog both give an empty array,
        // and the failure message is dropped.
        Element[] elements = new Element[0];
        if (result.getResultType() == CmdResult.INFO) {
            Entity[] entities = result.getEntities();
            if (entities != null && entities.length > 0) {
                elements = (Element[]) entities;
            }
        }
        return elements;

    }

    // **********************************************************************
    // ************************ TASKS
    // **********************************************************************

    /**
     * This method queries the HWManager for all ESS back end storage systems
     * and retrieves an XMLString overview of the paths.
     * @return a GUIXMLResult object containing the Paths as an XMLString.
     */
    public GUIXMLResult getPathOverviewsAsXML() {
        // Create the result object
        GUIXMLResult result = new GUIXMLResult("IWNG4000I",
                null);
        // retrieve the pathoverviews from all ess storagesystems
        StringBuffer xml = new StringBuffer();
        StorageSystem[] storageSystems = HWManager.getInstance()
                .getAllESSDSStorageSystems();
        for (int i = 0; i < storageSystems.length; i++) {
            GUIXMLResult gxmr = ((ESSStorageSystem) storageSystems[i])
                    .getPathsOverviewAsXML();
            xml.append(gxmr.getXMLData()).append("\n");
        }
        result.setXMLData(xml.toString());
        return result;
    }

    /**
     * This method returns a GUIXMLResult object containing an XML String
     * representation of the paths for an ESS back end storage system.
     * @param essid the ElementID of the ESS
     * @return a GUIXMLResult object containing the XML.
     */
    public GUIXMLResult getPathDetailsAsXML(ClientProcessor client, 
            String essid) {
        StorageSystem storageSystem = HWManager.getInstance()
                .getStorageSystem(essid);
        // instanceof is also false for null, so both an unknown name and a non-ESS system give
        // IWNG3003E.
        if (storageSystem instanceof ESSStorageSystem) {
            return ((ESSStorageSystem) storageSystem)
                    .getPathsDetailsAsXML(client);
        }
        return new GUIXMLResult("IWNG3003E", 
                new String[] { essid });
    }

    public String getPathingInfo(ClientProcessor client, 
            String srclssid, String tgtlssid) {
        GetAllPathingInfoQuery command = 
                new GetAllPathingInfoQuery(srclssid, tgtlssid);
        // The task is tied to the client that made the request. addTask returns the ID of the
        // queued task.
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String updateHWConnectionESS(ClientProcessor client, 
            String connectionName, 
            String cluster0IP, String cluster1IP, String cluster0Port, 
            String cluster1Port, String cluster0UserName, 
            String cluster1UserName, 
            String cluster0Password, 
            String cluster1Password) {

        // A port stays -1 when its string is null or does not parse; a parse failure is printed
        // and the update still goes ahead. Surrounding blanks are trimmed first, so " 8451 "
        // parses as 8451.
        int c0port = -1;
        int c1port = -1;
        if (cluster0Port != null) {
            try {
                c0port = Integer.parseInt(cluster0Port.trim());
            } catch (NumberFormatException nfe) {
                System.err.println("c0port = " + c0port);
                nfe.printStackTrace();
            }
        }
        if (cluster1Port != null) {
            try {
                c1port = Integer.parseInt(cluster1Port.trim());
            } catch (NumberFormatException nfe) {
                System.err.println("c1port = " + c1port);
                nfe.printStackTrace();
            }
        }

        Cluster clusters[] = {
                new Cluster(
                        cluster0IP, c0port, cluster0UserName, cluster0Password),
                new Cluster(cluster1IP, c1port, cluster1UserName, 
                cluster1Password) };
        // The lookup is by name; an unknown name gives null, and that value is passed to the
        // command as it is.
        HWConnection connection = getHWConnection(connectionName);
        UpdateHWConnectionCommand updESSCmd = 
                new UpdateHWConnectionCommand(
                connection, clusters, "ess");
        updESSCmd.setUser(client);
        return taskManager.addTask(updESSCmd);
    }

    public String updateHWConnectionHMC(ClientProcessor client, 
            String connectionName, 
            String primaryHMCIP, String secondaryHMCIP, String userName, 
            String password) {
        // Both HMC entries use the same user name and password, and neither gives a port (-1).
        Cluster clusters[] = {
                new Cluster(primaryHMCIP, -1, userName, password),
                new Cluster(secondaryHMCIP, -1, userName, password) };
        HWConnection connection = getHWConnection(connectionName);
        UpdateHWConnectionCommand updESSCmd = 
                new UpdateHWConnectionCommand(
                connection, clusters, "HMC");
        updESSCmd.setUser(client);
        return taskManager.addTask(updESSCmd);
    }

    public String updateHWConnectionSVC(ClientProcessor client, 
            String connectionName, String userName, String password, 
            String hostName) {
        Cluster[] clusters = {
                new Cluster(hostName, -1, userName, password) };
        HWConnection connection = getHWConnection(connectionName);
        UpdateHWConnectionCommand updSVCCmd = 
                new UpdateHWConnectionCommand(
                connection, clusters, "svc");
        updSVCCmd.setUser(client);
        return taskManager.addTask(updSVCCmd);
    }

    public String updateHWConnectionXIV(ClientProcessor client, 
            String connectionName, String userName, String password, 
            String hostName) {
        Cluster[] clusters = {
                new Cluster(hostName, -1, userName, password) };
        HWConnection connection = getHWConnection(connectionName);
    	UpdateHWConnectionCommand cmd = 
                new UpdateHWConnectionCommand(connection, clusters, "XIV");
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }
    
    public String addHWConnectionESS(ClientProcessor client, 
            String cluster0IP, 
            String cluster1IP, String cluster0Port, String cluster1Port, 
            String cluster0UserName, 
            String cluster1UserName, 
            String cluster0Password, 
            String cluster1Password) {

        // Unlike the update path, there is no null check here. A null port string throws
        // NullPointerException from trim, which the NumberFormatException handler does not catch,
        // so both port strings must be non-null.
        int c0port = -1;
        int c1port = -1;
        try {
            c0port = Integer.parseInt(cluster0Port.trim());
        } catch (NumberFormatException nfe) {
            System.err.println("c0port = " + c0port);
            nfe.printStackTrace();
            return "-1";
        }
        try {
            c1port = Integer.parseInt(cluster1Port.trim());
        } catch (NumberFormatException nfe) {
            System.err.println("c1port = " + c1port);
            nfe.printStackTrace();
            return "-1";
        }

        Cluster[] clusters = {
                new Cluster(
                        cluster0IP, c0port, cluster0UserName, cluster0Password),
                new Cluster(cluster1IP, c1port, 
                cluster1UserName, cluster1Password) };
        AddStorageDeviceCommand addESSCmd = 
                new AddStorageDeviceCommand(
                clusters, "ess");
        addESSCmd.setUser(client);
        return taskManager.addTask(addESSCmd);
    }

    public String addHWConnectionSVC(ClientProcessor client, 
            String hostname, 
            String userName, String password) {
        Cluster clusters[] = { 
                new Cluster(hostname, -1, userName, password) };
        AddStorageDeviceCommand addSVCCmd = 
                new AddStorageDeviceCommand(
                clusters, "svc");
        addSVCCmd.setUser(client);
        return taskManager.addTask(addSVCCmd);
    }

    public String addHWConnectionXIV(ClientProcessor client, 
            String hostname, 
            String userName, String password) {
        Cluster clusters[] = { 
                new Cluster(hostname, -1, userName, password) };
        AddStorageDeviceCommand addXIVCmd = 
                new AddStorageDeviceCommand(
                clusters, "XIV");
        addXIVCmd.setUser(client);
        return taskManager.addTask(addXIVCmd);
    }
    
    public String addHWConnectionHMC(ClientProcessor client, 
            String hostname1, 
            String hostname2, String userName, 
            String password) {
        Cluster clusters[] = {
                new Cluster(hostname1, -1, userName, password),
                new Cluster(hostname2, -1, userName, password) };
        AddStorageDeviceCommand addHMCCmd = 
                new AddStorageDeviceCommand(
                clusters, "HMC");
        addHMCCmd.setUser(client);
        return taskManager.addTask(addHMCCmd);
    }

    /**
     * Remove ZOS Storage System
     * @param client
     * @param storageSystemName
     * @param connectionName
     * @return
     */
    public String removeZOSStorageSystem(ClientProcessor client, 
            String storageSystemName, 
            String connectionName) {
        RemoveZOSStorageSystemCommand command = 
                new RemoveZOSStorageSystemCommand(
                storageSystemName, connectionName);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    /**
     * Queries the ZOS candidate storage systems.
     * @param client
     * @return
     */
    public String queryZOSCandidateStorageSystems(ClientProcessor client) {
        QueryZOSCandidatesTask command = new QueryZOSCandidatesTask();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    /**
     * Adds the given ZOS candidate storage systems.
     * @param client
     * @param storageSystemNames
     * @return
     */
    public String addZOSCandidateStorageSystems(ClientProcessor client, 
            String[] storageSystemNames) {
        AddZOSCandidateStorageSystemsCommand command = 
                new AddZOSCandidateStorageSystemsCommand(
                storageSystemNames);
        command.setUser(client);
        return taskManager.addTask(command);
    }
    /**
     * Gets all the different possible locations that are currently set for
     * all of the storage systems.  Will create the XML for the locations.
     * @return
     */
    public String getAllLocationsAsXML() {
        StorageSystem[] storSystems = getAllStorageSystems();
        // Create a set, and array to hold the locations
        HashSet<String> locationSet = new HashSet<String>(storSystems.length);
        ArrayList<String> locationList = new ArrayList<String>();
        StringBuilder xml = new StringBuilder();
        xml.append(XMLUtils.createOpenTag("Locations"));
        // Append a null location
        xml.append(XMLUtils.createOpenTag("Location", new String[] {"name","null"}));
        xml.append(XMLUtils.createCloseTag("Location"));
        // create a list of locations
        for (int i = 0; i < storSystems.length; i++) {
            String location = storSystems[i].getLocation();
            if (location != null) {
                // The set lookup keeps the list free of repeats; the set itself is never written
                // to the XML.
                if (!locationSet.contains(location) && !location.equals("null")) {
                    locationSet.add(location);
                    locationList.add(location);
                }
            }
        }
        // now sort the locations
        Collections.sort(locationList);
        // OK... locations will be alphabetically sorted.  Now generate the xml
        for (String locationName : locationList) {
           
            xml.append(XMLUtils.createOpenTag("Location", new String[] {"name",locationName}));
            xml.append(XMLUtils.createCloseTag("Location"));
        }
        
        xml.append(XMLUtils.createCloseTag("Locations"));
        return xml.toString();
    }

    /**
    *  Add new task to created a PE package for a given device
    *  @param client ClientProcessor. Client that initiated the request. 
    *  @param storageSystem StorageSystem. Device to create the PE Package
    *  @param packageType String. Type of package to create.
    *  @return String. Task id of the task queued to create the package.
    */
   public String createPEPackage(ClientProcessor client, 
           StorageSystem storageSystem, 
           String packageType) {
       CreatePEPackageCommand command = 
               new CreatePEPackageCommand(storageSystem, packageType);
       command.setUser(client);
       return taskManager.addTask(command);
   }

   /**
    * Add new task to refresh the device configuration.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param storageSystem StorageSystem. Device to be refreshed.
    * @return String. Task id of the task queued to refresh the device
    * configuration.
    */
   public String refreshDeviceConfiguration(ClientProcessor client, 
           StorageSystem storageSystem) {
       RefreshDeviceConfiguration command = 
               new RefreshDeviceConfiguration(storageSystem);
       command.setUser(client);
       return taskManager.addTask(command);
   }

   /**
    * Add new task to remove the storage system.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param storageSystem StorageSystem. Device to be removed.
    * @return String. Task id of the task queued to remove the device from the
    * configuration.
    */
   public String removeStorageSystem(ClientProcessor client, 
           StorageSystem storageSystem) {
       RemoveStorageSystemCommand command = 
               new RemoveStorageSystemCommand(storageSystem);
       command.setUser(client);
       return taskManager.addTask(command);
   }

   /**
    * The name is derived the same way as the table key, so a config matches the connection it
    * created. If no connection has that name, nothing happens.
    */
   public void removeConnection(ServerConfig config) {
       HWConnection connection = getHWConnection(
               getConnectionNameFromConfig(config));
       if (connection != null) {
           removeConnection(connection.getName());
       }
   }

   /**
    * This gives the key under which a connection is stored. SVC uses the device element ID. ESS
    * uses the two cluster addresses joined by "/", so addresses a and b give "a/b". HMC and ZOS
    * use the device name. The first instanceof that matches wins, and a config of any other type
    * gives an empty name.
    */
   public static String getConnectionNameFromConfig(ServerConfig config) {
       if (config instanceof SVCServerConfig) {
           return ((SVCServerConfig) config).getDeviceElementID();
       } else if (config instanceof ESSServerConfig) {
           ESSServerConfig essServer = (ESSServerConfig) config;
           return essServer.getCluster0_IpAddress() + "/" 
           + essServer.getCluster1_IpAddress();
       } else if (config instanceof HmcServerConfig) {
           return config.getDeviceName();
       } else if (config instanceof ZOSServerConfig) {
           return ((ZOSServerConfig) config).getDeviceName();
       }
       return "";
   }

   /**
    * Add new task to set the location of a device.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param deviceName String. Device whose location is set.
    * @param locationName String. New location of the device.
    * @return String. Task id of the task queued to modify the location.
    */
   public String setLocation(ClientProcessor client, String deviceName, 
           String locationName) {
       ModifyLocationTask command = 
               new ModifyLocationTask(deviceName, locationName);
       command.setUser(client);
       return taskManager.addTask(command);
   }
   /**
    * Add new task to enable the PSTCopier.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param mode String. AUTO  for Automatic mode 
    * @return String. Task id of the task queued to enable the PSTCopier.
    */
   public String enablePSTCopier(ClientProcessor client, String mode) {
       // Enabling always passes the mode to the task. Disabling passes null in its place.
       boolean setPSTCopierEnabled = true;
       SetPSTCopierTask command = new
               SetPSTCopierTask(setPSTCopierEnabled, mode);
       command.setUser(client);
       return taskManager.addTask(command);
   }
   /**
    * Add new task to disable the PSTCopier.
    * @param client ClientProcessor. Client that initiated the request. 
    * @return String. Task id of the task queued to disable the PSTCopier.
    */
   public String disablePSTCopier(ClientProcessor client) {
       boolean setPSTCopierEnabled = false;
       SetPSTCopierTask command = new SetPSTCopierTask(
               setPSTCopierEnabled, null);
       command.setUser(client);
       return taskManager.addTask(command);
   }
   /**
    * Add new task to add systems to the PSTCopier.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param deviceIDList IDs of the devices/systems to be added to the PSTCopier.
    * @return String. Task id of the task queued to add the systems to the
    * PSTCopier.
    */
   public String addSystemToPSTCopier(ClientProcessor client, 
           String[] deviceIDList) {
       AddSystemToPSTCopierTask command = 
               new AddSystemToPSTCopierTask(deviceIDList);
       command.setUser(client);
       return taskManager.addTask(command);
   }
   /**
    * Add new task to remove a system from the PSTCopier.
    * @param client ClientProcessor. Client that initiated the request. 
    * @param deviceID ID of the device/system to be removed from the PSTCopier.
    * @return String. Task id of the task queued to remove the system from the
    * PSTCopier.
    */
   public String removeSystemFromPSTCopier(ClientProcessor client, 
           String deviceID) {
       RemoveSystemFromPSTCopierTask command = 
               new RemoveSystemFromPSTCopierTask(deviceID);
       command.setUser(client);
       return taskManager.addTask(command);
   }

   public void setPSTCopierState(boolean state) {
       this.isPstEnabled.set(state);
   }

   public void setPSTCopierMode(String mode) {
       // The mode must be non-null. "AUTO" matches in any case; every other value selects manual
       // mode.
       this.isPstAutoMode.set(mode.equalsIgnoreCase("AUTO"));
   }

   /**
    * Only ZOSConnection entries are searched, and the first one with a matching ID wins. The list
    * of ZOS connections seen is logged only when none matches, and an empty array is returned in
    * that case.
    */
   public StorageSystem[] getStorageSystemsByConnectionID(int connectionID) {
       final String METHOD = "getStorageSystemsByConnectionID";

       StringBuffer logMessage = new StringBuffer(
               "ZosConnection(s): for connection#" 
               + connectionID + "\n");

       for (HWConnection connection : hwConnections.values()) {
           if (connection instanceof ZOSConnection) {
               logMessage.append(
                       connection.getName() + "\n");

               int tempID = ((ZOSConnection) connection).getConnectionID();
               if (tempID == connectionID) {
                   return connection.getStorageSystems();
               }
           }
       }

       log.debug(METHOD, logMessage.toString());

       return new StorageSystem[0];
   }

   public StorageSystem[] getStorageSystemsForZOSNativeConnection() {
       final String METHOD = "getStorageSystemsForZOSNativeConnection";

       // The native ZOS connection is always stored under this fixed name. If it is missing, an
       // error is logged and an empty array is returned.
       HWConnection connection = hwConnections.get(
               "ZOS:NATIVE");

       if (connection != null) {
           return connection.getStorageSystems();
       } 

       log.error(METHOD, "Could not find ZOS Native Connection");

       return new StorageSystem[0];
   }

   public GUIXMLResult getStorageAdvancedSetting(
           ClientProcessor clientProc, String storageSystemName) 
           		throws CSMException {
       // The box name is turned into the ESS name that the ESS manager expects.
       String essName = HWLayerUtils.boxNameToESSName(storageSystemName);

       InternalClient client = 
               ConnectionFactory.getClient(clientProc.getUsername());

       // BEGIN TEST LOGGING BLOCK 
       if (client instanceof FakeClient) {
           FakeClient fc = (FakeClient) client;
           Subject sub = fc.getSubject();
           if (sub != null) {
               log.debug("getStorageAdvancedSetting", 
                       "client is a fakeclient and subject is not null: " 
                       + sub.toString());
           }
           else {
               log.debug("getStorageAdvancedSetting", 
                       "client is a fake client but the subject is null");
           }
       }
       // END TEST LOGGING BLOCK 

       ESSMgrInterface essMgr = client.getESSMgr();

       FileMapResult fileResult = essMgr.getConfigurationDataFiles(essName);

       Map<String, File> fileMap = fileResult.getFiles();

       // The file map is keyed by "pokeable", "pokeable-timestamp", "ics" and "ics-timestamp". A
       // missing key gives null, and the matching File element is then left out.
       File pokeableFile = fileMap.get("pokeable");
       File pokeableTimestampFile = fileMap.get("pokeable-timestamp");
       File icsFile = fileMap.get("ics");
       File icsTimestampFile = fileMap.get("ics-timestamp");

       GUIXMLResult result = new GUIXMLResult(
           "IWNG3000I",
           new String[0]);

       StringBuffer xml = new StringBuffer();

       // Opening Files tag
       xml.append(XMLUtils.createOpenTag(FILES_TAG));

       if (pokeableFile != null) {
           // If the timestamp file is missing, the timestamp attribute is empty.
           String timestamp = readTimeStamp(pokeableTimestampFile);
           xml.append(XMLUtils.createOpenTag(FILE_TAG, new String[] {
        		   "type", "pokeable",
        		   "name", pokeableFile.getName(),
        		   "path", pokeableFile.getPath().replace(File.separator, "/"),
        		   "timeStamp", timestamp}));

           xml.append(XMLUtils.createCloseTag(FILE_TAG));

       }

       if (icsFile != null) {
    	   String timestamp = readTimeStamp(icsTimestampFile);
           xml.append(XMLUtils.createOpenTag(FILE_TAG, new String[] {
	    		   "type", "ics",
	    		   "name", icsFile.getName(),
	    		   "path", icsFile.getPath().replace(File.separator, "/"),
	    		   "timeStamp", timestamp}));

           xml.append(XMLUtils.createCloseTag(FILE_TAG));

       }

       // Closing Files tag
       xml.append(XMLUtils.createCloseTag(FILES_TAG));

       // Opening POKABLE tag
       xml.append(XMLUtils.createOpenTag(POKABLE_TAG));

       // If there is no pokeable file this list is empty, and an empty pokableData element is
       // still written.
       ArrayList<PokeableEntity> pokableList = getPokableData(pokeableFile);

       for (PokeableEntity pe : pokableList) {
    	// Opening POKABLE item tag
           xml.append(XMLUtils.createOpenTag(POKABLE_ITEM, new String[] {
        		   "component", pe.getComponent(),
        		   "variableName", pe.getVariableName(),
        		   "description", pe.getDescription(),
        		   "defaultValue", pe.getDefaultValue(),
        		   "currentValue", pe.getCurrentValue(),
        		   "unit", pe.getUnit(),
        		   "max", pe.getMax(),
        		   "min", pe.getMin(),
        		   "action", pe.getAction()}));

           xml.append(XMLUtils.createCloseTag(POKABLE_ITEM));

       }

       // Closing POKABLE tag
       xml.append(XMLUtils.createCloseTag(POKABLE_TAG));

       result.setXMLData(xml.toString());

       return result;
   }

   /**
    * All lines are joined with no separator, so lines "ab" and "cd" give "abcd". A read error is
    * printed and whatever was read before it is returned. A null file gives an empty string.
    */
   private String readTimeStamp(File file) {
	   if (file == null) {
		   return "";
	   }

	   StringBuffer timeStamp = new StringBuffer();
	   BufferedReader reader = null;

       try {
    	   reader = new BufferedReader(new FileReader(file));

    	   String line = reader.readLine();

    	   while (line != null) {
    		   timeStamp.append(line);

    		   line = reader.readLine();
    	   }

	   } catch (FileNotFoundException e) {
		   e.printStackTrace();
	   } catch (IOException e) {
		   e.printStackTrace();
	   } finally {
		   if (reader != null) {
			   try {
				   reader.close();
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
	   }

       return timeStamp.toString();
   }

   private ArrayList<PokeableEntity> getPokableData(File csvfile) {
       ArrayList<PokeableEntity> pokableList =
               new ArrayList<PokeableEntity>();

       // no pokeable file available for this device
       if (csvfile == null) {
           return pokableList;
       }

       FileInputStream fis = null;
       CSVReader csvReader = null;

       try {
           fis = new FileInputStream(csvfile);
           csvReader = new CSVReader(fis);

           String[] row = null;

           // skip the header
           row = csvReader.readRow();

           // each row contains one dataset for a pokeable entity
           while ((row = csvReader.readRow()) != null) {
               // Rows with fewer than 9 columns are skipped and columns after the ninth are
               // ignored. The column positions map directly onto the PokeableEntity constructor
               // arguments.
               if (row.length < 9) {
                   continue;
               }

               PokeableEntity pe = new PokeableEntity(row[0], row[1], row[2],
                   row[3], row[4], row[5], row[6], row[7], row[8]);

               pokableList.add(pe);
           }
       } catch (IOException e) {
           e.printStackTrace();
       } finally {
           // Only the stream is closed here; the CSV reader reads from it and holds nothing else
           // to release.
           if (fis != null) {
               try {
                   fis.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }

       return pokableList;
   }
}
