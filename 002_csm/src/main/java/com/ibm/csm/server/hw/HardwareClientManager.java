package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.hw.HaHwAddMapping;
import com.ibm.csm.server.ha.hw.HaHwRemoveMapping;
import com.ibm.csm.server.ha.hw.HaHwUpdateMapping;
import com.ibm.csm.server.hw.ess.ccw.ZOSHardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.HWLayerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A HardwareClientManager object is simply an object
 * which manages the Hardware Clients which communicate with
 * the different ESS's.  When the method addHardwareMapping
 * is called a valid DeviceParameters object should be
 * passed in.  This object will be used to start the appropriate
 * hardware clients which are managed by this server and an internal
 * mapping.
 *
 */
public abstract class HardwareClientManager implements IHardwareMapping
{
    /**
     * Keys are always the lower-cased hardware location. Every lookup lower-cases its argument
     * first, so "Loc" and "loc" name the same client. Hashtable also accepts no null key or value.
     */
    protected final Map<String, HardwareClient> hardwareClients = new Hashtable<String, HardwareClient>();

    /* Maps the boxName to the box manager.  Each hardware client is assigned a state monitor
     * and element catalog populator which is managed by the BoxManager.
     */
    protected Map<String, BoxManager>boxManagers;

    private HardwareLayer hardwareLayer = null;

    public HardwareClientManager ()
    {
        // The synchronized wrapper makes each single get, put and remove atomic, including calls
        // from unsynchronized methods such as getBoxManager.
        boxManagers = Collections.synchronizedMap(new HashMap<String, BoxManager>());
    }

    /**
     * Constructor which instantiates the object.
     */
    public HardwareClientManager (HardwareLayer hardwareLayer)
    {
        // Runs the no-argument constructor first, so boxManagers exists whichever constructor is
        // used.
        this();
        this.hardwareLayer = hardwareLayer;
    }

    /**
     * If the site location ID passed in to this method can be parsed to an
     * int value then that int value will be returned. Otherwise
     * a value of 0 will be returned.
     * @param siteLocationID the site location ID to parse
     * @return the int value if parsing was OK
     */
    public static final int parseSiteLocationID (String siteLocationID)
    {
        // 0 is returned for null and for any string that isn't an int, so callers can't tell "0"
        // from a bad value. For example, "2" gives 2 and "two" gives 0.
        int siteIntID = 0;

        if (siteLocationID != null)
        {
            try
            {
                siteIntID = Integer.parseInt(siteLocationID);
            }
            // Format of id does not match expected e.g. was not an int
            catch (NumberFormatException ex)
            {
                HWLog.log.exception("HardwareClientManager", "parseSiteLocationID(String)", ex );
            }
        }
        return siteIntID;

    } // end "parseSiteLocationID" method

    /**
     * Register the HardwareClient with the state monitor of its BoxManager,
     * creating the BoxManager if needed, and refresh the ElementCatalogPopulator.
     *
     * @param client HardwareClient
     */
    private boolean registerHardwareClient(HardwareClient client)
    {
        if ( null == client )
        {
            return false;
        }

        String boxName = client.getBoxName();
        // The BOX element is created before the box manager and the populator refresh, so the
        // catalog already holds an element for this box name when its locations are populated.
        createDummyBoxElement( boxName );

        BoxManager mgr = boxManagers.get(boxName);

        // Only the first client of a box creates its BoxManager. Later clients with the same box
        // name share its state monitor and populator.
        if (mgr == null)
        {
            mgr = createBoxManager(client);
        }

        StateMonitor stateMonitor = mgr.getStateMonitor();

        client.registerStateMonitor(stateMonitor);

        // Refresh so the new hardware client's locations are populated on the manager
        mgr.getElementCatalogPopulator().refresh();

        return true;
    }

    /**
     * Create a dummy Box element for the specified box name if one
     * does not already exist.
     *
     * @param boxName String box name
     */
    protected boolean createDummyBoxElement( String boxName )
    {
        final String METHOD_NAME = "createDummyBoxElement(boxName)";

        Element boxElement = HardwareManager.findBoxElementByBoxId( boxName );
        HWLog.log.info(this, "createDummyBoxElement(boxName)", "Box: " + boxName + "  element: " + boxElement );

        // If box element does not exist, then create one
        if ( null == boxElement )
        {
            // Create an element for this box
            boxElement = new Element( boxName );

            // Set the Base type to BOX
            boxElement.setBaseType( "BOX" );

            // Add the box element
            ElementCatalogResult ecResult = CSM.getECMgr().createElement( boxElement );

            HWLog.log.info(this, "createDummyBoxElement(boxName)", "Box: " + boxName + "  ecResult: " + ecResult );

            // True only when a new element was requested. An existing element leaves the catalog
            // untouched and returns false.
            return true;
        }

        return false;
    }

    protected BoxManager createBoxManager(HardwareClient client)
    {
        String boxName = client.getBoxName();

        BoxManager boxManager = new BoxManager(boxName, this);
        // The manager goes into the map before the monitor and populator are created and set.
        boxManagers.put(boxName, boxManager);

        StateMonitor sm = client.createStateMonitor(boxManager);

        // The populator is made from the state monitor, so the monitor must exist first.
        ElementCatalogPopulator populator = sm.createECPopulator(boxManager);
        boxManager.setElementCatalogPopulator(populator);

        boxManager.setStateMonitor(sm);

        return boxManager;
    }

    public BoxManager getBoxManager(String boxName)
    {
        return boxManagers.get(boxName);
    }

    @Override
    public final synchronized ServerMappingResult addHardwareMapping(DeviceParameters deviceParms)
    {
        // Create a method trace string to be used in log statements
        final String           METHOD = "addHardwareMapping(DeviceParameters)";

        // Send a debug message to indicate which method is being invoked
        Log.entry(this, "addHardwareMapping(DeviceParameters)");

        if (deviceParms != null && deviceParms.getServerLocation() != null)
        {
            // Lower-cased to match the keys, so a location differing only in case is still a
            // duplicate (IWNH1201E).
            if (hardwareClients.containsKey(deviceParms.getServerLocation().toLowerCase()))
            {
                return new ServerMappingResult("IWNH1201E", new String[] {deviceParms.getServerLocation()});
            }

            try
            {
                // One mapping may start several clients. Each is stored under its own hardware
                // location, which need not equal deviceParms.getServerLocation(), so the duplicate
                // check above only covers the requested location.
                HardwareClient[] hwClients = startHardwareClient(deviceParms);
                int arrLen = hwClients.length;
                for(int i = 0; i < arrLen; i++)
                {
                    hardwareClients.put(hwClients[i].getHardwareLocation().toLowerCase(), hwClients[i]);

                    // Register this client with the state monitor
                    registerHardwareClient(hwClients[i]);
                }
            }
            catch (ClientStartupException ex)
            {
                // A ClientStartupException carries its own message id and inserts. Any other
                // Throwable becomes IWNH9999E with the exception message.
                return new ServerMappingResult(ex.hwMessage(), ex.messageInserts());
            }
            catch (Throwable ex)
            {
                Log.exception(this, "addHardwareMapping(DeviceParameters)", ex);
                return new ServerMappingResult("IWNH9999E", new String[] {ex.getMessage(), "addHardwareMapping"});
            }

            Log.trace(this, "addHardwareMapping(DeviceParameters)", "Hardware client started for " + deviceParms.getServerLocation());

            // The HA peer is told only after every client started and registered. A failed add
            // returns above and sends nothing.
            HaManager ha = CSM.getHaManager();
            if (ha.isActive())
            {
                ha.sendHwMappingCmd(new HaHwAddMapping(hardwareLayer.getHardwareLayerDeviceType(), deviceParms));
            }

            return new ServerMappingResult("IWNH1612I", new String[] {deviceParms.getServerLocation()});
        }

        // A null deviceParms or a null server location both end here, with the parameter named in
        // the message.
        return new ServerMappingResult("IWNH1210E", new String[]{ "deviceParms" });
    }

    /**
     * This method will allow the user to update server location.
     *
     * @param serverLocation The existing server location
     * @param deviceParms the new device parameters
     */
    public synchronized ServerMappingResult updateHardwareMapping(String serverLocation, String[] deviceParms)
    {
        // Create a method trace string to be used in log statements
        final String METHOD = "updateHardwareMapping";

        // Get the HW client if one exists at this server location..
        HardwareClient theClient = hardwareClients.get(serverLocation.toLowerCase());
        ServerMappingResult result;

        if (theClient == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Looking for HW Client: ")
              .append(serverLocation)
              .append(" which was not found.  " + "Existing Server Locations: {");
            // Lists every known key, to show why the lookup missed.
            for (String str: hardwareClients.keySet())
            {
              sb.append(str).append(", ");
            }
            sb.append("}");
            HWLog.log.debug(this, METHOD, sb.toString());

            // Check to see if we have non-running hardware clients in the db.
            HardwareClient[] hwClients =
                buildHardwareClientFromDB(serverLocation);

            // A null result means no client for this location is known to the db either, giving
            // IWNH1205E.
            if (hwClients == null)
            {
                HWLog.log.debug(this,
                                METHOD,
                                "HW Client does not exist in db");
                return new ServerMappingResult("IWNH1205E",
                                               new String[] {serverLocation});
            }
            result = new ServerMappingResult();
            // Try to update all hw client entries for  serverLocation.
            for (HardwareClient client : hwClients)
            {
                result = updateClient(serverLocation, deviceParms, client);
                if (!result.isSuccessful())
                {
                    return result;
                }
            }
        }
        else
        {
            result = updateClient(serverLocation, deviceParms, theClient);
        }

        if (result.isSuccessful())
        {
            // Uses the overridable getHaManager, unlike add and remove, which call CSM directly.
            HaManager ha = getHaManager();
            if (ha.isActive())
            {
                // The HA update carries only deviceParms, not the old serverLocation.
                ha.sendHwMappingCmd(new HaHwUpdateMapping(hardwareLayer.getHardwareLayerDeviceType(), deviceParms));
            }
        }

        return result;
    }

    private ServerMappingResult updateClient(String serverLocation, String[] deviceParms, HardwareClient theClient)
    {
        final String METHOD = "updateClient";
        // If the server location is different than the new one.
        //  Replace the old hardwareClient with the new location.
        //  and update its settings.
        String newServerLocation = checkForNewServerLocation(deviceParms);

        // A non-null result means the location changes. The old key is removed, the client is
        // re-keyed under the new lower-cased location, and its own location is set, so the key and
        // getHardwareLocation stay in step.
        if (newServerLocation != null)
        {
            // The old key is removed by the location the caller passed, not by the client's stored
            // location.
            hardwareClients.remove(serverLocation.toLowerCase());
            hardwareClients.put(newServerLocation.toLowerCase(), theClient);
            theClient.setHardwareLocation(newServerLocation);
            HWLog.log.message(this,
                              METHOD,
                              "IWNH0007I",
                              new String[] {serverLocation});
            HWLog.log.message(this,
                              METHOD,
                              "IWNH0002I",
                              new String[] {newServerLocation});
        }

        // Update the settings.
        return updateHWClientSettings(theClient, deviceParms);
    }

    /**
     * Update the HW client settings
     * Implemented as a protected method to allow test
     * classes to override the settings update.
     * @param hwClient - HardwareClient to be updated
     * @param deviceParms - new deviceParms
     * @return - ServerMappingResult
     */
    protected ServerMappingResult updateHWClientSettings(HardwareClient hwClient,
                                              String[] deviceParms)
    {
        return hwClient.updateHardwareClientSettings(deviceParms);
    }

    /**
     * Return the HaManager implementation. Protected method to allow test harness
     * to override.
     * @return HaManager
     */
    protected HaManager getHaManager()
    {
        return CSM.getHaManager();
    }

    /**
     * Returns the new server location given by the deviceParms,
     * or null if the server location does not change.
     */
    protected abstract String checkForNewServerLocation(String[] deviceParms);

    /**
     * This version of updateHardwareMapping should not be called; it
     * always returns an error result.  An update of a DSS requires the
     * hardware location, see updateHardwareMapping(String, String[]).
     */
    @Override
    public ServerMappingResult updateHardwareMapping(String[] deviceParms)
    {
        // Always an error. An update needs the existing hardware location; use
        // updateHardwareMapping(String, String[]).
        return new ServerMappingResult("IWNH1006E",
                    new String[]{"HardwareClientManager.updateHardwareMapping"});
    }

    @Override
    public final synchronized ServerMappingResult removeHardwareMapping(String location)
    {
        // Runs under the same lock as add and update. The client is taken out of the map before
        // the box check below, so it no longer counts toward its box.
        HardwareClient theClient = hardwareClients.remove(location.toLowerCase());
        if (theClient != null)
        {
            // Remove passes true to stopClient; shutDown passes false.
            theClient.stopClient(true);

            BoxManager bm = theClient.getBoxManager();
            // The box count goes through getAllClientMappings. If the box name can't be turned
            // into an ESS name, the list is empty and the box manager is shut down even though
            // other clients may still share it.
            if (getHardwareClients(bm.getBoxName()).size() <= 0)
            {
                bm.getStateMonitor().shutDown();
                bm.getElementCatalogPopulator().stopThread();
                bm.getElementCatalogCommunicator().shutdown();

                boxManagers.remove(bm.getBoxName());
            }

        }

        // The HA remove command and the IWNH1614I result are sent whether or not a client was
        // mapped at this location.
        HaManager ha = CSM.getHaManager();
        if (ha.isActive())
        {
            ha.sendHwMappingCmd(new HaHwRemoveMapping(hardwareLayer.getHardwareLayerDeviceType(), location));
        }

        return new ServerMappingResult("IWNH1614I", new String[] {location});
    }

    protected abstract HardwareClient[] startHardwareClient(DeviceParameters deviceParms) throws ClientStartupException;

    /**
     * This method will return the HardwareClient object which is
     * connecting to the ESS located at the internet address passed
     * in.
     * @param serverLocation the location of the server
     * @return HardwareClient the HardwareClient which communicates with
     * the internet address passed in
     */
    public final HardwareClient getHardwareClient(String serverLocation)
    {
        if (serverLocation == null)
        {
            return null;
        }

        HardwareClient hwClient = null;
        // Null input was rejected above. A missing key gives null, which is logged and returned.
        try { hwClient = hardwareClients.get(serverLocation.toLowerCase()); } catch (NullPointerException ex) { HWLog.log.error(this,"getHardwareClient(String)","NullPointerException occured trying to get the HW client for "+serverLocation+": "+ex.getMessage()); HWLog.log.exception(this,"getHardwareClient(String)",ex); }

        if(hwClient == null)
        {
            HWLog.log.info(this,"getHardwareClient(String)","The hardware client returned for the server location "+serverLocation+" is null");
            return null;
        }

        return hwClient;
    }

    /**
     * This method will return a HardwareClient object which is
     * managing the ESS monitored by the DeviceServerMapping
     * object
     * @param location the object which contains information on
     * the device which is to be managed; specifically
     * the ESS position and hardware location
     * @return HardwareClient the HardwareClient of the ESS
     */
    public HardwareClient getHardwareClient(DeviceServerMapping location)
    {
        return getHardwareClient(location, false);
    }

    /**
     * This method will return a HardwareClient object which is
     * managing the ESS monitored by the DeviceServerMapping
     * object
     * @param location the object which contains information on
     * the device which is to be managed; specifically
     * the ESS position and hardware location
     * @param zClientOnly if true the hwClient returned for the device
     *                mapping is restricted to zosClients only.
     * @return HardwareClient the HardwareClient of the ESS
     */
    public HardwareClient getHardwareClient(DeviceServerMapping location, boolean zClientOnly)
    {
        if ( location == null )
        {
            HWLog.log.fatal(this, "getHardwareClient(DeviceServerMapping)", "Location param was null");
            return null;
        }

        if ( location.getServerLocation() == null )
        {
            HWLog.log.fatal(this, "getHardwareClient(DeviceServerMapping)", "Server location array was null");
            return null;
        }

        HardwareClient hwClientHolder = null;

        // Entries are tried in array order. A null entry or a location with no client is skipped,
        // not treated as a failure.
        int arrLen = location.getServerLocation().length;
        for (int i = 0; i < arrLen; i++)
        {
            if ( location.getServerLocation()[i] == null )
            {
                continue;
            }

            HardwareClient hwClient = null;
            try
            {
                hwClient = hardwareClients.get(location.getServerLocation()[i].toLowerCase());
            }
            catch (NullPointerException ex)
            {
                HWLog.log.error(this, "getHardwareClient(DeviceServerMapping)" , "NullPointerException occured trying to get the HW client for "+location.getServerLocation()[i]+": "+ex.getMessage());
                HWLog.log.exception(this, "getHardwareClient(DeviceServerMapping)" , ex);
                continue;
            }

            if (hwClient == null)
            {
                HWLog.log.error(this, "getHardwareClient(DeviceServerMapping)" , "The hardware client returned for the server location "+location.getServerLocation()[i]+" is null");
                continue;
            }

            // With zClientOnly, clients that are not ZOSHardwareClient are neither returned nor
            // kept as fallback.
            if ( zClientOnly && !(hwClient instanceof ZOSHardwareClient) )
            {
                // if we're only looking to get a list of zClients and this isn't
                // a zClient, then we need to skip it.
                continue;
            }
            else
            {
                // Keep track of this client in case we can't find a connected one
                if ( hwClientHolder == null )
                {
                    // The first eligible client is kept. If none is running, managing the device
                    // and connected, it is returned instead, even though it may be down.
                    hwClientHolder = hwClient;
                }
            }

            // The first client meeting all three tests wins, so array order sets the preference.
            if ( hwClient.isRunning() && hwClient.isManagingDevice(location) && hwClient.isConnected() )
            {
                // The client is running, manages this device and is connected to the device:
                return hwClient;
            }

        }

        // Null is returned only when no location mapped to an eligible client.
        if ( hwClientHolder == null )
        {
            // A bad error, should always find a hwClient in the HWL
            HWLog.log.error(this, "getHardwareClient(DeviceServerMapping)" , "No hardware client was found in the HWL for location "+ location.toString());
        }

        return hwClientHolder;

    }

    /**
     * This method will compare the ESS location string passed
     * in to the list of devices being managed by this
     * server and will return the DevivceServerMapping object
     * contining the hardware locations of the devices which
     * are currently being managed by this server.
     * @param essName the name of the ESS to get the device mapping for
     * @return DeviceServerMapping contains the locations for devices
     * found which is empty if no devices were found
     */
    public final DeviceServerMapping getClientMapping(String essName)
    {
        // A null or blank name gives an empty mapping, not null.
        if (essName == null || essName.trim().length() == 0)
        {
            return new DeviceServerMapping(new String[0], essName);
        }

        List<String> hwClientLocations = new ArrayList<String>(hardwareClients.size());
        Iterator<HardwareClient> theIterator = getHardwareClientIterator();

        while (theIterator.hasNext())
        {
            HardwareClient hwClient = theIterator.next();

            // Only running clients count here, unlike getAllClientMappings, which takes every
            // client of the box.
            if ( hwClient.isRunning() && hwClient.isManagingDevice(essName) )
            {
                hwClientLocations.add(hwClient.getHardwareLocation());
            }
        }

        // Locations come out in the sorted iterator order, using each client's own stored
        // location, not the lower-cased key.
        return new DeviceServerMapping(hwClientLocations.toArray(new String[hwClientLocations.size()]), essName);

    }

    /**
     * This method will compare the box name passed
     * in to the box names of the hardware clients of this
     * server and will return the DeviceServerMapping object
     * contining the hardware locations of all clients
     * for that box.
     *
     * @param boxName the name of the Box to get the device mapping for
     * @return DeviceServerMapping contains the locations for devices
     * found which is empty if no devices were found
     */
    public DeviceServerMapping getAllClientMappings(String boxName)
    {
        String essName = null;

        try
        {
            // A name the converter rejects is logged and leaves essName null, which gives an empty
            // mapping below.
            essName = HWLayerUtils.boxNameToESSName(boxName);
        }
        catch (IllegalArgumentException iae)
        {
            HWLog.log.exception(this, "getAllClientMappings", iae);
        }

        if (essName == null || essName.trim().length() == 0)
        {
            return new DeviceServerMapping(new String[0], essName);
        }

        List<String> hwClientLocations = new ArrayList<String>(hardwareClients.size());
        Iterator<HardwareClient> theIterator = getHardwareClientIterator();

        while (theIterator.hasNext())
        {
            HardwareClient hwClient = theIterator.next();

            // The box name must match exactly, case included, unlike the lower-cased location
            // keys. Running state is not checked.
            if ( hwClient.getBoxName().equals(boxName) )
            {
                hwClientLocations.add(hwClient.getHardwareLocation());
            }
        }

        return new DeviceServerMapping(hwClientLocations.toArray(new String[hwClientLocations.size()]), essName);

    }

    /**
     * List of all hardware clients for the box.
     *
     * @param boxName the name of the box to get the clients for.
     * @return the list of all hardware clients for the box
     */
    public final List<HardwareClient> getHardwareClients(String boxName)
    {
        // Finds the clients
        DeviceServerMapping boxMapping = getAllClientMappings(boxName);
        return getHardwareClients(boxMapping);
    }

    /**
     * List of all hardware clients for the specified DeviceServerMapping
     * @param boxMapping mapping returned from get[All]ClientMappings(...)
     * @return the list of all hardware clients for the box
     */
    public final List<HardwareClient> getHardwareClients(DeviceServerMapping boxMapping)
    {
        List<HardwareClient> clientList = new ArrayList<HardwareClient>();
        String[] locations = boxMapping.getServerLocation();
        if (null != locations)
        {
            // cycles through each location and gets its hardware client
            for (String location : locations)
            {
                if ( null == location )
                {
                    continue;
                }
                // Lower-cased to match the keys. Locations with no client are dropped, so the list
                // may be shorter than the mapping.
                location = location.toLowerCase();
                HardwareClient client = hardwareClients.get(location);
                if ( null != client )
                {
                    clientList.add(client);
                }
            }
        }
        return clientList;
    }

    /**
     * This method will return true if a hardware client of this
     * server is managing the device passed in.
     * @param deviceName the hardware location of the device which is to
     * be compared to this server
     * @return boolean true if a hardware client which is managing
     * the device exists
     */
    public final boolean isDeviceAvailable(String deviceName)
    {
        // Blank or null means no device, so false.
        if (deviceName == null || deviceName.trim().length() == 0)
        {
            return false;
        }

        Iterator<HardwareClient> theIterator = getHardwareClientIterator();

        while (theIterator.hasNext())
        {
            HardwareClient hwClient = theIterator.next();

            // Running state is not checked here.
            if ( hwClient.isManagingDevice(deviceName) )
            {
                return true;
            }
        }

        return false;
    }

    /**
    *  Iterate over the list and call stopClient
    */
    protected final void shutDown()
    {
        Iterator<HardwareClient> theIterator = hardwareClients.values().iterator();
        HardwareClient hwClient;

        while (theIterator.hasNext())
        {
            hwClient = theIterator.next();
            if (hwClient == null)
            {
                continue;
            }

            try
            {
                // One client failing to stop is logged, and the loop goes on to the rest.
                hwClient.stopClient(false);
            }
            catch (Exception ex)
            {
                HWLog.log.error(this, "shutDown()", "UNEXPECTED EXCEPTION: Unable to shut down a Hardware Client at "+hwClient.getHardwareLocation()+": "+ex.getMessage());
                HWLog.log.exception(this, "shutDown()", ex);
            }
        }

        // Box managers are shut down only after all clients are stopped: state monitor, populator
        // thread, then communicator.
        for (BoxManager bm : boxManagers.values())
        {
            bm.getStateMonitor().shutDown();
            bm.getElementCatalogPopulator().stopThread();
            bm.getElementCatalogCommunicator().shutdown();
        }
        // The path pinger is stopped once, after all box managers.
        CSM.getZoshm().shutdownPathPinger();
        // Only the box managers are cleared. The client map keeps its entries.
        boxManagers.clear();
    }

     /**
     * Returns a sorted iterator of the hardware client instances
     * @return an iterator of the hardware client instances
     */
    protected final Iterator<HardwareClient> getHardwareClientIterator()
    {
         // The values are copied before sorting, so callers walk a snapshot and later adds or
         // removes don't affect it. Collections.sort needs HardwareClient to be Comparable, so
         // callers get clients in that order, not hash order.
         List<HardwareClient> values = new ArrayList<HardwareClient>(hardwareClients.values());
         Collections.sort(values);
         return values.iterator();
    }

    /**
     * This method will determine if their are any client mapings
     * @return true if their are no currently hardware client mappings
     */
    public boolean isHardwareClientListEmpty()
    {
         return hardwareClients.isEmpty();
    }

    /**
     * Returns the hardwareLayer object
     * @return the hardwareLayer object of the device.
     */
    protected final HardwareLayer getHardwareLayer()
    {
        return hardwareLayer;
    }

    /**
     * This method will assign the hardwareLayer object of the device.
     * @param hardwareLayer the hardwareLayer object of the device.
     */
    protected final void setHardwareLayer(HardwareLayer hardwareLayer)
    {
        this.hardwareLayer = hardwareLayer;
    }

    /**
     * Non-running hardware clients may exists.  This method checks
     * the db and tries to get the clients if they exist.
     *
     * @param serverLocation - serverLocation of the hardware clients to be built.
     * @return array list of the clients if it exists in the db.
     */
    protected HardwareClient[] buildHardwareClientFromDB(String serverLocation)
    {
        final String METHOD = "buildHardwareClientFromDB";
        // Look for non-running clients.
        // Tries to build them from the db
        // to satisfy the update request.
        HWLog.log.debug(this,
                        METHOD,
                        "Building HW Client from db");
        // A null result is passed straight back. Callers treat it as "not in the db".
        HardwareClient[] hwClients =
            buildHardwareClientFromDBHelper(serverLocation);
        //  HW client does not exist.
        if (hwClients == null)
        {
            return hwClients;
        }
        int arrLen = hwClients.length;
        for(int i = 0; i < arrLen; i++)
        {
           // Clients rebuilt from the db are keyed and registered the same way as in
           // addHardwareMapping, but no HA add command is sent.
           hardwareClients.put(hwClients[i].getHardwareLocation().toLowerCase(),hwClients[i]);
           // Register this client with the state monitor
           registerHardwareClient(hwClients[i]);
        }
        return hwClients;
    }

    /**
     * Implemented to check the db to see if serverLocation is held by that
     * HWLayer.  If it is a HardwareClient is built, started and returned.
     * @return Hardware Client that corresponts to serverLocation.
     */
    protected abstract HardwareClient[] buildHardwareClientFromDBHelper(String serverLocation);

} // end HardwareClientManager class
