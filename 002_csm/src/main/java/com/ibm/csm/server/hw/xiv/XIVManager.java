/*
 * Keeps one connection bundle per storage system in a concurrent map keyed by system serial, and
 * drives every mapping operation through that map. At startup it reads the stored connection
 * records and hands each to a thread-service worker, which connects and registers the system. Add,
 * update and remove each follow the same order: check permission, connect or look up the client,
 * write the database, forward to the HA manager when it is active, and post a device box event.
 * Queries build fresh XIV storage-system views from each client's node connection info, optionally
 * merged with status read from the HA peer server. The shutdown method stops every bundle and
 * empties the map.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.hw.xiv.HaHwAddMappingXIV;
import com.ibm.csm.server.ha.hw.xiv.HaHwRemoveMappingXIV;
import com.ibm.csm.server.ha.hw.xiv.HaHwUpdateMappingXIV;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.ElementCatalogPopulatorMonitor;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.replication.hw.xiv.AuthenticationException;
import com.ibm.replication.hw.xiv.ConnectionState;
import com.ibm.replication.hw.xiv.MetaException;
import com.ibm.replication.hw.xiv.NodeConnectionInfo;
import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.system.Version;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.LoginException;

/**
 * This class acts as a client connection manager for a set of XIVClient objects,
 * kept by system serial number.
 */
public class XIVManager extends HardwareManager implements XIVMgrInterface, CSMComponent {

    /**
     * Set true by startup once the reconnection work has been queued, not when the connections
     * finish, and set false again by shutdown.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false); // true when this manager is started and running

    /**
     * Persistent store of connection records: it is read at startup, written by a new add, updated
     * when credentials change and cleared when a system is removed.
     */
    protected XIVPersistentWrapper db = new XIVPersistentWrapper();
    
    /**
     * One entry per system, keyed by serial. The map is concurrent because the startup workers
     * insert entries from thread-service threads while request methods read and remove them.
     */
    protected Map<String, XIVData> xivDataBySerial = new ConcurrentHashMap<String, XIVData>();
    
    @Override
    public void startup() {
        final String METHOD = "startup";
        Log.entry(this, METHOD);

        // Only queues one asynchronous connection per stored record and returns at once, so the
        // map can still be empty, or partly filled, right after startup.
        popluateXIVSystems();
        isStarted.set(true);

        Log.exit(this, METHOD);
    }
    
    /**
     * Iterate over all XIVclients and check to see if each is connected or
     * not.  If not, an event is built for that device; when throwEvent is set,
     * the events are posted to the bus so any listeners can be notified that
     * these devices are now disconnected.
     */
    public ArrayList<DeviceBoxEvent> checkForDisconnectedHw(boolean throwEvent) {
        // Builds one event per direct connection that is not Connected, so a system with two
        // disconnected node connections yields two events with the same device ID. The list is
        // returned whether or not it was posted.
        final String METHOD = "checkForDisconnectedHw";
        Log.entry(this, METHOD);
        ArrayList<DeviceBoxEvent> deviceEvents = new ArrayList<DeviceBoxEvent>();
        
        try {
            Collection<StorageSystem> xivStorageSystems = this.getStorageSystems();
            for (StorageSystem system : xivStorageSystems) {
                if (system instanceof XIV) {
                    XIV xiv = (XIV) system;
                    Connection[] connections = xiv.getConnections();
                    for (Connection connection : connections) {
                        if (connection instanceof XIVDirectConnection) {
                            XIVDirectConnection xivConn = (XIVDirectConnection) connection;
                            String productID = null;
                            try {
                                // Any failure here, such as a serial with no map entry, leaves
                                // productID null, and the element ID is then built from the serial
                                // alone.
                                XIVData xdata = xivDataBySerial.get(xiv.getSerial());
                                IXIVHardwareClient xhwclient = xdata.getHardwareClient();
                                XIVClient xivClient = xhwclient.getXivClient();
                                productID = xivClient.getProductID();
                            } catch (Exception e) {
                                Log.exception(this, "XIVHardwareClient", e);
                            }
                            String deviceID =  XIVElementCreator.buildBoxElementID(xiv.getSerial(), productID);
                            if (xivConn.getConnectionStatus() != ConnectionStatus.Connected) {
                                Log.trace(this, METHOD, "server " + xiv.getName() + " | " + xiv.getSerial() + " is not connected");
                                // Event type 1 is the value this class also uses for a
                                // disconnected client and for a removed system.
                                DeviceBoxEvent event = new DeviceBoxEvent(1, 
                                      XIVECConstants.deviceTypeConstant(), deviceID, deviceID, deviceID, DeviceBoxEvent.Caller.TAKEOVER);
                                deviceEvents.add(event);
                            }
                        }
                    }
                }
            }
            // Posting needs both a non-empty list and the flag, so a caller passing false gets the
            // events and can post them itself.
            if (!deviceEvents.isEmpty() && throwEvent) {
                Log.trace(this, METHOD, "throwing bulk event for all disconnected devices");
                EventService.postEvent(new DeviceBoxBulkEvent(deviceEvents.toArray(new DeviceBoxEvent[deviceEvents.size()])));
            }
        } catch (Exception e) {
            // An exception while scanning ends the scan; the events gathered up to that point are
            // still returned.
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
        return deviceEvents;
    }
    
    private void popluateXIVSystems() {
        final String METHOD = "popluateXIVSystems";

        try {
            // A database failure is logged along with a message key, and then no stored system is
            // reconnected.
            Collection<ConnectionDescriptor> xivConnections = db.getXIVConnections();
            for (ConnectionDescriptor xiv : xivConnections) {
                // Each stored record gets its own worker, so one slow or unreachable system does
                // not delay the others.
                AsynchConnectionEstablisher establisher = new AsynchConnectionEstablisher(xiv);
                establisher.start();
            }
        } catch (CSMDBException csmdbe) {
            Log.exception(this, METHOD, csmdbe);
            Log.message(this, METHOD, "IWNH1632E", new String[] {});
        }

    }

    /**
     * Base for workers that queue themselves on a named thread service when started.
     */
    private static abstract class AsynchConnectionWorker implements Work {

        public void start() {
            ThreadService ts;
            try {
                // If the thread service is missing, the RuntimeException thrown below is not
                // caught by popluateXIVSystems, which only catches CSMDBException. It therefore
                // leaves startup before isStarted is set.
                ts = ThreadService.getThreadService("CSMSEC");
            } catch (ThreadServiceNotFoundException e) {
                Log.exception(this, "start", e);
                throw new RuntimeException(e);
            }
            ts.addWork(this);
        }
    }

    /**
     * Reconnects one stored system on a thread-service thread and registers it in the map.
     */
    private class AsynchConnectionEstablisher extends AsynchConnectionWorker {

        private final ConnectionDescriptor xiv;

        public AsynchConnectionEstablisher(ConnectionDescriptor c) {
            this.xiv = c;
        }

        @Override
        public void work() {
            final String METHOD = "work";
            Log.entry(this, METHOD);
            String serial = xiv.getSystemID();
            String productID = null;

            //if already in the box list don't attempt connection with box
            if(xivDataBySerial.containsKey(serial))
            {
                return;
            }
            // obtain the productID from the box element in the element catalog, if there is one
            try {
                // Reads the product ID from the box element already in the element catalog, so the
                // element ID matches the one built earlier. If no element is found, productID
                // stays null and the restart method asks the client instead.
                XIVElementHelper helper = new XIVElementHelper(ECMgr.getInstance(), serial);
                Element element = helper.findBoxElement(serial);
                if (element != null) {
                    String elementID = element.getElementID();
                    Log.trace(this, METHOD, "box was found in the element catalog with elementID: " + elementID);
                    productID = XIVUtils.getProductIDFromElementID(elementID);
                }
            } catch (CSMException e1) {
                Log.exception(this, "work", e1);
            }

            com.ibm.csm.common.connections.PasswordAuthentication auth = xiv.getAuthentication();
            InetSocketAddress address = xiv.getSocketAddress();
            try {
                // The stored password is a char array and is turned into a String for the
                // credentials object.
                createXIVClientConnection_forRestart(new PasswordCredentials(auth.getUserName(),new String(auth.getPassword())), address, serial, productID);
            } catch (DuplicateClientException e) {
                // Every failure is only logged and the worker ends. The system may still be in the
                // map, because the restart method registers it in a finally block even when
                // connecting fails.
                Log.exception(this, "work", e);
                Log.error(this, "work", "There is some programmer error that cause a duplicate connection to be created for: " + xiv.toString());
            } catch (ServerMappingException sme) {
                Log.exception(this, "work", sme);
                Log.error(this, "work", "A ServerMappingException occurred while trying to connect to : " + xiv.toString());
            } catch (Exception e) {
                Log.exception(this, "work", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.CSMComponent#shutdown()
     */
    @Override
    public void shutdown() {
        final String METHOD = "shutdown";
        Log.entry(this, METHOD);
        // Each bundle stops its hardware client, disconnects its XIV client and shuts down its
        // state monitor. The map is then cleared, so a later startup reconnects everything from
        // the database.
        for (XIVData xiv : xivDataBySerial.values()) {
            xiv.shutdown();
        }   
        
        xivDataBySerial.clear();
        isStarted.set(false);
        Log.exit(this, METHOD);
    }

    public ServerMappingResult addHardwareMapping(String username, String password, String address) throws CSMException {
        // The address is trimmed and fixed port 7778 is added, so " host1 " becomes host1:7778.
        // This InetSocketAddress constructor tries to resolve the name.
        return addHardwareMapping(username, password, new InetSocketAddress(address.trim(), 7778));           
    }

    public ServerMappingResult addHardwareMapping(String username, String password, InetSocketAddress address) throws CSMException {
        // Logs the result message whether it reports success or failure.
        ServerMappingResult result = _addHardwareMapping(username, password, address);
        Log.message(this, "addHardwareMapping", result);
        return result;
    }
    
    private ServerMappingResult _addHardwareMapping(String username, String password, InetSocketAddress address) throws CSMException {
        final String METHOD = "_addHardwareMapping";
        Log.entry(this, METHOD, address.toString() + ", username=" + username);
        // Runs before any connection is attempted, so a denied caller never contacts the system.
        checkPermission();
        PasswordCredentials pc = new PasswordCredentials(username, password);

        String serial = null;
        boolean recorded = false;
        try {
            // Connects, rejects a serial that is already mapped, and registers the new bundle. It
            // returns the serial only after the map entry exists.
            serial = createXIVClientConnection_forNewAdd(pc, address);
            // The flag is set only after the database record has been written. From that point on,
            // a failure leaves both the map entry and the record in place.
            db.addConnectionRecordToDB(address, pc, serial, 1);
            recorded = true;
            ServerMappingResult result = new ServerMappingResult("IWNH1612I", new String[]{buildHostNameInsert(address)});
            XIVData data = xivDataBySerial.get(serial);
            XIV system = buildXIV(data);
            XIVServerConfig serverConfig = XIVServerConfig.constructXIVServerConfig(system);
            result.setServerConfig(serverConfig);
            HaManager ha = getHAManager();
            if(ha.isActive()) {                
                // The peer receives a connection that carries the plain user name and password, so
                // it can add the same mapping.
                ha.sendHwMappingCmd(new HaHwAddMappingXIV(new XIVDirectConnection(address, new PasswordAuthentication(username, password.toCharArray()))));                
            }
            // Event type 2 is the same code that generateDeviceBoxEventFromCurrentState uses for a
            // connected client.
            createAndPostDeviceBoxBulkEvent(2, system);
            return result;
        } catch(DuplicateClientException dce) {
            // The duplicate is detected before any map entry is made, so serial is still null and
            // nothing needs discarding.
            return new ServerMappingResult("IWNH1417E", new String[]{dce.getSystemName()});
        } catch (MetaException me) {
            // falls through to the generic failure result
        } catch(ServerMappingException sme) {
            // These come from connect failures that happen before registration, so returning
            // directly leaves nothing behind.
            return sme.getServerMappingResult();
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        // A client whose record was written stays, as its record does.
        if (!recorded) {
            // For example, if the database write throws, serial is set but recorded is false, so
            // the bundle just registered is removed and shut down. If buildXIV fails after the
            // write, the bundle and its record stay and only the generic error is returned.
            discardNewClient(serial);
        }
        Log.exit(this, METHOD);
        // The generic failure key, with the host name, covers MetaException and any other
        // exception not handled above.
        return new ServerMappingResult("IWNH1005E", new String[]{buildHostNameInsert(address)});
    }

    /**
     * Drops a newly registered client after a failed add that wrote no DB record.
     */
    private void discardNewClient(String serial) {
        // A null serial means the failure came before the system's serial was read, so no entry
        // was registered.
        if (serial == null) {
            return;
        }
        // The entry is removed before shutdown, so no other caller can look up a client that is
        // being torn down.
        XIVData data = xivDataBySerial.remove(serial);
        if (data != null) {
            data.shutdown();
        }
    }
    
    /**
     * Wraps a single event in a bulk event. The element ID is built the same way as in the other
     * event paths, so listeners can match the box.
     */
    private void createAndPostDeviceBoxBulkEvent(int eventType, XIV xiv) {
        String serial = xiv.getSerial();
        String productID = null;
        try {
            XIVData xdata = xivDataBySerial.get(xiv.getSerial());
            IXIVHardwareClient xhwclient = xdata.getHardwareClient();
            XIVClient xivClient = xhwclient.getXivClient();
            productID = xivClient.getProductID();
        } catch (Exception e) {
            Log.exception(this, "XIVHardwareClient", e);
        }

        // If the product ID lookup failed, the element ID is built with a null product ID.
        String elementID =  XIVElementCreator.buildBoxElementID(serial, productID);
        DeviceBoxEvent dbe = new DeviceBoxEvent(eventType, XIVECConstants.deviceSpecificTypeConstant(), elementID, elementID, xiv.getXIVServerConfig().getServerConfigName());
        EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[]{dbe}));
    }

    /**
     * @param pc
     * @param address
     * @return the system serial number
     * @throws DuplicateClientException
     * @throws ServerMappingException 
     */
    private String createXIVClientConnection_forNewAdd(PasswordCredentials pc, InetSocketAddress address) throws DuplicateClientException, ServerMappingException, Exception {
        final String METHOD = "createXIVClientConnection_forNewAdd";

        Log.trace(this, METHOD, "creating connection to: " +address.toString());
        
        // Goes through the overridable factory, so a subclass can supply a different client.
        XIVClient client = buildXIVClient(pc, address);
        try {
            client.connect();
        } catch(UnknownHostException uhe) {
            // The helper always throws, so control never goes past these catch blocks. Exceptions
            // from connect that are not listed here propagate unchanged to the caller.
            throwSpecificServerMappingException(uhe, address.toString());
        } catch(IOException ioe) {
            throwSpecificServerMappingException(ioe, address.toString());
        } catch(AuthenticationException ae) {
            throwSpecificServerMappingException(ae, address.toString());
        } catch(TimeoutException toe) {
            throwSpecificServerMappingException(toe, address.toString());
        }

        Version v = client.getSystemManagementService().getVersion();
        Log.trace(this, METHOD, "connected to " + address + " at version = "+ v.getVersion());
        
        // check for duplicates
        Configuration xivConfig = client.getSystemManagementService().getConfiguration();
        // The serial comes from the connected system's own configuration, not from the address, so
        // two addresses that reach the same system are detected as duplicates.
        String serial = xivConfig.getSerialNumber();
        String name = xivConfig.getSystemName();
        if(xivDataBySerial.containsKey(serial)) {
            // we have a duplicate, this is a problem
            client.disconnect();
            throw new DuplicateClientException(name);
        }
        XIVHardwareClient hwClient = new XIVHardwareClient(client, serial);
        // The hardware client is started before the state monitor is created and before the entry
        // is put in the map.
        hwClient.startup();
        
        String productID = null;
        try {
            productID = hwClient.getXivClient().getProductID();
        } catch (Exception e) {
            Log.exception(this, "XIVHardwareClient", e);
        }

        String elementId = XIVElementCreator.buildBoxElementID(serial, productID);
        XIVStateMonitor sm = createElementCatalogPopulator(elementId);
        XIVData data = new XIVData(serial, client, sm, hwClient, name);
        // The map entry is the last step, so any failure above leaves the map unchanged.
        xivDataBySerial.put(serial, data);
        return serial;
     }

    protected HaManager getHAManager() {
        return CSM.getHaManager();
    }


    /**
     * @param pc
     * @param address
     * @param serial
     * @param productID
     * @return the system serial number
     * @throws DuplicateClientException
     * @throws ServerMappingException 
     */
    private String createXIVClientConnection_forRestart(PasswordCredentials pc, InetSocketAddress address, String serial, String productID) throws DuplicateClientException, ServerMappingException, Exception {
        final String METHOD = "createXIVClientConnection_forRestart";
        Log.trace(this, METHOD, "creating connection to: " +address.toString());
        XIVClient client = buildXIVClient(pc, address);
        // Without a catalog value, the product ID is asked of the client before it is connected.
        // If that throws, it stays null and the element ID is built from the serial alone.
        if(null == productID) {
            try {
                productID = client.getProductID();
            } catch (Exception e) {
                Log.exception(this, "XIVHardwareClient", e);
            }
        }

        String elementId = XIVElementCreator.buildBoxElementID(serial, productID);
        // The state monitor and the hardware client are created before connecting, so they exist
        // even when the system cannot be reached.
        XIVStateMonitor sm = createElementCatalogPopulator(elementId);
        XIVHardwareClient hwClient = new XIVHardwareClient(client, serial);
        String systemName = null;
        try {
            // UnknownHostException is a subclass of IOException, so it is caught below and mapped
            // to its own message key by throwSpecificServerMappingException.
            client.connect();
            systemName =client.getSystemManagementService().getConfiguration().getSystemName(); 
            
        } catch(IOException ioe) {
            throwSpecificServerMappingException(ioe, address.toString());
        } catch(AuthenticationException ae) {
            throwSpecificServerMappingException(ae, address.toString());
        } catch(TimeoutException toe) {
            throwSpecificServerMappingException(toe, address.toString());
        } finally {
            //make sure we create the hardware client, element catalog, etc.
            //This way we don't get left in a weird state when it is disconnected
            hwClient.startup();
            if(systemName==null) {
                // When connecting failed, the name falls back to the nickname stored on the
                // catalog box element, and it may stay null.
                systemName = attemptToGetLastValueForSystemName(serial);
            }
            XIVData data = new XIVData(serial, client, sm, hwClient, systemName);
            xivDataBySerial.put(serial, data);
            
            //set the state
            generateDeviceBoxEventFromCurrentState(client, serial);
        }
        
        // Reached only when connect and the name query both succeeded; a failure has already
        // thrown from the finally path.
        Version v = client.getSystemManagementService().getVersion();
        Log.trace(this, METHOD, "connected to " + address + " at version = "+ v.getVersion());


        return serial;
     }

    private String attemptToGetLastValueForSystemName(String serial) {
        String METHOD = "attemptToGetLastValueForSystemName";
        Log.entry(this, METHOD, serial);
        String systemName = null;
        try {
            XIVElementHelper helper = new XIVElementHelper(ECMgr.getInstance(), serial);
            Element boxElement = helper.findBoxElement(serial);
            if (boxElement != null) {
                // The catalog nickname is treated as the last known system name. If the box
                // element is missing or the catalog throws, null is returned.
                systemName = boxElement.getNickname();
            } else {
                Log.error(this, METHOD, "Box element for serial "+serial+" wasn't found and this is also why the nickname is the serial");
            }
        } catch (CSMException csmex) {
            Log.exception(this, METHOD, csmex);
        }
        Log.exit(this, METHOD, systemName);
        return systemName;
    }

    /**
     * Posts an event carrying the current connection state of the given client.
     */
    private void generateDeviceBoxEventFromCurrentState(XIVClient client, String serial) {
        int eventType;
        // Connected gives type 2 and anything else gives type 1, matching the codes used on add
        // and removal.
        if( client.isConnected() ) {
            eventType = 2;
        } else {
            eventType = 1;
        }
        String productID = null;
        try {
            XIVData xdata = xivDataBySerial.get(serial);
            IXIVHardwareClient xhwclient = xdata.getHardwareClient();
            XIVClient xivClient = xhwclient.getXivClient();
            productID = xivClient.getProductID();
        } catch (Exception e) {
            Log.exception(this, "XIVHardwareClient", e);
        }

        // Unlike the add and remove events, the two name fields are left empty.
        DeviceBoxEvent theEvent = new DeviceBoxEvent( eventType, XIVECConstants.deviceSpecificTypeConstant(), XIVElementCreator.buildBoxElementID(serial, productID), "", "");
        DeviceBoxBulkEvent theState = new DeviceBoxBulkEvent( new DeviceBoxEvent [] {theEvent} );
        EventService.postEvent(theState);
    }

    /**
     * Wires one box manager, state monitor and element catalog populator together. The populator
     * is created from the monitor and handed back to the box manager before the first refresh, so
     * that refresh already runs through the fully linked objects.
     */
    protected XIVStateMonitor createElementCatalogPopulator(String elementId) {
        final String METHOD = "createElementCatalogPopulator";
        Log.entry(this, METHOD, elementId);
        BoxManager bm = new BoxManager(elementId, null);
        XIVStateMonitor sm = new XIVStateMonitor( bm );
        ElementCatalogPopulator populator = sm.createECPopulator(bm);
        bm.setElementCatalogPopulator(populator);
        populator.refresh();
        Log.exit(this, METHOD, elementId);
        return sm;
    }
    
    @Override
    public Collection <StorageSystem> getStorageSystems() throws CSMException {
        final String METHOD = "getStorageSystems()";
        Log.entry(this, METHOD);
        
        Collection <StorageSystem> allXIVs = new ArrayList<StorageSystem>();
        // Each call builds new XIV objects from the live clients, so changing the returned systems
        // does not affect the map. Iteration over the concurrent map sees a weakly consistent
        // view.
        for (Map.Entry<String, XIVData> entry : xivDataBySerial.entrySet() ) {
            @SuppressWarnings("unused")
            String serialNumber = entry.getKey();
            XIV system = buildXIV(entry.getValue());
            allXIVs.add(system);
        }

        Log.exit(this, METHOD);
        return allXIVs;
    }
    

    public Collection <StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMException {
        final String METHOD = "getStorageSystems()";
        Log.entry(this, METHOD);
        
        Collection <StorageSystem> allXIVs = new ArrayList<StorageSystem>();
        // The remote list is fetched once and then matched against every local system, rather than
        // fetched once per system.
        HAServerInfo server = getHaServerInfo();
        Collection<StorageSystem> storageSystems = getRemoteStorageSystems(server);
        for (Map.Entry<String, XIVData> entry : xivDataBySerial.entrySet() ) {
            @SuppressWarnings("unused")
            String serialNumber = entry.getKey();
            XIVData value = entry.getValue();
            if(value==null) continue;
            XIV system = buildXIVwithRemoteConnData(value, storageSystems, server);
            allXIVs.add(system);
        }

        Log.exit(this, METHOD);
        return allXIVs;
    }

    private XIV buildXIVwithRemoteConnData(XIVData data, Collection<StorageSystem> storageSystems, HAServerInfo server) {
        // Builds the local view first, then sets the HA fields on each of its connections.
        XIV xiv = buildXIV(data);
        fillInRemoteConnStatus(xiv, storageSystems, server);
        return xiv;
    }
    
    private XIV buildXIV(XIVData data) {
        final String METHOD = "buildXIV";
        String systemName = data.getSystemName();
        String serialNumber = data.getSerial();
        String productID = null;
        
        try {
            // The product ID comes from the live client first. Only when that yields null is it
            // read from the catalog box element, for example when the client cannot supply it yet.
            IXIVHardwareClient xhwclient = data.getHardwareClient();
            XIVClient xivClient = xhwclient.getXivClient();
            productID = xivClient.getProductID();
        } catch (Exception e) {
            Log.exception(this, "buildXIV", e);
        }
        
        try {
            if(null == productID) {
                try {
                    XIVElementHelper helper = new XIVElementHelper(ECMgr.getInstance(), serialNumber);
                    Element element = helper.findBoxElement(serialNumber);
                    if (element != null) {
                        String elementID = element.getElementID();
                        Log.trace(this, METHOD, "box was found in the element catalog with elementID: " + elementID);
                        productID = XIVUtils.getProductIDFromElementID(elementID);
                    }
                } catch (CSMException e1) {
                    Log.exception(this, METHOD, e1);
                }
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        XIV system = new XIV(serialNumber, systemName, productID);
        
        // One connection is built per node of the system, carrying the node's mapped status.
        Collection<NodeConnectionInfo> nodes = data.getXIVClient().getNodeConnectionInfo();
        List<Connection> connections = new ArrayList<Connection>(nodes.size());
        for (NodeConnectionInfo node : nodes) {
            InetSocketAddress addr = node.getAddress();
            ConnectionState xivConnState = node.getConnectionState();
            ConnectionStatus status = this.mapConnStatus(xivConnState);
            String user = node.getUserName();
            // The password is left empty, so the returned view holds only the user name.
            // getHostName may do a reverse lookup for an address given as an IP.
            XIVDirectConnection conn = new XIVDirectConnection(addr.getHostName(), new PasswordAuthentication(user, "".toCharArray()));
            conn.setConnectionStatus(status);
            connections.add(conn);
        }
        system.setConnections(connections.toArray(new Connection[connections.size()]));

        String elementID = XIVElementCreator.buildBoxElementID(serialNumber, productID);
        // The site location is looked up by the box element ID, so it depends on the product ID
        // resolved above.
        SiteLocation location = HardwareManager.findSiteLocationByBoxId(elementID);
        system.setLocation(location);
        return system;
    }

    private void fillInRemoteConnStatus(StorageSystem system, Collection<StorageSystem> storageSystems, HAServerInfo server) {
        final String METHOD_NAME = "fillInRemoteConnStatus";
        // With no HA server, every connection is marked not in HA with an Uninitialized remote
        // status.
        if(server == null) {
            Log.info(this, METHOD_NAME, "No HA Server found");
            addHAInformation(system, ConnectionStatus.Uninitialized, false);
            return;
        }
        String ipAddress = server.getServerIpAddress();
        int state = server.getHaState();
        // Only state 1 compares against a remote system. States 3, 4 and 5 give Pending with the
        // connections marked in HA, and any other state gives Unknown and not in HA. For example,
        // state 4 yields Pending and true.
        if(state == 1) {
            StorageSystem remoteStorageSystem = findMatchingRemoteStorageSystem(system, storageSystems);
            if (remoteStorageSystem != null) {
                this.addHAInformation(system, remoteStorageSystem);
            } else {
                // remote not found
                Log.info(this, METHOD_NAME,  "Unable to obtain remote config " + ipAddress + ", hastate = " + state);
                // State 1 with no matching remote system still marks the connections as in HA,
                // with an Unknown remote status.
                addHAInformation(system, ConnectionStatus.Unknown, true);                
            }
        } else{
            if(state == 3 || state == 4 || state == 5) {
                Log.info(this, METHOD_NAME,  "Ha Server not synchronized " + ipAddress + ", hastate = " + state);
                addHAInformation(system, ConnectionStatus.Pending, true);
            } else {
                Log.info(this, METHOD_NAME,  "Ha Server not synchronized or synchronizing " + ipAddress + ", hastate = " + state);
                addHAInformation(system, ConnectionStatus.Unknown, false);
            }
        }
    }

    private void addHAInformation(StorageSystem system, ConnectionStatus remoteState, boolean isInHA) {
        final String METHOD = "addHAInformation";
        Log.entry(this, METHOD, system, remoteState);
        // Applies the same remote status and HA flag to every direct connection of the system.
        for (Connection conn : system.getConnections()) {
            if (conn instanceof XIVDirectConnection) {
                XIVDirectConnection  lConn = (XIVDirectConnection) conn;
                lConn.setIsServerInHA(isInHA);
                lConn.setRemoteConnectionStatus(remoteState);
            }
        }
        Log.exit(this, METHOD);
    }


    private void addHAInformation(StorageSystem system, StorageSystem remoteStorageSystem) {
        final String METHOD = "addHAInformation";
        Log.entry(this, METHOD, system);
        for (Connection conn : system.getConnections()) {
            if (conn instanceof XIVDirectConnection) {
                XIVDirectConnection  lConn = (XIVDirectConnection) conn;
                // Each local connection is matched to its remote counterpart by identifier. An
                // unmatched connection gets Unknown but is still flagged as in HA.
                XIVDirectConnection rConn = this.findRemoteConn(conn, remoteStorageSystem);
                if (rConn == null) {
                    Log.info(this, METHOD, "remote conn not found for :" + conn + ", " + Arrays.toString(remoteStorageSystem.getConnections()));
                    lConn.setIsServerInHA(true);
                    lConn.setRemoteConnectionStatus(ConnectionStatus.Unknown);                    
                } else {
                    lConn.setIsServerInHA(true);
                    lConn.setRemoteConnectionStatus(rConn.getConnectionStatus());
                }
            }
        }
        Log.exit(this, METHOD);

    }


    private XIVDirectConnection findRemoteConn(Connection conn, StorageSystem remoteStorageSystem) {
        for (Connection rConn : remoteStorageSystem.getConnections()) {
            // Returns the first remote connection whose identifier equals the local one, or null
            // if none does.
            if (conn instanceof XIVDirectConnection &&  conn.getIdentifier().equals(rConn.getIdentifier())) {
                return (XIVDirectConnection) rConn;
            }
        }
        return null;
    }


    private StorageSystem findMatchingRemoteStorageSystem(StorageSystem system, Collection<StorageSystem> storageSystems) {
        for (StorageSystem ss : storageSystems) {
            // Matching relies on StorageSystem.equals, and the first equal system wins.
            if(system.equals(ss)) return ss;
        }
        return null;
    }


    protected final Collection<StorageSystem> getRemoteStorageSystems(HAServerInfo server) {
        final String METHOD_NAME = "getRemoteStorageSystems";
        if(server == null) {
            return new ArrayList<StorageSystem>();
        }
        String ipAddress = server.getServerIpAddress();
        int state = server.getHaState();
        
        // Only state 1 contacts the remote server; any other state returns an empty list without a
        // connection attempt.
        if(state == 1) {
            final int MAX_RETRIES = 2;
            // Two attempts to get a remote client, one second apart. If attempt 0 returns null it
            // sleeps 1000 ms; if attempt 1 also returns null it logs and returns an empty list. An
            // interrupt during the sleep is ignored.
            for (int i = 0; i < MAX_RETRIES; i++) {
                CSMClient csm = null;
                if ((csm = getRemoteCSMClient(ipAddress)) == null) {
                    if (i == MAX_RETRIES-1) {
                        Log.error(this, METHOD_NAME,  "Unable to connect to " + ipAddress + ", hastate = " + state);
                        return new ArrayList<StorageSystem>(); 
                    }
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException ie){}
                } else {
                    try {
                        // A client that is obtained is used once. A CSMException from the remote
                        // query gives an empty list rather than another attempt.
                        return csm.getXIVMgr().getStorageSystems();
                    } catch (CSMException csme) {
                        Log.exception(this, METHOD_NAME, csme);
                        return new ArrayList<StorageSystem>();
                    }
                }
            }
        }
        return new ArrayList<StorageSystem>();
    }

    private ConnectionStatus mapConnStatus(ConnectionState xivConnState) {
        // Authenticating counts as Connecting, and both NotConnected and Disconnected map to
        // Disconnected. Any other value gives Unknown.
        switch (xivConnState) {
        case Uninitialized:
            return ConnectionStatus.Uninitialized;
        case NotConnected:
            return ConnectionStatus.Disconnected;
        case Connecting:
            return ConnectionStatus.Connecting;
        case Authenticating:
            return ConnectionStatus.Connecting;
        case Connected:
            return ConnectionStatus.Connected;
        case Disconnecting:
            return ConnectionStatus.Disconnecting;
        case Disconnected:
            return ConnectionStatus.Disconnected;
        default:
            return ConnectionStatus.Unknown;
        }
    }

    private static String buildHostNameInsert(InetSocketAddress addr) {
        String hostname = addr.getHostName();
        // Removes a single leading slash, so "/host1" becomes "host1" for the message insert.
        if(hostname.startsWith("/")) {
            hostname = hostname.replaceFirst("/", "");
        }
        return hostname;
    }

    protected void checkPermission() {
        // Every mapping change and refresh calls this first, with a hardware mapping permission.
        CSMAccessController.checkPermission(new HardwareMappingPermission());
    }

    
    /**
     * Protected factory, so a subclass can supply its own client.
     */
    protected XIVClient buildXIVClient(PasswordCredentials credentials, InetSocketAddress address) {
        return new XIVClient( credentials, address);
    }

    @Override
    public ServerMappingResult addHardwareMapping(Connection conn)
	throws CSMException {
	final String METHOD = "addHardwareMapping";
	Log.entry(this, METHOD, conn);
	// Only direct XIV connections are unpacked into user, password and address. Any other type
	// gets a failure result without a permission check or connection attempt.
	if(conn instanceof XIVDirectConnection) {
	    XIVDirectConnection xivConn = (XIVDirectConnection)conn;
	    InetSocketAddress addr = xivConn.getSocketAddress();
	    String user = xivConn.getAuthentication().getUserName();
	    String pass = new String(xivConn.getAuthentication().getPassword());
	    // The three-argument overload logs the result, so the success path logs here only through
	    // that call.
	    return this.addHardwareMapping(user, pass, addr);
	} else {
	    Log.trace(this, METHOD, "Wrong type of connection");
	    ServerMappingResult result = new ServerMappingResult("IWNH1032E", new String[]{});
	    Log.message(this, METHOD, result);
	    return result;
	}
    }
    
    @Deprecated
    public ServerMappingResult addHardwareMapping(String[] deviceParms)
		throws CSMException {
	    // Always throws; string-array parameters are not accepted.
	    throw new UnsupportedOperationException("Use addHardwareMapping(Connection)");
        }
    
    @Override
    public ServerMappingResult updateHardwareMapping(
		Connection deviceConnection) throws CSMException {
	    final String METHOD = "updateHardwareMapping";
	    Log.entry(this, METHOD, deviceConnection);
	    checkPermission();

	    try { 
		// Resolves the serial by matching the connection's host name against the node addresses of
		// the mapped systems. It throws when the type is wrong or no system matches, so the cast
		// below always succeeds.
		String serial = this.validateAndfind(deviceConnection);
		XIVDirectConnection conn = (XIVDirectConnection) deviceConnection;
		final PasswordCredentials pc = new PasswordCredentials(conn.getAuthentication().getUserName(), new String(conn.getAuthentication().getPassword()));
		XIVData data = this.xivDataBySerial.get(serial);
		XIVClient client = data.getXIVClient();
        
		// A connected client only has the new credentials checked. A disconnected client is
		// reconnected with them, since it cannot check credentials without a connection.
		if( client.isConnected() ) {
		    updateWhenConnected(client, pc, serial);                
		} else {
		    updateWhenDisconnected(client, pc, serial);
		}
        
		String productID = null;
		try {
		    IXIVHardwareClient xhwclient = data.getHardwareClient();
		    XIVClient xivClient = xhwclient.getXivClient();
		    productID = xivClient.getProductID();
		} catch (Exception e) {
		    Log.exception(this, "XIVHardwareClient", e);
		}
		// The identifier used in the success message is built from the serial and the product ID;
		// with a null product ID it is built from the serial alone.
		ServerMappingResult result = new ServerMappingResult( "IWNH1613I", new String[]{XIV.buildIdentifierFromSerial(serial, productID)} );
        
		XIV system = buildXIV(data);        
		XIVServerConfig serverConfig = XIVServerConfig.constructXIVServerConfig(system);
		result.setServerConfig(serverConfig);
		HaManager ha = this.getHAManager();
		if(ha.isActive()) {
		    // The peer receives the caller's connection object, which carries the new credentials.
		    ha.sendHwMappingCmd(new HaHwUpdateMappingXIV(conn));
		}
		// Posts an event with the state after the update, so a reconnect that just succeeded
		// reports type 2.
		generateDeviceBoxEventFromCurrentState(client, serial);
		Log.message(this, METHOD, result);
		Log.exit(this, METHOD);
		return result;
            
	    } catch(ServerMappingException sme) {
		ServerMappingResult result = sme.getServerMappingResult();
		Log.message(this, METHOD, result);
		Log.exit(this, METHOD);
		return result;
	    }
    }

    /**
     * @throws ServerMappingException 
     */
    private void updateWhenDisconnected(XIVClient client, PasswordCredentials pc, String serial) throws ServerMappingException {
        final String METHOD = "updateWhenDisconnected";
        Log.trace(this, METHOD, "XIV client is disconnected, going to try to connect with new credentials.");
        // The new credentials are set before connecting, because connect uses them. On failure
        // they are reverted, so the client keeps its old working credentials.
        client.setNewCredentials(pc);
        try {
            client.connect();

            Version v = client.getSystemManagementService().getVersion();
            Log.trace(this, METHOD, "Able to reconnect to XIV " + serial + " - version " + v.getVersion());
        } catch(Exception e) {
            Log.exception(this, METHOD, e);
            client.revertCredentials();
            String productID = null;
            try {
                productID = client.getProductID();
            } catch (Exception e2) {
                Log.exception(this, "XIVHardwareClient", e2);
            }

            String xivID = XIV.buildIdentifierFromSerial(serial, productID);
            // The helper always throws, so the database is updated only after a successful
            // connect.
            throwSpecificServerMappingException(e, xivID);
        }
        
        updateDB(serial, pc, client);        
    }

    /**
     * @throws ServerMappingException 
     */
    private void updateWhenConnected(XIVClient client, PasswordCredentials pc, String serial) throws ServerMappingException {
        final String METHOD = "updateWhenConnected";

        Log.trace(this, METHOD, "XIV client is connected");
        
        try {
            // The credentials are checked over the existing connection without replacing the
            // client's own credentials.
            client.getSystemManagementService().checkCredentials(pc);
        } catch(Exception e) {        
            Log.exception(this, METHOD, e);
            String productID = null;
            try {
                productID = client.getProductID();
            } catch (Exception e2) {
                Log.exception(this, "XIVHardwareClient", e2);
            }

            String xivID = XIV.buildIdentifierFromSerial(serial, productID);
            throwSpecificServerMappingException(e, xivID);
        }
        
        // The database is written before the client switches credentials, so a database failure
        // leaves the client on its old credentials.
        updateDB(serial, pc, client); 
        client.setNewCredentials(pc);
    }

    private void throwSpecificServerMappingException(Exception e, String id) throws ServerMappingException {     
        // Unwraps exactly one level for RuntimeException and XIVException. For example, a
        // RuntimeException whose cause is a TimeoutException gives IWNH1636E, while one whose
        // cause is another RuntimeException, or null, falls through to the generic key.
        Throwable throwable = e;
        if (e instanceof RuntimeException || e instanceof XIVException) {
            throwable = e.getCause();
        }
        // The checks run in order, so UnknownHostException is tested before its superclass
        // IOException and gets its own key. Only the IOException key also carries the exception
        // message as an insert.
        if(throwable instanceof AuthenticationException) {
            throw new ServerMappingException("IWNH1634E", id);
        } else if(throwable instanceof TimeoutException) {
            throw new ServerMappingException("IWNH1636E", id);
        } else if(throwable instanceof UnknownHostException) {
            throw new ServerMappingException("IWNH1406E", id);
        } else if(throwable instanceof IOException) {
            throw new ServerMappingException("IWNH1637E", id, throwable.getMessage());
        } else if(throwable instanceof LoginException) {
            throw new ServerMappingException("IWNH1634E", id);
        }

        // not caught by the above, just throw general exception
        throw new ServerMappingException("IWNH1005E", id);
     }

    /**
     * @param deviceConnection - This must be a XIVDirectConnection
     * @return the XIV serial number
     * @throws ServerMappingException 
     */
    private String validateAndfind( Connection deviceConnection ) throws ServerMappingException {
        if(!(deviceConnection instanceof XIVDirectConnection)) {
            // The check runs before the cast below, so a wrong connection type becomes a mapping
            // failure instead of a ClassCastException.
            throw new ServerMappingException("IWNH1633E", deviceConnection.getType().toString());
        }
            
        XIVDirectConnection conn = (XIVDirectConnection)deviceConnection;
        // Matches on the host name only, so any node address of a mapped system identifies that
        // system.
        String serial = findXIVSerialByConnectionAddress(conn.getSocketAddress().getHostName());

        if(serial == null) {
            throw new ServerMappingException("IWNH1630E", deviceConnection.getIdentifier());
        }
        
        return serial;
    }

    /**
     * Carries a message key and inserts up to the public methods, which turn it into a result
     * instead of letting it escape.
     */
    private static class ServerMappingException extends Exception {

	private static final long serialVersionUID = 1L;
	private final String msgKey;
	private final String[] inserts;

	public ServerMappingException(String msgKey, String... inserts) {
	    this.msgKey = msgKey;
	    this.inserts = inserts;
	}

	public ServerMappingResult getServerMappingResult() {
	    return new ServerMappingResult(msgKey, inserts);
	}
    }

    private void updateDB(String serial, PasswordCredentials pc, XIVClient client) throws ServerMappingException {
        final String METHOD = "updateDB";
        try {
            // The number of rows updated is compared with the number of node connections; a
            // mismatch is only logged and does not fail the update.
            int rows = db.updateUsernameAndPassword(serial, pc);
            Collection<NodeConnectionInfo> conns = client.getNodeConnectionInfo();
            if (conns.size() != rows) {
                Log.error(this, METHOD, "The rows in the database don't match the number of connections. " + conns.size() + " : " + rows);
            }
        } catch (CSMDBException e) {
            Log.exception(this, METHOD, e);
            // A database failure becomes a mapping failure with no inserts.
            throw new ServerMappingException("IWNH1215E");
        }
    }
    
    @Deprecated
    public ServerMappingResult updateHardwareMapping(String[] deviceParms)
			throws CSMException {
        throw new UnsupportedOperationException("Use addHardwareMapping(Connection) method instead.");
    }

    @Override
    public ServerMappingResult removeStorageSystem(String boxElementID) throws CSMException {
        ServerMappingResult result = _removeStorageSystem(boxElementID);
        Log.message( this, "removeStorageSystem", result );
        return result;
    }
    
    private ServerMappingResult _removeStorageSystem(String boxElementID) throws CSMException {
        final String METHOD = "_removeStorageSystem";
        Log.entry(this, METHOD, boxElementID);
        checkPermission();
                
        String serial;
        try {
            // The serial is parsed from the box element ID; an ID that cannot be parsed gives
            // IWNH1631E before anything changes.
            serial = XIVElementHelper.getSerialNumberFromID(boxElementID);
        } catch(IllegalArgumentException iae) {
            Log.exit(this, METHOD);
            return new ServerMappingResult("IWNH1631E", new String[]{boxElementID});
        }
		
        // Remove returns the entry atomically, so when two removals of the same system race, only
        // one gets the data and the other gets IWNH1630E.
        XIVData data = this.xivDataBySerial.remove(serial);
        if(data == null) {
            Log.exit(this, METHOD);
            return new ServerMappingResult("IWNH1630E", new String[]{boxElementID});
        }

        // The database record is removed and the clients are shut down before the catalog cleanup.
        // If the catalog step then fails, the system is already gone from the map and the
        // database, and only that failure is reported, with no HA forwarding or event.
        db.removeFromDB(serial);      
        data.shutdown();
        ElementCatalogResult res = removeElementsFromDB(boxElementID);
        if(!res.isSuccessful()) {
            // this occurs when an error occurs removing the elements from the ECC
            Log.exit(this, METHOD);
            return new ServerMappingResult(res.getMsgKey(), res.getInserts());
        }
        // The removed bundle is still used to build the server config returned in the result.
        XIV system = buildXIV(data);        
        XIVServerConfig serverConfig = XIVServerConfig.constructXIVServerConfig(system);
        ServerMappingResult result = new ServerMappingResult( "IWNH1624I", new String[] { boxElementID });
        result.setServerConfig(serverConfig);
        HaManager ha = getHAManager();
        if(ha.isActive()) {
            ha.sendHwMappingCmd(new HaHwRemoveMappingXIV(boxElementID));
        }
        createAndPostDeviceBoxBulkEvent(1, system);
        Log.exit(this, METHOD);
        return result; 
    }

    public ServerMappingResult removeHardwareMapping(String connectionAddress)
	throws CSMException {
	final ServerMappingResult result = _removeHardwareMapping(connectionAddress);
	Log.message(this, "removeHardwareMapping", result);
	return result;
    }

    private ServerMappingResult _removeHardwareMapping(String connectionAddress) throws CSMException {
	final String METHOD = "_removeHardwareMapping";
	Log.entry(this, METHOD, connectionAddress);
	checkPermission();
		
	// Finds the system by any of its node addresses; the first matching entry wins.
	String serial = this.findXIVSerialByConnectionAddress(connectionAddress);
	if(serial == null) {
	    Log.exit(this, METHOD);
	    return new ServerMappingResult("IWNH1630E", new String[]{connectionAddress});
	}
	String productID = null;
	try {
	    // The product ID is read before the entry is removed, since the lookup needs the map
	    // entry.
	    XIVData xdata = this.xivDataBySerial.get(serial);
	    IXIVHardwareClient xhwclient = xdata.getHardwareClient();
	    XIVClient xivClient = xhwclient.getXivClient();
		    productID = xivClient.getProductID();
	} catch (Exception e) {
	    Log.exception(this, "XIVHardwareClient", e);
	}

	String boxElementID =  XIVElementCreator.buildBoxElementID(serial, productID);
	
	XIVData data = this.xivDataBySerial.remove(serial);
	// Checked again because another caller may have removed the system between the address lookup
	// and this removal.
	if(data == null) {
	    Log.exit(this, METHOD);
	    return new ServerMappingResult("IWNH1630E", new String[]{connectionAddress});
	}
	db.removeFromDB(serial);      
	data.shutdown();
	ElementCatalogResult res = removeElementsFromDB(boxElementID);
	if(!res.isSuccessful()) {
	    // this occurs when an error occurs removing the elements from the ECC
	    Log.exit(this, METHOD);
	    return new ServerMappingResult(res.getMsgKey(), res.getInserts());
	}
	XIV system = buildXIV(data);        
	XIVServerConfig serverConfig = XIVServerConfig.constructXIVServerConfig(system);
	ServerMappingResult result = new ServerMappingResult( "IWNH1624I", new String[] { boxElementID });
	result.setServerConfig(serverConfig);
	HaManager ha = getHAManager();
	if(ha.isActive()) {
	    ha.sendHwMappingCmd(new HaHwRemoveMappingXIV(boxElementID));
	}
	createAndPostDeviceBoxBulkEvent(1, system);
	Log.exit(this, METHOD);
	return result; 
    }

    /**
     * Removes the box element and all its children from the element catalog.
     * Elements that were already gone are not treated as an error.
     */
    protected ElementCatalogResult removeElementsFromDB(String boxElementID) {
        ElementCatalogResult res = CSM.getECMgr().destroySuperParentAndChildren(boxElementID);
        // IWNE9002E alone is turned into the success key IWNE9064I. IWNE9292E is turned into
        // success only when every sub-result is IWNE9002E; an empty sub-result list also counts. A
        // single other sub-result key returns the catalog result unchanged.
        if(res.getMsgKey().equals("IWNE9002E")) {
            // this means it was already removed...so let's not generate an error message
            return new ElementCatalogResult("IWNE9064I", new String[]{boxElementID});
        } else if(res.getMsgKey().equals("IWNE9292E") && res.getECresults()!=null) {
            boolean allNotFound = true;
            for(ECResult result : res.getECresults()) {
                if(!"IWNE9002E".equals(result.getMsgKey())) {
                    allNotFound = false;
                    break;
                }
            }
            if(allNotFound) {
                // this means it was already removed...so let's not generate an error message
                return new ElementCatalogResult("IWNE9064I", new String[]{boxElementID});
            }
            return res;
        } else {
            // want to return what the element catalog sent to us!
            return res;
        }
    }

    /**
     * @param connectionAddress
     * @return null if it was not found, the serial string otherwise.
     */
    protected String findXIVSerialByConnectionAddress(String connectionAddress) {
        Set<Map.Entry<String, XIVData>> entries = xivDataBySerial.entrySet();
        for (Map.Entry<String,XIVData> entry: entries) {
            // Checks every node of every mapped system with isNodeAddress. The order of the
            // concurrent map is not defined, so if two systems share an address, either one may be
            // returned.
            XIVClient xivClient = entry.getValue().getXIVClient();
            for(NodeConnectionInfo nodeInfo : xivClient.getNodeConnectionInfo()) {
                if(nodeInfo.isNodeAddress(connectionAddress)) {
                    return entry.getKey();
                }
            }
        }   
        return null;
    }

    @Override
    public GenericPathStateResult queryAllGenericPaths() throws CSMException {
        return null;
    }

    public ServerMappingResult refreshHardwareConfig(String serverLocation)
                throws CSMException {
        return null;
    }

    public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation) throws CSMException {
        return null;
    }


    public ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException {
        return refreshStorageSystemConfig(boxName, false);
    }

    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException {
        return refreshStorageSystemConfig(boxName, true);
    }

    private ServerMappingResult refreshStorageSystemConfig(String boxName, boolean isSynchronous) {
        final String METHOD = "refreshStorageSystemConfig";
        // The permission check comes before parsing, so an unauthorized caller gets no information
        // about whether the box exists.
        checkPermission();
        
        String serial = null;
        try {
            serial = XIVElementHelper.getSerialNumberFromID(boxName);
        } catch(IllegalArgumentException iae) {
            return new ServerMappingResult("IWNH1631E", new String[]{boxName});
        }
        XIVData data = this.xivDataBySerial.get(serial);
        if(data == null) {
            return new ServerMappingResult("IWNH1630E", new String[]{boxName});
        }

        // Restarts the catalog population for the box and returns an ID to wait on. A null ID
        // means there is nothing to block for, and the synchronous path reports failure.
        ElementCatalogPopulationID populationID = data.getStateMonitor().resetInitialization();
        

        if(!isSynchronous) {
            // The asynchronous path returns success as soon as the refresh is started, without
            // waiting for the population to finish.
            return new ServerMappingResult( "IWNH1611I", new String[] { boxName });
        } 
        else {
            //now block
            if(null != populationID) {
                // Blocks until the population monitor reports the event for this ID. Only then is
                // wasSuccessful read.
                ElementCatalogPopulatorMonitor.getInstance().blockForEvent(populationID);
                Log.info(this, METHOD, "finished blocking for id " + populationID );
                
                if(populationID.wasSuccessful()) {
                    
                    //need to make sure the nickname hasn't changed
                    Element e = this.findBoxElementByBoxId(data.getSerial());
                    // If the catalog nickname differs from the stored system name, updateNickname
                    // copies it over, so later views and events use the catalog name.
                    if(e != null && !e.getNickname().equals(data.getSystemName())) {
                        updateNickname(data.getSerial());
                    }
                        
                    return new ServerMappingResult( "IWNH1611I", new String[] { boxName });
                } else {
                    return new ServerMappingResult( "IWNH1618E", new String[] { boxName });                    
                }
            } 
            else {
                return new ServerMappingResult( "IWNH1618E", new String[] { boxName });
            }
        }
    }

    public void updateNickname(String boxSerial) {
        final String METHOD = "updateNickname";
        Log.entry(this, METHOD, boxSerial);
        
        XIVData data = this.xivDataBySerial.get(boxSerial);
        if(data == null) {
            Log.exit(this, METHOD, "No matching box with that serial number");
            return;
        }
        
        String productID = null;
        try {
            IXIVHardwareClient xhwclient = data.getHardwareClient();
            XIVClient xivClient = xhwclient.getXivClient();
            productID = xivClient.getProductID();
        } catch (Exception e) {
            Log.exception(this, "XIVHardwareClient", e);
        }

        // The box element is looked up by element ID. When it is found, its nickname replaces the
        // stored system name, and the hardware client is told to reset its box ID and name.
        String elementID =  XIVElementCreator.buildBoxElementID(data.getSerial(), productID);
        Element e = findBoxElementByBoxId(elementID);
        if(e != null) {
            Log.trace(this, METHOD, "Box nickname changed, need to update.");
            data.setSystemName(e.getNickname());
            data.getHardwareClient().resetBoxIDandName();
        }
        
        Log.exit(this, METHOD);
    }
        
    public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
        return null;
    }

    
    public void addDeviceStatusListener(DeviceStatusListener listener) throws CSMException {
        
    }

    public void addElementCatalogPopulationListener(
                ElementCatalogPopulationListener listener)
                throws CSMClientException {
        
    }

    public void addElementStatusListener(ElementStatusListener listener)
                throws CSMException {
        
    }

    public void removeDeviceStatusListener(DeviceStatusListener listener)
                throws CSMException {
        
    }

    public void removeElementCatalogPopulationListener(
                ElementCatalogPopulationListener listener)
                throws CSMClientException {
        
    }

    public void removeElementStatusListener(ElementStatusListener listener)
                throws CSMException {
        
    }


    private static class DuplicateClientException extends Exception {
        
        private static final long serialVersionUID = 1L;
        private String systemName;

        /**
         * Carries the name of the system that is already mapped, used as the message insert.
         */
        public DuplicateClientException(String systemName) {
            this.systemName = systemName;
        }

        public String getSystemName() {
            return systemName;
        }
    }
    
    public XIVClient findXIVClientFromSerial(String serial) {
        // Returns null for a serial with no entry, including a system that has been removed or was
        // never registered.
        XIVData data = xivDataBySerial.get(serial);
        if(data == null) {
            return null;
        }
        return data.getXIVClient();
    }   


    public IXIVHardwareClient findXIVHardwareClient(String serial) {
        XIVData data = xivDataBySerial.get(serial);
        if(data == null) {
            return null;
        }
        return data.getHardwareClient();
    }
    
    
    public XIVQueryTimeResult queryTime(String serial) throws CSMException {

        // A null serial gets IWNH1210E with "serial" as its insert, and an unmapped serial gets
        // IWNH1039E with the serial given twice. Otherwise the query goes to the system's hardware
        // client.
        if (null == serial) {
            return new XIVQueryTimeResult("IWNH1210E", new String[] { "serial" });
        }

        IXIVHardwareClient client = findXIVHardwareClient(serial);

        if (null == client) {
            return new XIVQueryTimeResult("IWNH1039E", new String[] { serial, serial });
        }

        return client.queryTimeForXIV();
    }

    /**
     * Holds the client, hardware client and state monitor for a single system.
     */
    public static class XIVData {
        
        private final XIVHardwareClient hwClient;
        private final XIVStateMonitor stateMonitor;
        private final String serial;
        private final XIVClient xivClient;
        /**
         * The only mutable field; updateNickname replaces it when the catalog nickname changes.
         */
        private String systemName;
        
        public XIVData(String serial, XIVClient client, XIVStateMonitor stateMonitor, XIVHardwareClient hwClient, String systemName) {
            this.serial = serial;
            this.xivClient = client;
            this.stateMonitor = stateMonitor;
            this.hwClient = hwClient;
            this.systemName = systemName;
        }


        public void setSystemName(String newSystemName) {
            this.systemName = newSystemName;
        }
        
        public XIVClient getXIVClient() {
            return xivClient;
        }
        
        public IXIVHardwareClient getHardwareClient() {
            return hwClient;
        }
        
        public String getSerial() {
            return serial;
        }

        public String getSystemName() {
            return systemName;
        }

        public XIVStateMonitor getStateMonitor() {
            return stateMonitor;
        }
        
        /**
         * Stops the hardware client first, then disconnects the XIV client, then shuts down the
         * state monitor.
         */
        public void shutdown() {
            hwClient.shutdown();
            xivClient.disconnect();
            stateMonitor.shutDown();
        }
    }


    @Override
    protected String[] findDeviceLocation(String deviceName) {
        return null;
    }


    @Override
    protected ServerConfig findMatchingRemoteConfig(ServerConfig config, List<ServerConfig> remoteConfigs) {
        return null;
    }


    @Override
    protected SiteLocationHelper getSiteLocationHelper() {
        return null;
    }


    @Override
    protected boolean hasServerLocationInitialized(String serverLocation) {
        return false;
    }


    @Override
    protected List<ServerConfig> queryHardwareMappingSpecific(CSMClient csm) {
        return null;
    }


    @Override
    protected ServerConfig queryHardwareMappingSpecific(ServerConfig config, CSMClient remoteServer) {
        return null;
    }


    @Override
    public void registerForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
        
    }


    @Override
    public void unregisterForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
        
    }


    /**
     * Re-queries the volumes of the systems the given volume ids belong to and
     * updates the element catalog and the in-memory volume data with them.
     */
    public CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMException {
        final String METHOD = "updateVolumeInformation";
        Log.entry(this, METHOD, volumeIds);
        // A null list gets IWNH1210E and an empty list gets IWNH1212E, both before any parsing.
        if(volumeIds == null) {
            Log.error(this, METHOD, "Null Parameter: volumeIds");
            return new CmdResult("IWNH1210E", new String[]{"volumeIds"});
        } else if( volumeIds.isEmpty() ) {
            Log.error(this, METHOD, "0-Length Parameter: volumeIds");
            return new CmdResult("IWNH1212E", new String[]{"volumeIds"});
        } 
        
        Map<String, List<XIVVolumeIdentification>> ids = null;
        try {
            // Groups the IDs by box name. A null ID makes the whole call fail with IWNE9305E
            // before any box is queried.
            ids = validateVolumeIds(volumeIds);
        } catch (VolumeBuildException vbe) {
            Log.exception(this, METHOD, vbe);
            return new CmdResult("IWNE9305E", new String[] {vbe.getVolumeId()});            
        }

        // The IDs only choose which boxes are refreshed: each listed box has all of its volumes
        // queried again. For example, two IDs on box A and one on box B give two queries.
        for(Map.Entry<String, List<XIVVolumeIdentification>> entry : ids.entrySet()) {
            String serial = entry.getKey();
            XIVData data = this.xivDataBySerial.get(serial);
            if(data == null) {
                Log.error(this, METHOD, "No Box Found");
                // Returns at the first box with no entry. Boxes handled earlier in the loop keep
                // their updates.
                return new CmdResult("IWNE9002E", new String[]{ XIVElementCreator.buildBoxElementID(serial, null) });
            }

            IXIVHardwareClient hwClient = data.getHardwareClient();
            XIVQueryVolumeResult res = hwClient.queryVolumes();
            if(!res.isSuccessful()) {
                Log.error(this, METHOD, "query volumes failed: " + res.toString());
                return res;
            }
            
            List<Volume> volumes = new ArrayList<Volume>();
            for(XIVVolume xivVolume : res.getVolumes()) {
                volumes.add(VolumeConverter.convert(xivVolume));
            }
            
            List<Element> elements = new ArrayList<Element>();
            for(Volume volume: volumes) {
                // Snapshots get no catalog element, but they are still included in the volume list
                // given to the memory map below.
                if(!volume.isSnapshot()) {
                    String productID = null;
                    try {
                        XIVClient xivClient = hwClient.getXivClient();
                        productID = xivClient.getProductID();
                    } catch (Exception e) {
                        Log.exception(this, "XIVHardwareClient", e);
                    }
                    elements.add(XIVElementCreator.createXIVVolumeElement(volume, serial, productID));
                }
            }
            
            //now update element catalog
            XIVElementCatalogPopulator populator = data.getStateMonitor().getElementCatalogPopulator();
            if(null == populator) {
                Log.error(this, METHOD, "No Element Catalog Populator Exists");
                return new CmdResult("IWNH9999E", new String[]{"Internal Error occurred"});
            }
            // Only adds or updates elements; the empty second list means nothing is removed from
            // the catalog.
            populator.updateElementCatalogCommunicator(elements, new ArrayList<>());
            
            try {
                com.ibm.replication.hw.xiv.system.XIV xiv = XIVMemoryMap.getDeviceBySerialNumber(serial);
                // All converted volumes, snapshots included, replace the in-memory volume set for
                // this serial.
                XIVMemoryMap.replaceVolumesForXIV(xiv, volumes);
            } catch (NotFoundException e) {
                    Log.exception(this, METHOD, e);
                return new CmdResult("IWNH1039E", new String[]{serial, serial});
            }
        }
        Log.exit(this, METHOD);
        return new CmdResult("IWNH1000I", new String[]{});
    }

    private Map<String, List<XIVVolumeIdentification>> validateVolumeIds(List<String> volumeIds) throws VolumeBuildException {
        final String METHOD = "validateVolumeIds";
        Map<String, List<XIVVolumeIdentification>> ids = new HashMap<String, List<XIVVolumeIdentification>>();
        for(String volumeId : volumeIds) {
            try {
                // A null ID throws NullPointerException in the constructor, which is rethrown as
                // VolumeBuildException with that ID. IDs on the same box keep their input order in
                // the box's list.
                XIVVolumeIdentification id = new XIVVolumeIdentification(volumeId);
                String boxName = id.getBoxName();
                if(!ids.containsKey(boxName)) {
                    ids.put(boxName, new ArrayList<XIVVolumeIdentification>());
                }
                ids.get(boxName).add(id);
            } catch (NullPointerException npe) {
                Log.exception(this, METHOD, npe);
                throw new VolumeBuildException("Null Volume Id", volumeId);
            }
        }
        return ids;
    }

}
