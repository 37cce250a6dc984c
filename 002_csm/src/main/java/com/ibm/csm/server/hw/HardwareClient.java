package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.HWLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Abstract root class for all Hardware Dispatcher clients.
 * Contains the hardware location name required in the constructor from the HardwareLayer.
 */
public abstract class HardwareClient implements IElementCatalogProvider, IHardwareInterfaces, Comparable
{
    
    /*************************************
     * Value for the shortest time that a
     * hardware client should wait for a
     * heartbeat failure message from a
     * box.  This value must be greater
     * than the heartbeat interval or else
     * the client thinks the communication
     * with the box has died which will
     * result in the elements being removed.
     *************************************/
    private static final String MAX_HEARTBEAT_TIMEOUT_KEY = "heartbeatTimeoutSecs";
    /**
     * A configured timeout below this floor is replaced by the caller's default, not by this
     * floor. The default itself is never checked against it.
     */
    private static final int MIN_HEARTBEAT_TIMEOUT_SECS = 20;
    
   
    /** String that identifies the hardware location associated with the client.  */
    private String hardwareLocation = "UNKNOWN";

    /** The reference back to the hardware layer. **/
    private HardwareLayer hardwareLayer;
    
    /** The unique name to this component. **/
    private String uniqueName;
    
    /** The name of the real and managed resource associated with this client. **/
    private String boxName;
    
    /** The hardware client manager instance. **/
    private HardwareClientManager hwClientManager;
    
    
    /***********************************************
     * The default value associated with this
     * hardware client for ordering clients.<BR>
     * This default value is 0.  Subclasses can
     * specify an alternate value.
     ***********************************************/
    public static final int DEFAULT_PRIORITY = 0;
    

    
    /***********************************************************************************
     * Abstract methods
     ***********************************************************************************/

    /**
     * Gets the memory map of this client.
     *
     * @return The corresponding memory map
     */
    public abstract DeviceMemoryMap getMemoryMap();

    /**
     * Allow subclasses to create their own state monitor.
     * 
     * @param bm the box manager to associate with this state monitor
     * @return the new state monitor
     */
    protected abstract StateMonitor createStateMonitor(BoxManager bm);

    /**
     * Allow subclasses to register their own state monitor.
     * 
     * @param m the state monitor that will need to register
     */
    protected abstract void registerStateMonitor(StateMonitor m);
    

   /**
     * Creates the HardwareClient.
     * 
     * @param hardwareLayer An internal hardware layer object.
     * @param hwClientManager The hardware client manager managing this client.
     * @param hardwareLocation The hardware location of this client.
     * @param uniqueName The unique name of this registered component.
     * @param siteLocationID The site location ID of this client.
     * @param boxName The name of the resource associated with this client.
     * @throws ClientStartupException thrown if the hardware location is null
     */
    public HardwareClient(HardwareLayer hardwareLayer, HardwareClientManager hwClientManager, String hardwareLocation, String uniqueName, int siteLocationID, String boxName) throws ClientStartupException
    {
        HWLog.log.entry(this, "HardwareClient", "hardwareLocation = " + hardwareLocation + "  boxName = " + boxName);

        this.hardwareLayer = hardwareLayer;
        // Update the box
        this.hwClientManager = hwClientManager;
        
        // set the HW location
        if(hardwareLocation == null) {
            // The hardware location must not be null; setHardwareLocation later calls equals on
            // it.
            throw new ClientStartupException("IWNH1210E", new String[]{}, "Null Hardware Location given in HardwareClient");
        }

        this.hardwareLocation = hardwareLocation;
        this.uniqueName = uniqueName;
        this.siteLocationID = siteLocationID;
        this.boxName = boxName;

        HWLog.log.message(this, "<init>", "IWNH0002I", new String[]{getHardwareLocationAlias(), boxName});
        HWLog.log.debug(this, "<init>", "Hardware client started for location " + hardwareLocation + " with site location ID " + siteLocationID + " and boxName = " + boxName);
    }
    
    /**
     * Fields keep their initial values: the location is "UNKNOWN", the site ID is 0, and the
     * layer, manager and names are null. Methods that use the hardware layer cannot work on an
     * instance built this way.
     */
    protected HardwareClient() {
    }
    
    /**
     * Gets the name of the resource associated with this client.
     * @return the name of the resource associated with this client.
     */
    public String getBoxName() {
        return boxName;
    }
    
    /***********************************************************************************
     * Shared methods
     ***********************************************************************************/

    /**
     * Gets the hardware location associated with this client.
     *
     * @return The hardware location
     */
    public String getHardwareLocation()
    {
    	return hardwareLocation;
    }

    /**
     * Gets the alias of the hardware location associated with this client.
     *
     * @return The hardware location alias (for reporting/serviceability)
     */
    public String getHardwareLocationAlias()
    {
        return getHardwareLocation();
    }

    /**
     * Changes the hardware location for this client.
     *
     * @param newHardwareLocation The new hardwareLocation to be associated with this client.
     */
    protected final void setHardwareLocation(String newHardwareLocation)
    {
        String oldHarwareLocation = this.hardwareLocation;
        
        // A null new location never equals the current one, so it is treated as a change.
        if(!this.hardwareLocation.equals(newHardwareLocation)) {
            
            HWLog.log.info(this, "setHardwareLocation(String)", "("+newHardwareLocation+") Hardware location has changed to " + newHardwareLocation);

            // update the database, replacing the previous hw location with the new hw location
            updateHwLocationInDb(oldHarwareLocation, newHardwareLocation);
            
            this.hardwareLocation = newHardwareLocation;
            return;
            
        }
        HWLog.log.info(this, "setHardwareLocation(String)", "("+newHardwareLocation+") Hardware location has NOT changed");
        return;
    }
    
    /**
     * Update the database with this new hardware location label.
     */
    protected void updateHwLocationInDb(String oldHarwareLocation, String newHardwareLocation) {
        // To be implemented on client by client basis
    }

    /**
     * The site identifier to associate with the devices managed by this client layer.
     */
    private int siteLocationID = 0;
    
    /***************************************
     * Lock for the updateSiteLocationID
     * Ensures one thread uses the method at
     * a time.
     ***************************************/
    private final Object LOCK_SITE_LOCATION_UPDATE = new Object();

    /**
     * Changes the site location for this client. Once the new ID has been 
     * associated, a DeviceBoxEvent for each device in the memory map
     * is sent by the state monitor.
     * 
     * @param newSiteLocationID The new site location ID associated with the client.
     * @return Returns 'true' if the site location ID was updated otherwise 'false'
     */
    protected final boolean updateSiteLocationID(int newSiteLocationID)
    {
      // Calls from different threads run one at a time, so the compare, the element update and the
      // assignment are not interleaved. getSiteLocationID reads the field without this lock.
      synchronized(LOCK_SITE_LOCATION_UPDATE) {
        
        HWLog.log.entry(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Entering method with new site location ID " + newSiteLocationID);

        // check to see if current site ID is same as new site ID
        if(siteLocationID != newSiteLocationID) {

            HWLog.log.info(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Site location ID has changed from " + siteLocationID + " to " + newSiteLocationID);
            
            // The stored ID changes only when the element update reports success. On failure it
            // keeps the old value, and the next call with the same ID tries again.
            if(updateSiteLocationElements(newSiteLocationID)) {

                HWLog.log.info(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Site location ID has successfully updated site elements from " +
                        siteLocationID + " to " + newSiteLocationID);
                
                // change should be saved
                siteLocationID = newSiteLocationID;

                // raise an event indicating the new site location id got updated in hardware layer when it has updated all the elements
                
                // get site location from DB
                SiteLocation siteLocation = ECDBCmdHandler.findClientSiteLocationByID(newSiteLocationID);
                // The event type is 5 except in one case. When the new ID is 0 and the database
                // has no row for it, type 6 is sent, and the site location in the event stays
                // null. Any other missing ID gets a placeholder site location named "UNKNOWN" and
                // type 5.
                int deviceEventType = 5;
                
                // if site location retrieved is null then raise different event
                if(siteLocation == null) {
                    // raise a different event indicating the site location update happened to
                    // the "UNKNOWN" site location
                    
                    if(newSiteLocationID == 0) {
                        deviceEventType = 6;
                    } else {
                        HWLog.log.warning(this, "updateSiteLocationID(int)", "(" + hardwareLocation+") Site location ID was not found in the database: siteLocationID=" + newSiteLocationID);
                        siteLocation = new SiteLocation(newSiteLocationID, "UNKNOWN");
                    }
                }
                
                // get all elements from the state monitor for this hardware
                try {
                    
                    // A failure while raising events is caught and logged. The ID change is not
                    // undone, the method still returns true, and devices after the failing one get
                    // no event.
                    String hwLayerDeviceType = getHardwareLayer().getHardwareLayerDeviceType();
                    StateMonitor stateMonitor = getStateMonitor();
                    DeviceMemoryMap deviceMemoryMap = stateMonitor.getMemoryMap(this);
                    
                    String deviceArr [] = deviceMemoryMap.getAllDevices();
                    for(int i = 0 ; i < deviceArr.length; i++) {
                        
                        //
                        // grab the element
                        //
                        Element element = createElement(deviceArr[i]);

                        // A null element from createElement fails here and ends the loop through
                        // the catch below.
                        DeviceBoxEvent event = new DeviceBoxEvent(deviceEventType, hwLayerDeviceType, element.getElementID(), 0, siteLocation, element.getInternalName(), getHardwareLocation());
                        HWLog.log.info(this, "updateSiteLocationID(int)", "(" + hardwareLocation+") Raising event for new site location: " + event.toString());
                        stateMonitor.sendEvent(event);
                    }
                } catch (Throwable t) {
                    HWLog.log.exception(this, "updateSiteLocationID(int):Throwable", t);
                }
                
                HWLog.log.exit(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Exiting method successfully with new site location ID " + newSiteLocationID);

                return true;
            } else {
                HWLog.log.error(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Failed updating the site location ID that changed from " + siteLocationID + " to " + newSiteLocationID);
            }
        } else {
            HWLog.log.debug(this, "updateSiteLocationID(int)", "(" + hardwareLocation + ") Current site location is the same as the new site location update of " + siteLocationID);
        }
        
        return false;

    }

    }

    /**
     * Updates the site location for the clients' elements.
     * 
     * @param siteLocationID The new site location ID associated with the client.
     * @return True of the site location update was successful, otherwise false
     */
    protected abstract boolean updateSiteLocationElements(int siteLocationID);
    
    /**
     * Gets the site identifier for this client.
     *
     * @return The SiteLocationID associated with this client
     */
    public int getSiteLocationID() {
        return siteLocationID;
    }
    
    /**
     * Updates client settings. Must override in subclass in order to use this functionality.
     * 
     * @return The results from implementing the connection values.
     */
    public abstract ServerMappingResult updateHardwareClientSettings(String[] connInfo);
    
    /**
     * Gets the state of each server or IP that this client is connected to.
     * 
     * @return the list of states for each server or IP
     */
    public abstract int[] getConnectionStates();

    /*******************************************
     * Gets whether this client's connection is
     * connected.
     * 
     * @return True if the client is connected
     * otherwise false.
     *******************************************/
    public boolean isConnected() {
        // Connected only when every connection state is 0. An empty state array counts as
        // connected.
        for (int state : getConnectionStates()) {
            if(state != 0) {
                return false;
            }
        }
        return true;
    }
    

    
    /*******************************************
     * Method that Hardware Layer calls to
     * decide if it can ask this client to
     * get real device information for a
     * device or if the Hardware Layer should
     * just forget about this client.
     * @return True if this client has at least
     * one cluster set to the CONNECTED state
     * or the CONNECTING state
     *******************************************/
    public boolean isAnyClusterConnectedOrConnecting() {
        // True if any state is 0 or 2. An empty state array gives false.
        for (int state : getConnectionStates()) {
            if(state == 0 || state == 2) {
                return true;
            }
        }
        return false;
    }



    /**
     * The time in milliseconds to wait for the hardware connection 
     * to be shutdown that was explicitly stopped.
     */
    private static final int WAIT_TIME_AFTER_SPECIFIC_SHUTDOWN_MS = 3000;
    
    
    /**
     * Stops servicing the client.  This involves:
     * <OL>
     * <LI>Shutting down the underlying hardware client connections</LI>
     * <LI>Shutting down monitoring</LI>
     * <LI>Shutting down event service work items</LI>
     * <LI>Destroying all of the DeviceMemoryMaps</LI>
     * </OL>
     * @param destroyClientInformation Flags whether to keep the devices
     * that the Hardware Client connection was managing.  If true we completely
     * destroy anything and everything related to this HardwareClient including
     * all devices.<BR>
     * If false the Hardware Client connection is just stopped.  This is
     * usually the case when we are stopping a real Hardware Client connection
     * to switch it over to another if two boxes are used for redundancy.
     */
    public void stopClient(boolean destroyClientInformation) {
        
        String METHOD = "stopClient";

        // create latch for latch releas countdown
        final CountDownLatch countDown = new CountDownLatch(getShutdownNotifyCount());

        // The latch count comes from the subclass, and the subclass counts it down as its parts
        // finish stopping. A count of 0 makes the wait below return immediately.
        specificStopClient(destroyClientInformation, countDown);

        // Yield the current thread to the other thread await its conclusion or up to 3 seconds
        long waitStart = System.currentTimeMillis();
        try {
            HWLog.log.message(this, METHOD, "waiting for processes to finish. Started at " + waitStart);
            // The wait ends after 3000 ms even if the latch has not reached zero, and stopping
            // goes on either way. An interrupt ends the wait early and restores the thread's
            // interrupt flag for the caller.
            countDown.await(WAIT_TIME_AFTER_SPECIFIC_SHUTDOWN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        HWLog.log.message(this, METHOD, "finished waiting, completed in" + (System.currentTimeMillis() - waitStart));
        
        HWLog.log.message(this, METHOD, "IWNH0007I", new String[]{getHardwareLocationAlias()});
        
    }
    
    /**
     * Stop servicing the clients specified in the argument, then notify
     * the parent when this client is completely stopped.
     * 
     * @param destroyClientInformation the destroyClientInformation to inform how to handle the devices associated with this client
     * @param countDown the count down latch for the parent to await the client being shutdown
     */
    protected abstract void specificStopClient(boolean destroyClientInformation, CountDownLatch countDown);
    
    /**
     * Get the number of times this HardwareClient is expected to notify the
     * CountDownLatch, so that outside processes wait for it to be completely
     * shutdown.
     * 
     * @return the number of times this shutdown process should notify the CountDownLatch
     */
    protected abstract int getShutdownNotifyCount();
    
    /**
     * Query the supporting hardware clients of the client to see if any are running.
     * 
     * @return true if any are running, else false
     */
    public abstract boolean isRunning();
    

    /***********************************
     * Checks whether this client is
     * managing the device specified.
     * 
     * @param serverMapping The device 
     * in question with the associated
     * serial number.
     * @return True if this client is 
     * managing the device.
     */
    public boolean isManagingDevice(DeviceServerMapping serverMapping) {
        return isManagingDevice(serverMapping.getDeviceName());
    }
    

    /**************************************
     * Checks whether this client is
     * managing the device specified.
     * 
     * @param deviceName The device in
     * question.
     * @return True if this client is 
     * managing the device.
     **************************************/
    public boolean isManagingDevice(String deviceName) {
        
        String METHOD = "isManagingDevice";
        
        StateMonitor stateMon = null;
        
        try {
            // A failure to get the state monitor is treated the same as having none: the device
            // counts as not managed.
            stateMon = getStateMonitor();
        } catch (Exception e) {
            HWLog.log.exception(this, METHOD, e);
        }

        if(stateMon == null) {
            return false;
        }
        
        DeviceMemoryMap memMap = stateMon.getMemoryMap(this);
        
        if(memMap == null) {
            return false;
        }
        
        // The device must be in the map and alive. The exception is still caught in case the
        // device leaves the map between these two calls.
        if(!memMap.containsDevice(deviceName)) {
            return false;
        }

        try {
            return memMap.isDeviceAlive(deviceName); 
        } catch (DeviceNotFoundException dnfe) {
            return false;
        }
        
    }
    
    
    
    /********************************************************************************
     * Subclasses should call this method with a default number of seconds to use
     * for maximum heartbeat timeout seconds.  If a configuration value exists under
     * the key hw.&lt;device type in lower case&gt;.heartbeatTimeoutSecs then it
     * will be used as long as it is a valid number and not less than
     * MIN_HEARTBEAT_TIMEOUT_SECS; otherwise the default value is used.
     * @param defaultMaxHeartbeatTimeout The default number of seconds to wait
     * for a heartbeat failure.
     * @return Returns the configured value if valid, otherwise the default value.
     */
    protected final int getMaxHeartbeatTimeoutValue(int defaultMaxHeartbeatTimeout) {

        // For a hardware layer device type "ABC" the key is "hw.abc.heartbeatTimeoutSecs".
        final String maxHeartbeatValueKey = new StringBuffer("hw.").append(hardwareLayer.getHardwareLayerDeviceType().toLowerCase()).append(".").append(MAX_HEARTBEAT_TIMEOUT_KEY).toString();

        int maxHeartbeatTimeoutValue = defaultMaxHeartbeatTimeout;
        
        // Is there a property file update going to override this default value?
        String mhbValue = CSMConfiguration.get(maxHeartbeatValueKey);

        // Examples with a default of 60: "45" gives 45, "15" gives 60 (below 20), "abc" gives 60,
        // and no entry gives 60.
        if(mhbValue != null) {
            try {
                maxHeartbeatTimeoutValue = Integer.parseInt(mhbValue);
            } catch (Exception ex) {
                HWLog.log.trace(this, "getMaxHeartbeatTimeoutValue(int)", 
                        new StringBuilder().append("(").append(hardwareLocation).append(") ")
                        .append("Invalid max heartbeat timeout value for the key ")
                        .append(maxHeartbeatValueKey).append(" in the ")
                        .append("HardwareLayer").append(".properties file: ")
                        .append(ex.getMessage()).toString());
            }
    
            // If the value is below our acceptable minimum, then we fall back to the default...
            if(maxHeartbeatTimeoutValue < MIN_HEARTBEAT_TIMEOUT_SECS) {
                HWLog.log.trace(this, "getMaxHeartbeatTimeoutValue(int)", 
                        new StringBuilder().append("(").append(hardwareLocation).append(") ")
                        .append("Invalid max heartbeat timeout value for the key ")
                        .append(maxHeartbeatValueKey).append(" in the ")
                        .append("HardwareLayer").append(".properties file is set to ")
                        .append(maxHeartbeatTimeoutValue).append(" (must be greater than or equal to ").append(MIN_HEARTBEAT_TIMEOUT_SECS).append(")").toString());
                maxHeartbeatTimeoutValue = defaultMaxHeartbeatTimeout;
            }
        }

        return maxHeartbeatTimeoutValue;
        
    }
    
    
    /**********************************
     * Do not override this method!<BR>
     * To change this value override
     * getSortOrder().
     * <OL>
     * <BR>Compares this HardwareClient to another Hardware Client for use
     * if the clients are added to a sorted data structure
     * <BR>
     * <BR>We return the difference between this sort order
     * and the other.
     * </OL>
     * 
     * @param obj The other object to compare
     * with.
     * @return The positive or negative difference in the
     * sort order.
     **********************************/
    @Override
    public int compareTo(Object obj) {
        
        try {
            // Any object that is not a HardwareClient sorts before this one, whatever its own
            // ordering says.
            HardwareClient other = (HardwareClient)obj;
    
            // Only the sort order is compared. Clients with equal sort orders compare as 0 even
            // when they are different clients.
            return getSortOrder() - other.getSortOrder();
            
        } catch (ClassCastException cce) {
            // This is not a hardware client...sort in front
            return -1;
        }
        
    }
    
    
    /***********************************
     * The value associated with this
     * hardware client for ordering
     * clients.<BR>
     * This default value is 0.
     * 
     * @return The default value for
     * the 'sort order' point of this
     * hardware client.  Derived classes
     * may override this method and
     * return values that indicate
     * where within the sequence this
     * hardware client is ordered.
     ***********************************/
    public int getSortOrder() {
        return DEFAULT_PRIORITY;
    }
    
    
    /***************************************************************************************************
     * Private methods used to provide consistency among subclasses
     ***************************************************************************************************/

    /**
     * Creates an element based on the device name associated with the device specified.
     *
     * @param deviceName The corresponding name
     * @return (Element) The corresponding element
     */
    protected abstract Element createElement(String deviceName);

    /**
     * Gets the element provider.
     *
     * @return The ECMgr instance from the hardware layer.
     */
    @Override
    public ECMgr getElementProvider()
    {
        // Return the provider from the hardware layer...shared across all implementations!!
        return hardwareLayer.getElementProvider();
    }

    /**
     * Gets the lock key used to synchronize elements' access.
     *
     * @return The lock key used to synchronize elements' access.
     */
    protected final String getHWServiceLockingKey() {
        return hardwareLayer.getHWServiceLockingKey();
    }

    /**
     * Gets the specific StateMonitor instance pertaining to each implementation. Each instance is not shared amongst
     * other implementations.
     *
     * @return The specific StateMonitor instance for a given implementation.
     */
    public abstract StateMonitor getStateMonitor();

    /**
     * Gets the barebones HardwareLayer instance shared by all implementations.
     *
     * @return The barebones HardwareLayer instance shared by all implementations.
     */
    public HardwareLayer getHardwareLayer() {
        return hardwareLayer;
    }

    
    /****************************
     * Gets the hardware client manager instance.
     * 
     * @return the hardware client manager instance.
     ****************************/
    private HardwareClientManager getHardwareClientManager() {
        return hwClientManager;
    }
 
    
    /****************************************
     * Returns the corresponding BoxManager managing the hardware,
     * regardless of whether the connection to the hardware was successful.
     * 
     * @return The corresponding BoxManager.
     ****************************************/
    public BoxManager getBoxManager() {
        // The box manager is looked up by box name on every call, not stored in this client.
        return getHardwareClientManager().getBoxManager(getBoxName());
    }
    

    /**
     * Gets the unique name for this registered component.
     *
     * @return The unique name for this registered component.
     */
    public String getUniqueName() {
        return uniqueName;
    }
    
}
