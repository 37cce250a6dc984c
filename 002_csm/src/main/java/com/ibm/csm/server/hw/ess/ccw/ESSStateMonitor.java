package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.config.ext.LssInfo;
import com.ibm.ess.api.config.ext.VolumeInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * This is the State Monitor class for the ESS boxes.
 */
public class ESSStateMonitor
      extends StateMonitor
{
   // private variables

   // event handler per hardware client
   // keyed on ESSHardwareClient, value is ESSEventHandler
   private final Map<HardwareClient, ESSEventHandler> eventHandlers = new HashMap<>();

   // this is the combined memory map, used as the current 'combined view' of everyone
   private ESSMemoryMap combinedMap;
   // memory map per hardware client, created on first request
   private Map<HardwareClient, ESSMemoryMap> clientMemoryMap = new HashMap<>();


   // constructors

   /** 
    * Constructor for the ESS State Monitor
    * @param boxManager  the BoxManager instance to which this StateMonitor instance will be assigned
    */
   ESSStateMonitor(BoxManager boxManager)
   {
      // The combined map starts with no bitmap; getCombinedMemoryMap seeds it later from the first
      // client map that has one.
      super(boxManager);

      combinedMap = new ESSMemoryMap();
   }


   // new methods

   /**
    * Creates, starts and registers an event handler for the hardware client if it does not have one yet,
    * and sets it as the event listener of the given API client.
    *
    * @param hwClient the ESSHardwareClient that needs to register event status
    * @param apiClient the API Client for the hardware client
    */
   public void registerHardwareClient(final ESSHardwareClient hwClient, final ESSAPIClient apiClient)
   {
      // put event handler into map
      ESSEventHandler eventHandler = eventHandlers.get(hwClient);
      // A handler is created only once per client. A later call for the same client keeps the
      // existing handler and does not set it as listener on the new apiClient.
      if (null == eventHandler) {
         eventHandler = new ESSEventHandler(this, hwClient);
         eventHandler.start(); // must be started before setting in api client
         apiClient.setEventListener(eventHandler);
         // The handler is stored only after it has been started and set as listener, so every
         // handler in the map is a running, attached one.
         eventHandlers.put(hwClient, eventHandler);
      }
   }


   /**
    * Returns the memory map of the given client, creating and storing it on first use.
    */
   @Override
   public DeviceMemoryMap getMemoryMap(HardwareClient client)
   {
      // Never returns null: a client without a map gets a new ESSMemoryMap. The casts to
      // ESSMemoryMap in the lookup methods below rely on that.
      ESSMemoryMap map = clientMemoryMap.get(client);
      if (null == map) {
         map = new ESSMemoryMap();
         clientMemoryMap.put(client, map);
      }
      return map;
   } // end getMemoryMap

   /**
    * Returns the combined memory map, seeding its bitmap from the first client memory map that has one
    * if it has no bitmap yet.
    */
   public ESSMemoryMap getCombinedMemoryMap()
   {
      // If no client map has a bitmap yet, the combined map stays without one and the next call
      // tries again.
      if (null == combinedMap) {
         combinedMap = new ESSMemoryMap();

         // find one bitmap that isn't null to start it off
         findFirstNonNullBitmap(combinedMap);
      } else if (combinedMap.getEssBitmap() == null) {
         // if it's not null but its bitmap is (in case we seeded something ahead of time)
         findFirstNonNullBitmap(combinedMap);
      }
      return combinedMap;
   }

   /**
    * sets the ess bitmap on the given memory map to the first non-null one found in the client memory maps.
    */
   private void findFirstNonNullBitmap(ESSMemoryMap essMemMap)
   {
      // HashMap iteration order is unspecified, so "first" means whichever client map the map
      // yields first, not the first registered.
      for (Iterator<ESSMemoryMap> iter = clientMemoryMap.values().iterator(); iter.hasNext(); ) {
         ESSMemoryMap map = iter.next();
         if (null != map.getEssBitmap()) {
            essMemMap.setEssBitmap(map.getEssBitmap());
            return; // get out if found
         }
      }
   }


   /**
    * @see com.ibm.csm.server.hw.StateMonitor#shutDownSpecific()
    */
   @Override
   protected void shutDownSpecific()
   {
      // for all event listeners, stop them
      for (Iterator<ESSEventHandler> iter = eventHandlers.values().iterator(); iter.hasNext(); ) {
         // Stopped handlers stay in eventHandlers, so registerHardwareClient for the same client
         // afterwards will not create a new one.
         ESSEventHandler eventHandler = iter.next();
         eventHandler.stopThread();
      }
   }

   /** 
    * @see com.ibm.csm.server.hw.StateMonitor#createECPopulator(BoxManager)
    */
   @Override
   protected ElementCatalogPopulator createECPopulator(BoxManager bm)
   {
      return new ESSElementCatalogPopulator(bm);
   }


   /**
    * Invoke the path refresh code for zos managed devices.
    * Note the check getECPopulator() != null which insures this is not called before the populator instantiated
    */
   public void pathRefresh()
   {
      // The cast holds because createECPopulator always builds an ESSElementCatalogPopulator.
      ESSElementCatalogPopulator ecPopulator = (ESSElementCatalogPopulator) getECPopulator();
      if (ecPopulator != null) {
         ecPopulator.pathRefresh();
      }
   }

   // static methods

   /**
    * Covert an LSS number to a hex string with a minimum width of 2
    */
   protected final static String toLssHexString(int lssNum)
   {
      // Integer.toString gives lowercase hex digits, e.g. 26 gives "1a" and 5 gives "5", widened
      // to "05".
      return zeroFillString(Integer.toString(lssNum, 16),
                            2);
   }

   /** 
    * Given an ESS type and sequence, return a ESSInfo.getEssName() string.
    * @param essType  the ESS type
    * @param essSequence the ESS sequence number
    * @returns the  ESS name from the type and sequence given.
    */
   protected final static String buildEssName(String essType, String essSequence)
   {
      // "ABC" and "123" give "ABC.123". A null essType throws NullPointerException from the
      // StringBuffer constructor; a null essSequence appends "null".
      return new StringBuffer(essType).append('.').append(essSequence).toString();
   } // end buildEssName

   /**
    * Given an EssVolume, return a valid ESSVolumeIdentification  to get to the next level of detail.
    *
    * @param theVolume the EssVolume from the API Extensions
    * @return  an ESSVolumeIdentification  instance
    */
   protected final static ESSVolumeIdentification buildEssVolume(VolumeInfo theVolume)
   {
      // The volume must carry its LSS and the LSS its ESS, or the chained calls throw
      // NullPointerException.
      LssInfo lss = theVolume.getLss();
      EssInfo ess = lss.getEss();
      return new ESSVolumeIdentification(buildEssName(ess.getEssType(),
                                                      ess.getEssSequence()), // ESSID
            lss.getSsid(), // SSID
            lss.getLssNumber(), // LSS in SSID
            theVolume.getVolumeNumber()); // addr in LSS
   } // end buildEssVolume

   /**
    * finds the element at ESS/boxName/LSS/<something> and gets the device address of the
    * <something> component.
    *
    *
    * @param boxName the name of the box, not the ess bitmap name
    * @param logicalSubsystem the LSS
    */
   public int findLssDeviceAddress(final String boxName,
                                   final int logicalSubsystem,
                                   final HardwareClient hardwareClient)
   {
      // The z/OS flag only affects the element catalog lookup, which then searches for z/OS
      // elements.
      final boolean isZOS = hardwareClient instanceof ZOSHardwareClient;

      // The bitmap is tried first. A missing bitmap, a missing LSS or a negative first volume
      // number falls back to the element catalog, which returns -1 when nothing is found.
      final ESSConfig ess = ((ESSMemoryMap) getMemoryMap(hardwareClient)).getEssBitmap();
      if (ess == null) return findLssDeviceAddressFromEc(boxName,
                                                         logicalSubsystem,
                                                         isZOS);

      final LSSConfig lss = ess.getLss(logicalSubsystem);
      if (lss == null) return findLssDeviceAddressFromEc(boxName,
                                                         logicalSubsystem,
                                                         isZOS);

      final int volNum = lss.getFirstVolumeNumber();
      if (volNum < 0) return findLssDeviceAddressFromEc(boxName,
                                                        logicalSubsystem,
                                                        isZOS);

      return volNum;
   }

   /**
    * Retrieves the LSS number of the first LSS available for the box name
    *
    * @param boxName the name of the box
    * @return the number of the LSS (-1 if not found)
    */
   public int findFirstLSS(final String boxName,
                           final HardwareClient hardwareClient)
   {
      final ESSConfig ess = ((ESSMemoryMap) getMemoryMap(hardwareClient)).getEssBitmap();
      if (ess == null) return findFirstLssFromEc(boxName);

      // "First" follows the iteration order of the collection returned by getAllLssConfigs. A null
      // first entry also falls back to the element catalog.
      if (ess.getAllLssConfigs() != null && ess.getAllLssConfigs().size() > 0) {
         LSSConfig lss = ess.getAllLssConfigs().iterator().next();
         if (lss != null) {
            return lss.getLssNumber();
         }
      }

      return findFirstLssFromEc(boxName);
   }

   /**
    * Returns the SSID of the LSS from this client's bitmap. It falls back to the LSS element's
    * nickname when the bitmap or LSS is missing or the SSID is negative, and returns -1 if that
    * also fails.
    */
   public int findSSID(final String boxName,
                       final int lss,
                       final HardwareClient hardwareClient)
   {
      final ESSConfig ess = ((ESSMemoryMap) getMemoryMap(hardwareClient)).getEssBitmap();
      if (ess == null) return findSSIDFromEc(boxName,
                                             lss);

      final LSSConfig lssConfig = ess.getLss(lss);
      if (lssConfig == null) return findSSIDFromEc(boxName,
                                                   lss);

      final int SSID = lssConfig.getSSID();
      if (SSID < 0) return findSSIDFromEc(boxName,
                                          lss);

      return SSID;
   }

   /**
    * Marks the given volume as an alias in the bitmap of the combined memory map.
    *
    * @param volume ESSVolumeIdentification  of the target volume
    * @return boolean indicating success or failure.
    */
   protected final boolean setVolumeAsAlias(ESSVolumeIdentification volume)
   {
      // Works on the combined map, not a client map, so it returns false until some client map has
      // supplied a bitmap.
      final String METHOD = "setVolumeAsAlias()";

      if (volume == null) {
         HWLog.log.error(this,
               METHOD,
               "The volume was null when passed into the method");
         return false;
      }

      // find the bitmap.

      final ESSConfig ess = getCombinedMemoryMap().getEssBitmap();
      if (ess == null) {
         HWLog.log.warning(this,
               METHOD,
               new StringBuffer("There was no ESSConfig set yet for volume ").
               append(volume.toString()).toString());
         return false;
      }

      final LSSConfig lss = ess.getLss(volume.getLss());
      if (lss == null) {
         HWLog.log.warning(this,
               METHOD,
               new StringBuffer("The LSS was not found in the bitmap for volume ").
               append(volume.toString()).toString());
         return false;
      }

      final VolumeConfig vol = lss.getVolume(volume.getVolumeID());
      if (vol == null) {
         HWLog.log.warning(this,
               METHOD,
               new StringBuffer("The volume was not found in the bitmap  for volume ").
               append(volume.toString()).toString());
         return false;
      }

      // Only the alias flag of the bitmap's VolumeConfig changes; the element catalog is not
      // touched.
      vol.setAlias(true);

      return true;
   }

   /**
    * finds the first element under the ESS/boxName to ascertain the first LSS
    *
    *
    * @param boxName the name of the box, not the ess bitmap name
    * @return the number of the LSS, or -1 if not found
    */
   private final static int findFirstLssFromEc(final String boxName)
   {
      try {
         // The first child element's ID is parsed as a volume identification and its LSS part
         // returned. Any Throwable, including a parse failure, is logged and becomes -1.
         final Element elem = ECDBCmdHandler.findFirstElementByParentID(ESSElementCreator.getEssElementID(boxName));

         if (elem == null) {
            HWLog.log.debug("ESSStateMonitor", "findLssDeviceAddressFromEc",
                  new StringBuffer("There was no device found for ").append(ESSElementCreator.getEssElementID(boxName)).toString()
            );
            return -1;
         }

         return new ESSVolumeIdentification(elem.getElementID()).getLss();
      } catch (Throwable ex) {
         HWLog.log.exception("ESSStateMonitor", "findLssDeviceAddressFromEc", ex);
         return -1;
      }
   }

   /**
    * Retrieves the SSID for a specified LSS number.
    *
    * @param boxName the name of the box
    * @param lss the LSS number for which to retrieve the SSID
    * @returns the SSID, or -1 if not found.
    */
   private int findSSIDFromEc(String boxName,
                              int lss)
   {
      final String METHOD = "findSSIDFromEc";

      // A nickname that is null or not a decimal integer throws NumberFormatException, which is
      // caught below and gives -1.
      try {
         final String id = ESSElementCreator.getLssElementID(boxName, lss);
         final Element elem = ECDBCmdHandler.findElementByElementID(id);

         if (elem == null) {
            HWLog.log.debug(this,
                  METHOD,
                  new StringBuffer("There was no device found for ").append(id).toString());
            return -1;
         }

         // because the LSS element nickname will be the SSID
         return Integer.parseInt(elem.getNickname());

      } catch (Throwable ex) {
         HWLog.log.exception(this, METHOD, ex);
         return -1;
      }
   }

   /**
    * finds the element at ESS/boxName/LSS/<something> and gets the device address of the
    * <something> component.
    *
    *
    * @param boxName the name of the box, not the ess bitmap name
    * @param logicalSubsystem the LSS
    * @param isZos flag indicating that we need the elem type for zos
    */
   private final static int findLssDeviceAddressFromEc(final String boxName,
                                                       final int logicalSubsystem,
                                                       final boolean isZos)
   {
      try {
         // The child is filtered by the z/OS flag, and the volume part of its element ID is
         // returned as the device address.
         final Element elem = ECDBCmdHandler.findFirstElementByParentIDAndIsZOS(
               ESSElementCreator.getLssElementID(boxName, logicalSubsystem), isZos);

         if (elem == null) {
            HWLog.log.debug("ESSStateMonitor", "findLssDeviceAddressFromEc",
                  new StringBuffer("There was no device found for ").append(ESSElementCreator.getLssElementID(boxName,
                                                                                                              logicalSubsystem)).toString()
            );
            return -1;
         }

         return new ESSVolumeIdentification(elem.getElementID()).getVolumeID();
      } catch (Throwable ex) {
         HWLog.log.exception("ESSStateMonitor", "findLssDeviceAddressFromEc", ex);
         return -1;
      }
   }


   /**
    * returns the device type from the bitmap if there is one. If there is not, it derives
    * the type from the element type in the EC.
    *
    * @param essBitmap the Bitmap
    * @param boxName the name of the box
    * @param logicalSubsystem the LSS number
    * @return an integer constant representing a device type
    */
   public final static int getDeviceType(final ESSConfig essBitmap,
                                         final String boxName,
                                         final int logicalSubsystem)
   {
      // Falls back to the LSS element type when the bitmap or the LSS entry is missing.
      if (essBitmap == null) return getLssDeviceTypeFromEc(boxName,
                                                           logicalSubsystem);
      final LSSConfig lssConfig = essBitmap.getLss(logicalSubsystem);
      if (lssConfig == null) return getLssDeviceTypeFromEc(boxName,
                                                           logicalSubsystem);
      else return lssConfig.getDeviceType();
   }

   /**
    * returns the device type from the bitmap if there is one. If there is not, it derives
    * the type from the element type in the EC.
    *
    * @param essBitmap the Bitmap
    * @param boxName the name of the box
    * @param logicalSubsystem the LSS number
    * @param volumeID the volume ID
    * @return an integer constant representing a device type
    */
   protected final static int getDeviceType(final ESSConfig essBitmap,
                                            final String boxName,
                                            final int logicalSubsystem,
                                            final int volumeID)
   {
      // Falls back to the volume element type when the bitmap, LSS or volume entry is missing.
      if (essBitmap == null) return getVolDeviceTypeFromEc(boxName,
                                                           logicalSubsystem,
                                                           volumeID);

      final LSSConfig lssConfig = essBitmap.getLss(logicalSubsystem);
      if (lssConfig == null) return getVolDeviceTypeFromEc(boxName,
                                                           logicalSubsystem,
                                                           volumeID);

      final VolumeConfig volConfig = lssConfig.getVolume(volumeID);
      if (volConfig == null) return getVolDeviceTypeFromEc(boxName,
                                                           logicalSubsystem,
                                                           volumeID);
      else return volConfig.getType();
   }

   /**
    * returns the device type of the LSS element in the EC
    *
    * @param boxName the boxName
    * @param logicalSubsystem the lss number
    */
   private final static int getLssDeviceTypeFromEc(final String boxName,
                                                   final int logicalSubsystem)
   {
      try {
         // Any Throwable from the lookup is logged and turned into -1, the same value as a missing
         // element.
         return getDeviceTypeFromEc(ESSElementCreator.getLssElementID(boxName, logicalSubsystem));
      } catch (Throwable ex) {
         HWLog.log.exception("ESSStateMonitor", "getLssDeviceTypeFromEc", ex);

         return -1;
      }
   }

   /**
    * returns the device type of the volume element in the EC
    *
    * @param boxName the boxName
    * @param logicalSubsystem the LSS number
    * @param volumeID the volume ID
    */
   private final static int getVolDeviceTypeFromEc(final String boxName,
                                                   final int logicalSubsystem,
                                                   final int volumeID)
   {
      try {
         return getDeviceTypeFromEc(ESSVolumeIdentification.buildElementID(boxName, logicalSubsystem, volumeID));
      } catch (Throwable ex) {
         HWLog.log.exception("ESSStateMonitor", "getVolDeviceTypeFromEc", ex);

         return -1;
      }
   }

   /**
    * returns 9 for fixed-block element types and 30 for any other type of the element currently
    * in the element catalog, or -1 if the element or its type is missing
    *
    * @param elementID the elementID
    */
   private final static int getDeviceTypeFromEc(final String elementID)
   {
      final Element elem = ECDBCmdHandler.findElementByElementID(elementID);
      if (elem == null) return -1;

      final String elemType = elem.getElementType();

      // A missing type must return before the comparisons, because they call equals on it.
      if (elem.getElementType() == null) return -1;

      // Comparisons are case sensitive. Every present type not in this list maps to 30, so -1
      // means only a missing element or type.
      if (elemType.equals("FIXEDBLK") ||
          (elemType.equals("FIXEDBLK")) ||
          elemType.equals("FIXEDBLK-520") ||
          elemType.equals("9337")) return 9;

      else return 30;
   }

   /**
    * Send an ec update event for the device.  
    * It may have come from a path pinger when paths become available after being offline.  
    * It may also come from a path pinger when a hyperswap occurs and the state of the volume has become changed.
    *
    * @param deviceStatus the device status
    * @param elementID the element ID, also used as the device name
    * @param hardwareLocation the hardware location
    */
   public void sendDeviceEvent(int deviceStatus,
                               String elementID,
                               String hardwareLocation)
   {
      // The element ID serves as both the device name and the element ID of the event.
      final DeviceBoxEvent deviceEvent = new DeviceBoxEvent(deviceStatus, ESSECConstants.deviceTypeConstant(), elementID, elementID, hardwareLocation);
      sendEvent(deviceEvent);
   }

   @Override
   public String toString()
   {
      // this takes into account the possibility that the list isn't initialized yet.
      int size = 0;
      if (null != clientMemoryMap) {
         size = clientMemoryMap.size();
      }
      return "ESSStatemonitor " + getBoxName() + " clientMemMap size: " + size;
   }

} // end public class ESSStateMonitor
