package com.ibm.csm.server.hw;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.HardwareProperties;
import com.ibm.csm.common.hw.ec.ECInformation;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.api.EventListener;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.DBCmdHandlerCleanupThread;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.ess.ccw.ESSStateMonitor;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.LoggingService;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.WorkerThread;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This abstract class provides the base class for the Hardware Layer components (i.e. HCD, DSCLI, etc).
 */

public abstract class HardwareLayer implements IHardwareLayer, IHardwareMapping, Runnable, IElementCatalogProvider {
   
   private final HardwareClientManager hwClientManager;
   private final ECMgr elementProvider;

   
   private String hwlHostname = null;   

   
   /**
    * Stores the indication as to whether this HCL is in Startup.
    */
   private AtomicBoolean inStartup = new AtomicBoolean(true);

   
   /**
    * The MemoryMonitor thread.
    */
   private static final MemoryMonitor memMonitor = new MemoryMonitor();
   static {
      // The monitor starts once, when this class is first initialized, and all hardware layers in
      // the JVM share it. shutDown() does not stop it.
      memMonitor.start();
   }

   private final ElementCatalogEventNotifier ecEventNotifier;
   
   private String hardwareLayerServiceName = null;

   /**
    * The constructor for the HardwareLayer object; it takes in the class that will be performing the invocations to
    * the HardwareClient. This is the Starter class for the particular type of HardwareLayer object.
    * 
    * @param hwClientManager instantiation of the class that provide the interface between the client and the actual world
    *           of hardware.
    */
   public HardwareLayer(HardwareClientManager hwClientManager) {
      
      if (null == hwClientManager) {
         final String msg = "Null hwClientManager";
         throw new HardwareRuntimeException(msg);
      }

      // Set the HardwareClientManager to be used
      this.hwClientManager = hwClientManager;
      // The manager receives this layer before elementProvider and ecEventNotifier are assigned,
      // so setHardwareLayer must not touch either of them yet.
      this.hwClientManager.setHardwareLayer(this);
      // Get the Element Provider
      this.elementProvider = getECMgr();
      // getECMgr() is overridable and runs during construction, so a subclass override runs before
      // that subclass's own fields are initialized.
      if (null == this.elementProvider) {
         throw new NullPointerException("The CSM.getECMgr() has returned null");
      }
      
      // From here the layer reports that it is not starting. Only startHardwareLayer() turns the
      // flag back on.
      this.inStartup = new AtomicBoolean(false);

      // create, but don't start, the event notifier
      this.ecEventNotifier = new ElementCatalogEventNotifier(this, "HWL-EVENT");
   }

   /**
    * Gets the HardwareClientManager that is using this instance of the HardwareLayer
    * 
    * @return The HardwareClientManager responsible for providing the instances for the HardwareClient objects
    */
   protected HardwareClientManager getHardwareClientManager() {

      return this.hwClientManager;

   }

   /**
    * @return the ECMgr for this class.
    */
   protected ECMgr getECMgr() {

      return CSM.getECMgr();

   }

   /**
    * Creates a unique identifier based on a VMID, with the colons replaced.
    * 
    * @return the unique identifier
    */
   public static final String createGUID() {
      // Each ':' becomes 'S', so the length does not change. The result holds no colons, which
      // keeps it out of any ':'-separated name such as the service name.
      return new VMID().toString().replace(':', 'S');
   }

   /**
    * Hook for subclasses to start their hardware services; does nothing by default.
    */
   public void startHwServices() {
      
   }

   /**
    * Return the local host.
    * 
    * @return the local host
    */
   public static InetAddress getLocalHost(String targetHostname) throws UnknownHostException {

      return NetworkHelper.getLocalHost(targetHostname);
   }
   
   /**
    * Processes the result of an Element Catalog operation, tracing the message keys of any failures.
    * 
    * @param errorMessage the text to put in debug statements, just so we know which Element Catalog API was used
    * @param ecResult the input object from the EC operation, we will evaluate this
    * @return true if the EC operation was successful, false if the result is null or the operation failed
    */
   protected final boolean handleECResult(String errorMessage, ElementCatalogResult ecResult) {
      if (null==ecResult) {
         return false;
      }
      // Check to see if the operation was successful
      if (ecResult.getResultType() == CmdResult.INFO) {
         return true;
      }
      
      // Get the error reports
      ECResult[] results = ecResult.getECresults();
      // Only the message keys are traced. The caller sees just false.
      for (int i = 0; i < results.length; i++) {
         debugMessage("handleECResult(String,ElementCatalogResult)", "EC RESULT: " + errorMessage
               + ": " + results[i].getMsgKey());
      }
      
      return false;
   }

   /**
    * Computes the execution environment and EC properties file information and return that as an ECInformation obj.
    * 
    * @return ECInformation with the properties
    * @throws HardwareException if there is an issue with the Element Catalog Property File
    */
   protected final static ECInformation getElementCatalogInfo(byte[] bfk) throws HardwareException {
      ECInformation info;
      try {
         info = new ECInformation(bfk);
      } catch (PropertyException ex) {
         // Property problems surface as IWNH1310E, and per the message the Element Catalog will
         // not be populated.
         throw new HardwareException("IWNH1310E", new String[] {},
               "Unable to get Element Catalog Property File information (will not populate EC): "
                     + ex.getMessage());
      }
      return info;

   }

   /**
    * Gets the Host Name to be filled into the DeviceServerMapping.
    * 
    * @return host name or alias
    */
   private String getHardwareLayerHostName() {

      // The host name is resolved once and cached for the life of this object.
      if (null != hwlHostname) {
         return hwlHostname;
      }

      // First try to get it from CSM config
      hwlHostname = CSMConfiguration.get("communications.hostname");
      if (null != hwlHostname) {
         // Check to see if a valid host name was configured
         if (!HardwareProperties.isValidHostName(hwlHostname)) {
            // A configured name that fails validation is discarded, and the local lookup below
            // replaces it.
            hwlHostname = null;
         }
      }

      // If hostname hasn't been read from config, read it from host
      if (null == hwlHostname) {

         // By default use "localhost" (or whatever java thinks localhost is)
         hwlHostname = "localhost";
         try {
            InetAddress thisMachine = NetworkHelper.getLocalHost();
            // This stores the numeric host address, not a name. If the lookup throws, "localhost"
            // is kept.
            hwlHostname = thisMachine.getHostAddress().toString();
         } catch (Exception ex) {
            Log.exception(this, "getHardwareLayerHostName()", ex);
         }
      }

      return hwlHostname;
   }

   /**
    * Gets the hostname and the service name to be used when registering this HardwareLayer in the registry. The
    * current format of the service name is:
    * 
    * <br> [hardware-layer type]HWLayer:[hostname/alias]
    * 
    * @return the hardware layer service name.
    */
   public final String getHardwareLayerServiceName() {

      // Only build it on demand
      if (null == hardwareLayerServiceName) {
         // The name is built once and cached. For example, type "HCD" on host "hostA" gives
         // "HCDHWLayer:hostA". Later changes to the host setting are not seen.
         hardwareLayerServiceName = new StringBuilder().append(
               getHardwareLayerDeviceType()).append("HWLayer").append(":").append(
               getHardwareLayerHostName()).toString();
      }

      return hardwareLayerServiceName;

   }

   /**
    * Each HardwareLayer component should return a constant string that identifies the device type for this hardware
    * layer (e.g. "HCD" or "DSCLI", etc).
    * 
    * @return The hardware layer device type.
    */
   public abstract String getHardwareLayerDeviceType();

   /**
    * Method to get the locking key that is to be used on all of the synchronized commands, across servers.
    * 
    * @return The locking key.
    */
   protected final String getHWServiceLockingKey() {

      // construct a string that will be the locking key.
      String hw_locking_key = new String("j8:B63#lv@m:u2g}|-93@Mfpv0M#%Gmb9U*(#gyvU!$N "
            + "Fb9V vlJSef:></?3@mC%^(#bVLS Vb&^Han0V_#JNV(*Hadf$(*YJ?:L)#VN:WP()#YuibE#"
            + "io7895E&*Egm8;oREIGf*(EBNh3h mf(*#F'mv'--0m'pfm)SEHn");

      // The prefix "HWLayer:" takes 8 of the 128 characters, so at most 120 characters of the
      // fixed string survive the cut below.
      String lockingKey = "HWLayer" + ":"
            + hw_locking_key;
      // Math.min keeps substring from throwing if the combined key is ever shorter than 128
      // characters.
      lockingKey = lockingKey.substring(0, Math.min(lockingKey.length(), 128));

      return lockingKey;
   }

   /**
    * Checks to see if the specified storage-device is only active against the location of this hardware layer,
    * regardless of the clients's possible connection to that device.
    * 
    * @param deviceName the name of the device to be queried by the HCD instance.
    * @param hwLocation the location of the command was issue to, stored in the deviceMapping attribute of the Device
    *           object in the database.
    * @return true if the storage-device is only registered, the HCD has a connection to that storage device, and the
    *         storage device is only active against this HLRE.
    */
   public abstract boolean isSoleBoxOwner(String deviceName, String hwLocation);

   /**
    * Checks to see if an operational connection is currently established with the device specified.
    * 
    * @param deviceName the name of the device.
    * @return true if there is a current operational connection to that device, or false if not.
    */
   public boolean isDeviceAvailable(String deviceName) {
      return getHardwareClientManager().isDeviceAvailable(deviceName);
   }

   /**
    * This method adds a mapping for a specified storage-device into the HLRE.
    * 
    * @param deviceParms object that contains the specific information for the device being added.
    * @return The result that is the status of adding the mapping
    */
   @Override
   public final ServerMappingResult addHardwareMapping(DeviceParameters deviceParms) {
      return getHardwareClientManager().addHardwareMapping(deviceParms);
   }

   /**
    * This method returns the connection states of the hardware client at the given location.
    * 
    * @return The array of integers that holds the status of the connections with the physical device, or null if
    *         there is no hardware client for the location.
    */
   @Override
   public final int[] queryHardwareMappingStates(String serverLocation) {
      Log.entry(this, "queryHardwareMappingStates", serverLocation);
      int[] states = null;
      HardwareClient hwClient = getHardwareClientManager().getHardwareClient(serverLocation);
      if (hwClient != null) {
         Log.exit(this, "queryHardwareMappingStates");
         return hwClient.getConnectionStates();
      }
      return states;
   }


   /**
    * This method updates an existing mapping for a device represented by the hardware layer. The first entry of the
    * parameters is used as the server location to update.
    * 
    * @param deviceParms an array of server connections for identifying the hardware the device is mapped to.
    * @return The result that is the status of updating the mapping
    */
   @Override
   public ServerMappingResult updateHardwareMapping(String[] deviceParms) {
      
      if (null == deviceParms) {
         // A null array is rejected with IWNH1210E, and an empty one with IWNH1213E, whose inserts
         // are the actual length, the parameter name and " >1".
         return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
      } else if (deviceParms.length < 1) {
         return new ServerMappingResult("IWNH1213E", new String[] { Integer.toString(deviceParms.length), 
               "deviceParms", " >1" });
      }
      
      // The first entry serves as the location, and the whole array, including that entry, is
      // passed on as the parameters.
      return updateHardwareMapping(deviceParms[0], deviceParms);
   }

   /**
    * This method updates an existing mapping for a device represented by the hardware layer.
    * 
    * @param serverLocation a location already registered for the device represented by the hardware layer.
    * @param deviceParms an array of server connections for identifying the hardware the device is mapped to.
    * @return The result that is the status of updating the mapping
    */
   public final ServerMappingResult updateHardwareMapping(String serverLocation, String[] deviceParms) {
      
      if (null == serverLocation) {
         return new ServerMappingResult("IWNH1210E", new String[] { "serverLocation" });
      } else if (null == deviceParms) {
         return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
      } else if (deviceParms.length < 1) {
         return new ServerMappingResult("IWNH1213E", new String[] { Integer.toString(deviceParms.length), 
               "deviceParms", " >1" });
      }
      
      return getHardwareClientManager().updateHardwareMapping(serverLocation, deviceParms);
   }

   /**
    * This method removes the mapping for a device represented by the hardware layer.
    * 
    * @param location server affected by mapping change
    * @return The result that is the status of removing the mapping
    */
   @Override
   public final ServerMappingResult removeHardwareMapping(String location) {
      return getHardwareClientManager().removeHardwareMapping(location);
   }

   protected final HardwareClient getHardwareClient(DeviceServerMapping location) {
      return getHardwareClientManager().getHardwareClient(location);
   }
   
   protected final HardwareClient getZOSHardwareClient(DeviceServerMapping location) {
      return getHardwareClientManager().getHardwareClient(location, true);
   }

   public List<HardwareClient> getHardwareClients(DeviceServerMapping boxMapping) {
      return getHardwareClientManager().getHardwareClients(boxMapping);
   }

   protected final List<HardwareClient> getHardwareClients(String boxName) {
      return getHardwareClientManager().getHardwareClients(boxName);
   }

   /**
    * This method will refresh the HardwareClient for the given location. i.e. it will force an immediate
    * revalidation of the EC.
    * 
    * @param location Array of host and port numbers which uniquely identify the HardwareClient object.
    * @param isSynchronous true if method should block until the refresh has completed.
    * @return the ServerMappingResult of the operation
    */
   public final ServerMappingResult refreshHardwareConfig(DeviceServerMapping location, boolean isSynchronous) {
      final String METHOD = "refreshHardwareConfig(DeviceServerMapping, boolean)";
      HardwareClient client = getHardwareClient(location);
      if (client == null) {
         // This requires a non-null location, because its server location forms the message
         // insert.
         return new ServerMappingResult("IWNH1204E", new String[] { Arrays.toString(location
               .getServerLocation()) });
      }
      StateMonitor stateMon = client.getStateMonitor();

      if (stateMon != null)
      {
         Log.trace(this, METHOD, "EC refresh has been invoked for "
               + location.toString());
         // Revalidation is switched on before the reset so that the population the reset starts
         // performs the revalidation.
         stateMon.setRevalidateOption(true);
         ElementCatalogPopulationID populationID = stateMon.resetInitialization();
         // When the call is asynchronous, or the reset returns no population id, nothing waits and
         // IWNH1611I is returned at once.
         if (isSynchronous && (null != populationID))
         {
            // Block waiting for the revalidations for this storage-device to complete.
            ElementCatalogPopulatorMonitor.getInstance().blockForEvent(populationID);
            Log.trace(this, METHOD, "finished blocking for id " + populationID);

            // Success or failure is read from the population id only after blockForEvent returns
            // for it.
            if (populationID.wasSuccessful())
            {
               return new ServerMappingResult("IWNH1611I", new String[] { location.getDeviceName() });                          
            }
            else
            {
               return new ServerMappingResult("IWNH1618E", new String[] { location.getDeviceName() });
            }
         }
      } else {
         // A missing state monitor is only logged, and the method still falls through to report
         // IWNH1611I.
         Log.warning(this, METHOD, "StateMonitor was null for the location "
               + (Arrays.toString(location.getServerLocation()) + ":" + location.getDeviceName()));
      }
      
      return new ServerMappingResult("IWNH1611I", new String[] { location.getDeviceName() });
   }

   /**
    * This method will refresh the first HardwareClient of the given box. i.e. it will force an immediate
    * revalidation of the EC.
    * 
    * @param boxName name of the box to refresh.
    * @param isSynchronous true if method should block until the refresh has completed.
    * @return the ServerMappingResult of the operation
    */
   public final ServerMappingResult refreshHardwareConfig(String boxName, boolean isSynchronous) {
      final String METHOD = "refreshHardwareConfig(String, boolean)";

      Log.entry(this, METHOD, "isSynchronous: " + isSynchronous);
       
      List<HardwareClient> clients = getHardwareClients(boxName);
      HardwareClient client = null;
      if(clients!=null && !clients.isEmpty()) {
          // Only the first client of the box is refreshed, and other clients mapped to the same
          // box are left alone.
          client =clients.get(0);
      }

      if (client == null) {
         return new ServerMappingResult("IWNE9002E", new String[] { boxName });         
      }

      StateMonitor stateMon = client.getStateMonitor();

      if (stateMon != null)
      {
         Log.trace(this, METHOD, "EC refresh has been invoked for "
               + boxName);
         if (stateMon instanceof ESSStateMonitor) {
            try {
               ESSStateMonitor essStateMon = (ESSStateMonitor)stateMon;
               // A failed path refresh is logged, and the EC revalidation below still runs.
               essStateMon.pathRefresh();
            } catch ( Exception e) {
               Log.exception(this, METHOD, e);
            }
         }
         stateMon.setRevalidateOption(true);
         ElementCatalogPopulationID populationID = stateMon.resetInitialization();
         if (isSynchronous && (null != populationID))
         {
            // Block waiting for the revalidations for this storage-device to complete.
            ElementCatalogPopulatorMonitor.getInstance().blockForEvent(populationID);
            Log.trace(this, METHOD, "finished blocking for id " + populationID);

            if (populationID.wasSuccessful())
            {
               return new ServerMappingResult("IWNH1611I", new String[] { boxName });                          
            }
            else
            {
               return new ServerMappingResult("IWNH1618E", new String[] { boxName });
            }
         }
      } else {
         Log.warning(this, METHOD, "StateMonitor was null for the location "
               + (boxName) + ":" + boxName.toString());
      }
      Log.exit(this, METHOD, "isSynchronous: " + isSynchronous);
      return new ServerMappingResult("IWNH1611I", new String[] { boxName });
   }

   /**
    * Query the client mapping for ESS name
    * 
    * @param essName the name of the ESS
    * @return the mapping
    */
   public final DeviceServerMapping getClientMapping(String essName) {
      return getHardwareClientManager().getClientMapping(essName);
   }

   protected Iterator getHardwareClientIterator() {
      return getHardwareClientManager().getHardwareClientIterator();
   }

   /**
    * This method will shut down the HardwareLayer and release any resources owned by it.
    */
   public final void shutDown() {
      // shutdown the specific part of the hardware layer that needs to shutdown
      specificShutdown();

      // shutdown the clients
      getHardwareClientManager().shutDown();
      // shutdown the event notifier thread
      ecEventNotifier.stopThread();
   }

   /**
    * This method is called by the general shutDown function to allow the device specific hardware layer to shutdown
    * specific objects previously reachable to this hardware layer. These objects should be removed from being reachable
    * by the garbage collector.
    */
   protected abstract void specificShutdown();

   /**
    * Method to Handle exceptions, and create a HWCmdResult based on those exceptions.
    * 
    * @param theException
    * @return An instance to the HWCmdResult
    */
   protected final HWCmdResult handleCommandException(Exception theException,
         Class<? extends HWCmdResult> theResultType) {
      HWCmdResult theResult;
      
      try {
         // The result type needs an accessible no-argument constructor. Otherwise the exception is
         // logged and the caller receives null.
         theResult = theResultType.newInstance();
      } catch (InstantiationException ex) {
         Log.exception(this, "handleCommandException(Exception,Class)", ex);
         return null;
      } catch (IllegalAccessException ex) {
         Log.exception(this, "handleCommandException(Exception,Class)", ex);
         return null;
      }
       
      // The checks run in order and the first match wins. If any of the earlier types extend
      // HardwareException, they must stay ahead of that branch.
      if (theException instanceof CommandException) {
         // A device exception occurred dealing with the commands being submitted
         CommandException ce = (CommandException) theException;

         // This CommandResult replaces the instance created from theResultType above.
         theResult = new CommandResult(0, 
               ce.commandResults(), ce.hwMessage(), ce.messageInserts());
      } else if (theException instanceof HardwareDeviceException) {
         // A device exception occurred
         HardwareDeviceException de = (HardwareDeviceException) theException;
         debugMessage("handleCommandException(Exception,Class)", "DEVICE EXCEPTION: "
               + theException.getMessage());
         // This is known, we want to add the message to the CommandResults
         theResult.setMsgKey(de.hwMessage());
         theResult.setInserts(de.messageInserts());
      } else if (theException instanceof CommandTimeoutException) {
         // A command time out occurred
         CommandTimeoutException cte = (CommandTimeoutException) theException;
         debugMessage("handleCommandException(Exception,Class)", "COMMAND TIMEOUT EXCEPTION: "
               + theException.getMessage());
         // This is known, we want to add the message to the CommandResults
         theResult.setMsgKey(cte.hwMessage());
         theResult.setInserts(cte.messageInserts());
      } else if (theException instanceof HardwareException) {
         // An unknown hardware error has occurred.
         HardwareException he = (HardwareException) theException;
         debugMessage("handleCommandException(Exception,Class)", "UNKNOWN HARDWARE EXCEPTION: "
               + theException.getMessage());
         // This is known, we want to add the message to the CommandResults
         theResult.setMsgKey(he.hwMessage());
         theResult.setInserts(he.messageInserts());
      } else {
         // An unknown exception has occurred
         debugMessage("handleCommandException(Exception,Class)", "UNKNOWN EXCEPTION: " + theException.getMessage());
         Log.exception(this, "handleCommandException(Exception,Class)", theException);
         // This is an error condition and the client needs to know about it
         theResult.setMsgKey("IWNH9998E");
         theResult.setInserts(new String[0]);
      }
      
      return theResult;
   }

   /**
    * Once the HardwareLayer has finished its initialization and is ready to run, it will be instantiated in a
    * seperated thread and this method will start it running.
    */
   @Override
   public final void run() {
      try {
         // Reset the DB for this type of Hardware Layer
         resetDeviceBoxMappingDB();
      } catch (Exception ex) {
         // A failed DB reset is logged only, and startup still proceeds.
         Log.error(this, "run()", "Failed to reset the "
               + "Hardware Layer device DB: " + ex.getMessage());
         Log.exception(this, "run()", ex);
      }
 
      try {
         // Start up the Hardware Layer
         startHardwareLayer();
      } catch (Exception ex) {
         // Startup failures are caught here, so the thread ends quietly after logging instead of
         // propagating the exception.
         Log.fatal(this, "run()", "Failed to start up Hardware Layer: " + ex.getMessage());
         Log.exception(this, "run()", ex);
      }
   }

   /**
    * This method is used to reset the db of the device/box mappings for the devices that this hw layer is responsible
    * for.
    */
   protected abstract void resetDeviceBoxMappingDB();

   /**
    * This method is called to start the main portions of the hardware layer up.
    */
   protected void startHardwareLayer() {
      // Set the flag on.
      this.inStartup.set(true);
      // Call the main implementation of starting the hardware layer.
      try {
         // The finally block clears the flag even if the implementation throws, so isInStartup()
         // cannot stay true after a failed start.
         startHardwareLayerImpl();
      } finally {
         // Turn off the flag.
         this.inStartup.set(false);
      }
   }

   /**
    * This contains the main implementation for the starting a particular type of hardware layer.
    */
   protected abstract void startHardwareLayerImpl();

   /**
    * An instance for the type of element which would be used to populate the element catalog.
    * 
    * @return the element provider for this type of hardware layer.
    */
   @Override
   public final ECMgr getElementProvider() {
      return this.elementProvider;
   }

   /**
    * Always reports a connection to the Element Catalog.
    * 
    * @return true
    */
   public final synchronized boolean isConnectedToEC_() {
      return true;
   }

   /**
    * @return true while the hardware layer is starting up.
    */
   public boolean isInStartup() {
      return this.inStartup.get();
   }

   /**
    * This method enqueues an event to be used for notification of this event in the element catalog.
    * 
    * @param theEvent The event that will be enqueued for notification.
    */
   public void sendEvent(BaseEvent theEvent) {
	   // A BaseEvent is only queued on the EC notifier here, while a CSMEvent goes straight to
	   // EventService. The overload is chosen by the argument's static type.
	   this.ecEventNotifier.addToQueue(theEvent);
   }

   public void sendEvent(CSMEvent event) {
      EventService.postEvent(event);
   }

   /**
    * Convenience method for reading props in the HardwareLayer.properties file.
    * 
    * @param propertyKey
    * @param defaultValue
    * @return the integer value of the property, or the default value if it cannot be read
    */
   public final int getPropertyValue(String propertyKey, int defaultValue) {

      int returnValue = defaultValue;

      PropertyReader propReader = null;
      try {
         // The properties file is opened again on every call, and nothing is cached.
         propReader = new PropertyReader("HardwareLayer");
      } catch (PropertyException ex) {
         Log.error(this, "getPropertyValue(String,int)",
               "Unable to create property reader in order to read the "
                     + "HardwareLayer.properties"
                     + " file to obtain the "
                     + propertyKey + " value: " + ex.getMessage());
      }

      if (propReader != null) {
         String propValue = propReader.getPropertyValue(propertyKey);

         if (propValue != null) {
            try {
               // Integer.parseInt does not trim, so " 5" or "abc" fails, is logged, and the
               // default is returned. A missing key returns the default without logging.
               returnValue = Integer.parseInt(propValue);
            } catch (Exception ex) {
               Log
                     .error(this, "getPropertyValue(String,int)", new StringBuilder().append(
                           "Invalid integer value for the key ").append(propertyKey).append(
                           " in the ").append(
                           "HardwareLayer").append(
                           ".properties file: ").append(ex.getMessage()).toString());
            }
         }
      }

      return returnValue;
   }

   /**
    * This is used by the server when getting all of the paths of the hw layer.
    * 
    * @return theAllPaths If there are no paths an empty array is returned
    */
   @Override
   public GenericPathStateResult queryAllGenericPaths()
   {
      // Worker that queries the generic paths of a single hardware client
      final class PathQueryWork extends WorkerThread
      {
         private final HardwareClient hwClient;
         
         protected GenericPathStateResult result = null;

         PathQueryWork(HardwareClient hwClient)
         {
            this.hwClient = hwClient;
         }
         protected final void performWork()
         {
            this.result = invokeGenericPathQuery(this.hwClient);
         }
      }
      
      try {
         Log.entry(this, "queryAllGenericPaths()", "Entering generic path query");
         final GenericPathStateResult theResult = new GenericPathStateResult("IWNH1000I", new String[0]);

         final List<GenericPathIdentification> pathList = new ArrayList<GenericPathIdentification>();
         final List<CmdResult> failureList = new ArrayList<CmdResult>();

         // Iterate through the HardwareClients and fire off the worker-threads to query their paths.
         List<PathQueryWork> workerList = new ArrayList<PathQueryWork>();
         List<String> hwLocationList = new ArrayList<String>();

         boolean hasHWClients = false;
         Iterator<HardwareClient> theIterator = getHardwareClientManager().getHardwareClientIterator();
         while (theIterator.hasNext())
         {
            HardwareClient hwClient = theIterator.next();

            if (hwClient == null) 
            {
               // Null entries are skipped, and they neither mark hasHWClients nor get a worker.
               continue;
            }

            hasHWClients = true;
            // hwLocationList stays index-aligned with workerList. The log messages below rely on
            // that to name the location of worker i.
            hwLocationList.add(hwClient.getHardwareLocation());
            final PathQueryWork pathQuery = new PathQueryWork(hwClient);
            workerList.add(pathQuery);
            ThreadService.getThreadService("CSMSEC",
                  HWLog.log).addWork(pathQuery);           
         }

         // Iterate through the generic-path worker-threads and process their results.
         final int arrLen = workerList.size();
         for (int i = 0; i < arrLen; i++)
         {
            final PathQueryWork pathQuery = workerList.get(i);
            if (pathQuery == null)
            {
               Log.fatal(this, "queryAllGenericPaths()", "The worker for the generic path query at index " + i
                     + " for location " + hwLocationList.get(i) + " was null");
               failureList.add(new GenericPathStateResult("IWNH1215E", new String[0]));
            }
            else
            {
               // Every worker is queued before any wait, so the client queries run concurrently
               // and the total wait is roughly that of the slowest client.
               pathQuery.waitForComplete();
               final GenericPathStateResult pathResult = pathQuery.result;
            
               if (pathResult == null)
               {
                  Log.fatal(this, "queryAllGenericPaths()", "The worker for the generic path query at index " + i
                        + " for location " + hwLocationList.get(i) + " returned a null path query result");
                  failureList.add(new GenericPathStateResult("IWNH1215E", new String[0]));
               }
               else
               {
                  // If the command failed, build a failure report
                  if (pathResult.getMsgKey().equals("IWNH1000I") == false)
                  {
                     GenericPathStateResult[] failures = pathResult.getFailureReport();
                     if (failures != null)
                     {
                         failureList.addAll(Arrays.asList(failures));
                     }
                  }

                  // Add the successful paths
                  GenericPathIdentification aPath[] = pathResult.getThePaths();
                  if (aPath != null)
                  {
                     pathList.addAll(Arrays.asList(aPath));
                  }
               }               
            }
         }

         // Add the failure report if the command failed
         if (!failureList.isEmpty())
         {
            theResult.setFailureReport(
                    failureList.toArray(new GenericPathStateResult[failureList.size()]));
            theResult.setMsgKey("IWNH1001E");
            // debugging
            final int failureLen = failureList.size();
            final String[] failureReport = new String[failureLen];
            for (int i = 0 ; i < failureLen ; i++)
            {
               failureReport[i] = failureList.get(i).toString();
            }
            Log.info(this, "queryAllGenericPaths()", "This is the failure report for the generic path query: ", failureReport);
         }

         if (!hasHWClients)
         {
            // This key applies only when the iterator produced no non-null clients. In that case
            // failureList is empty, so IWNH1001E was never set.
            theResult.setMsgKey("IWNH1208I");
         }

         // Finally, always return the paths
         final int pathLen = pathList.size();
         // The paths are set even when the list is empty, so callers get a zero-length array
         // rather than null.
         theResult.setThePaths(pathList.toArray(new GenericPathIdentification[pathLen]));
         Log.exit(this, "queryAllGenericPaths()", new StringBuffer("Exiting with ").append(pathLen).append(
               " paths with the result=").append(theResult.toString()).toString());
         return theResult;
      } catch (Throwable ex) {
         Log.exception(this, "queryAllGenericPaths()", ex);
         return new GenericPathStateResult("IWNH1215E", new String[0]);
      }

   }

   /**
    * This method gets all the paths for a hardware client
    */
   public static final GenericPathStateResult invokeGenericPathQuery(HardwareClient hwClient)
   {
      // hwClient must be non-null. This runs on a ThreadService worker when called from
      // queryAllGenericPaths().
      return hwClient.queryAllGenericPaths();
   }

   private void debugMessage(String method, String message) {
      Log.trace(this, method, message);
   }

   /**
    * This thread additionally will show statistics regarding
    * the state of CSM
    */
   private static class MemoryMonitor extends Thread
   {
      /**
       * This value goes straight to Thread.sleep, which takes milliseconds, so the default 1 * 60
       * * 1000 = 60000 gives one pass per minute.
       */
      private int memoryMonitorSleepFor = CSMConfiguration.get(
            "com.ibm.csm.server.hw.HardwareLayer.MemoryMonitor.interval.secs", 1 * 60 * 1000);

      /**
       * The flag becomes true only inside run(), so a stop requested before run() starts is
       * overwritten.
       */
      private volatile boolean threadRunning = false;

      MemoryMonitor()
      {
         super("MemMonitor");

         // Prevent thread from preventing JVM exit on shutdown
         this.setDaemon(true);
      }

      @Override
      public void run()
      {
         Runtime runtime = Runtime.getRuntime();
         this.threadRunning = true;

         // Loop until stopped
         while (this.threadRunning)
         {
            final DBCmdHandlerCleanupThread dbCmdHandlerCleanupThread = DBCmdHandlerCleanupThread
                  .getCleanupThread();
            final long dbCmdHandlerTotalCount = dbCmdHandlerCleanupThread.getTotal();
            final long dbCmdHandlerLeakedCount = dbCmdHandlerCleanupThread.getLeakCount();
            final int dbCmdHandlerCurrentCount = dbCmdHandlerCleanupThread.getSize(); 
            

            Log.info(this, "run()", new StringBuffer("Total memory: ").append(
                  runtime.totalMemory()).append(" ; Max memory: ").append(
                  runtime.maxMemory()).append(" ; Free memory: ").append(
                  runtime.freeMemory())
                  .append(" ; Used memory: ").append(
                  (runtime.totalMemory() - runtime.freeMemory())).append(
                   " ; Total uptime: ").append(
                  (System.currentTimeMillis() - CSM.CSM_SERVER_STARTUP_TIMESTAMP)
                        / (1000 * 60 * 60.0)).append(" hrs\n")
                  .append(" dbcmdHandler:[t:" + dbCmdHandlerTotalCount
                        + ",l:" + dbCmdHandlerLeakedCount + ",c:"
                        + dbCmdHandlerCurrentCount + "]")
                  .toString());

            Log.info(this, "run()", new StringBuffer("EventService internal state:\n")
                  .append(EventService.internalState()).toString());

            Log.info(this, "run()", new StringBuffer("Thread Service Statistics:\n").append(
                  ThreadService.getThreadServiceStatistics()).toString());

            // Besides logging, each pass resets logging levels and prunes event listeners, so
            // those housekeeping steps also run at the sleep interval.
            LoggingService.getLoggingService().resetLevels();
            EventListener.getEventListener().pruneListeners();

            try
            {
               // Wait before logging again
               sleep(this.memoryMonitorSleepFor);
            } 
            catch (InterruptedException ex)
            {
               // The interrupt flag is restored before leaving the loop, so the interrupt is not
               // lost.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }

      /** Stops the thread from looping (and keeping the application running). */
      public void stopThread ()
      {
         // threadRunning is volatile, so the loop sees this write. The interrupt below wakes a
         // sleeping thread so it stops without waiting out the interval.
         this.threadRunning = false;
         // interrupt, stop waiting
         this.interrupt(); 
      }
   }
}
