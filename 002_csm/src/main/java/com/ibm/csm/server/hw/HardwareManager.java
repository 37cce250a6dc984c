package com.ibm.csm.server.hw;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientReconnectListener;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.events.SiteLocationEvent;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.svc.cli.api.AuthType;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.svc.cli.api.CLIEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides methods used to update the CSM (EC) hardware configuration,
 * using data provided by the external storage software APIs.
 */
public abstract class HardwareManager implements DeviceStatusListener, IHwMgr {
  private static final String CLASS_NAME = "HardwareManager";  // Used for logging

  private final static String AUTH_TYPE_CERTIFICATE = "certificate";

  private final static String DEFAULT_AUTH_TYPE = AUTH_TYPE_CERTIFICATE;
  
  static private final String FILE_SEPARATOR = System.getProperty("file.separator");
  static private final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
  static private final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
  static private final String PROPERTY_FILE_DIRECTORY = "properties";
  static private final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;
  static private final String DEFAULT_PROPERTIES_FILE = "csmConnections";
  static private final String PROPERTY_FILE_EXTENSION = ".properties";
  static private final String CSM_SERVER = "csm.server";
  static private final String KEYSTORE_KEY = CSM_SERVER + ".keystore";
  static private final String DEFAULT_KEYSTORE = "etc" + FILE_SEPARATOR + "csmTrust.jks";
  static private final String CERTIFICATE_KEY = CSM_SERVER + ".certificate";
  static private final String DEFAULT_CERTIFICATE = "csmserverdefault";

  /**
   * This list is shared by every HardwareManager instance. Each constructor adds its helper once,
   * and isSingleHwMappingUsage reads only the first entry.
   */
  private static final List<SiteLocationHelper> siteLocHelperList = new Vector<SiteLocationHelper>(4);

  /**
   * Constructor
   */
  public HardwareManager() {
    final String METHOD_NAME = "HardwareManager";
    // This runs from the superclass constructor, so getSiteLocationHelper() executes before any
    // subclass field initializers and must not depend on the subclass's own instance fields. The
    // lock makes the contains-then-add check atomic, so each helper (compared by equals) is
    // registered once in the list shared by all managers.
    synchronized (siteLocHelperList) {
      // Create and register the site location helper
      SiteLocationHelper siteLocHelper = getSiteLocationHelper();
      // make sure the list contains the site location helper instance
      if (!siteLocHelperList.contains(siteLocHelper)) {
        siteLocHelperList.add(siteLocHelper);
      }
    }
    
    properties = new Properties();
    FileInputStream fis = null;
    
    try {
      // The path is <server.root>/properties/csmConnections.properties, with user.dir and then "."
      // standing in when server.root is unset; for example, server.root=/srv/app gives
      // /srv/app/properties/csmConnections.properties. A missing or unreadable file is logged and
      // leaves the properties empty.
      fis = new FileInputStream(PROPERTY_FILE_LOCATION + DIRECTORY_SEPARATOR + DEFAULT_PROPERTIES_FILE + PROPERTY_FILE_EXTENSION);
      properties.load(fis);
    } catch(FileNotFoundException fnfe) {
      HWLog.log.exception(this, METHOD_NAME, fnfe);
    } catch(IOException ioe) {
      HWLog.log.exception(this, METHOD_NAME, ioe);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch(IOException ioe) {
          HWLog.log.exception(this, METHOD_NAME, ioe);
        }
      }
    }
  }
  
  /**
   * Field initializers run before the constructor body, so this map and properties already exist
   * when the constructor uses them, even though they are declared below it.
   */
  private Map<String, CSMClient> peerServers = new Hashtable<String, CSMClient>();
  private Properties properties;

  /**
   * @return the Site Locations Helper available for this hardware manager
   */
  protected abstract SiteLocationHelper getSiteLocationHelper();

  /**
   * Returns the s site Location ID for the Site Location Name
   * 
   * @param db is the data base
   * @param siteLocation that is the name
   * @return the s site Location ID or -1 if there was a error, or 0 if no site location was provided
   */
  protected final int getSiteLocationID(ECDBCmdHandler db, String siteLocation) {
    // null yields -1 (error) and a blank name yields 0 (no site). Other names are trimmed, then
    // found or created.
    if (siteLocation == null) {
      return -1;
    }
    if (siteLocation.trim().length() == 0) {
      return 0;
    }
    // The lookup and the insert share one lock, so two callers with the same new name cannot both
    // miss the row and insert duplicates.
    synchronized (ECDBCmdHandler.LOCK_SITE_LOCATION) {
      // first make sure the site location does not already exist
      SiteLocation site = ECDBCmdHandler.findSiteLocationByName(db, siteLocation.trim());
      if (site != null) {
        return site.getSitelocationID();
      } else {
        return ECDBCmdHandler.insertSiteLocation(db, siteLocation.trim());
      }
    }
  }

  /**
   * Returns the new s site Location ID for an Update or insert
   * 
   * @param db is the data base
   * @param currentSiteLocationID the current site location ID
   * @param newSiteLocationName the new site name
   * @return the s site Location ID  or -1 if there was a error
   */
  protected final int checkSiteLocationUpdate(ECDBCmdHandler db, int currentSiteLocationID, String newSiteLocationName) {
    if (newSiteLocationName == null) {
      return -1;
    }
    // The trimmed name is used for lookup and storage, so " East " and "East" share one row, and
    // an all-blank name takes the removal path below.
    newSiteLocationName = newSiteLocationName.trim();
    synchronized (ECDBCmdHandler.LOCK_SITE_LOCATION) {
      // first make sure the new site location does not already exist
      SiteLocation site = ECDBCmdHandler.findSiteLocationByName(db, newSiteLocationName);
      // if found then check if it is the same site id (is a no change case)
      if (site != null && site.getSitelocationID() == currentSiteLocationID) {
        // null update return the same ID
        return currentSiteLocationID;
      }
      // get the current site from the DB
      SiteLocation currSite;
      // An ID of 0 or below means the box has no site yet. A positive ID whose row is missing is
      // treated as an error.
      if (currentSiteLocationID > 0) {
        currSite = ECDBCmdHandler.findSiteLocationByID(db, currentSiteLocationID);
        if (currSite == null) {
          HWLog.log.error(this, "checkSiteLocationUpdate", "Unable to find site location in the database for ID " + currentSiteLocationID);
          return -1;
        }
      } else {
        // no current site location
        currSite = null;
      }
      // This is computed from current usage before anything changes, and is true only when exactly
      // one hardware mapping refers to the current site. It decides whether the old row may be
      // renamed or removed rather than kept for other users.
      boolean isSingleHwMapping = isSingleHwMappingUsage(db, currentSiteLocationID);

      // if name is empty delete site location
      if (newSiteLocationName.length() == 0) {
        // The row is deleted only when this mapping is its sole user. Either way 0 is returned,
        // meaning no site.
        if (currSite != null && isSingleHwMapping) {
          // remove the site location
          removeSiteLocation(db, currentSiteLocationID, currSite.getSiteName());
        }
        return 0;
      }

      // if name not found and this is the only hw mapping using the site then update site name
      if (site == null && isSingleHwMapping) {
        // Update the name
        if (ECDBCmdHandler.updateSiteLocationName(db, currentSiteLocationID, newSiteLocationName)) {
          // The ID is kept and only the name changes; listeners get both the old and the new name.
          EventService.postEvent(new SiteLocationEvent(1,
              currentSiteLocationID, (currSite == null ? null : currSite.getSiteName()),
              currentSiteLocationID, newSiteLocationName), true);
          generateDeviceBoxBulkEvent(currentSiteLocationID, newSiteLocationName);
          return currentSiteLocationID;
        } else {
          HWLog.log.error(this, "checkSiteLocationUpdate", "Failed updating the site location name to " + newSiteLocationName + " for ID " + currentSiteLocationID);
          return -1;
        }
      } else
      // was found so use the existing one and then remove the current site location
      if (site != null && isSingleHwMapping) {
        // NOTE assume that the relationship column on the device
        // box or pool already has been updated in the DB...
        generateDeviceBoxBulkEvent(currentSiteLocationID, newSiteLocationName);
        // Remove this site location data
        removeSiteLocation(db, currentSiteLocationID, (currSite == null ? null : currSite.getSiteName()));
        // The mapping moves to the row that already holds the new name. The old row was deleted
        // above because no other mapping used it, after the bulk event for the old ID was raised.
        return site.getSitelocationID();
      } else {
        // not the only one using the current site location
        // NOTE assume that the relationship column on the
        // device box or pool already has been updated in the DB...
        generateDeviceBoxBulkEvent(currentSiteLocationID, newSiteLocationName);
        // The current site stays for its other users. The box gets either the existing row for the
        // new name or a newly inserted one.
        if (site != null) { // only inserting relationship
          return site.getSitelocationID(); // existing site
        } else {
          // insert new site
          return ECDBCmdHandler.insertSiteLocation(db, newSiteLocationName);
        }
      }
    }
  }

  /**
   * Generate bulk event for child element(s) to add/update on the CSM notifier side.
   * NOTE assume that the relationship column on the device box or pool already has been updated in the DB...
   * 
   * @param currSite the current site location ID
   * @param newSiteName the new site location name
   */
  private void generateDeviceBoxBulkEvent(int currSite, String newSiteName) {
    // One event is built per device box still linked to currSite, each pairing that ID with the
    // new name. An empty list still posts a bulk event with no entries.
    List<Element> devices = ECDBCmdHandler.findElementBySiteLocationIDAndBaseType(currSite, ECConstants.deviceBoxConstant());
    int arrLen = devices.size();
    DeviceBoxEvent[] events = new DeviceBoxEvent[arrLen];
    for (int i = 0; i < arrLen; i++) {
      Element devElem = devices.get(i);
      com.ibm.csm.common.SiteLocation siteLoc = new com.ibm.csm.common.SiteLocation(currSite, newSiteName);
      events[i] = new DeviceBoxEvent(5, devElem.getSpecificType(), devElem.getElementID(), 0,
          siteLoc, devElem.getInternalName(), null);
    }
    final DeviceBoxBulkEvent bulkEvent = new DeviceBoxBulkEvent(events);
    HWLog.log.info(this, "checkSiteLocationRemove", "Raising event for updated site location name: " + bulkEvent.toString());
    EventService.postEvent(bulkEvent);
  }

  /**
   * Remove the site location. Assumes the DB is locked
   * 
   * @param db the data base
   * @param currentSiteLocationID the current site location
   * @param currentSiteName the site name
   */
  private final void removeSiteLocation(ECDBCmdHandler db, int currentSiteLocationID, String currentSiteName) {
    // remove
    if (ECDBCmdHandler.removeSiteLocation(db, currentSiteLocationID)) {
      // The caller must hold LOCK_SITE_LOCATION. The removal event is posted only after the row is
      // really deleted; a failed delete is only logged and the caller is not told.
      EventService.postEvent(new SiteLocationEvent(2,
          currentSiteLocationID, currentSiteName), true);
    } else {
      HWLog.log.error(this, "removeSiteLocation", "Failed deleting the site location for ID " + currentSiteLocationID);
    }
  }

  /**
   * Check if the Site Location can be deleted and delete if possible
   * 
   * @param db data base
   * @param siteLocationID the site location ID
   * @return false if the site location to delete could not be found, true otherwise
   */
  protected final boolean checkSiteLocationRemove(ECDBCmdHandler db, int siteLocationID) {
    synchronized (ECDBCmdHandler.LOCK_SITE_LOCATION) {
      // IDs of 0 or less are ignored. The row is deleted only when this is its sole user. A failed
      // delete is logged but true is still returned; false only means the row was not found.
      if (siteLocationID > 0 && isSingleHwMappingUsage(db, siteLocationID)) {
        // get the current site from the DB
        SiteLocation currSite = ECDBCmdHandler.findSiteLocationByID(db, siteLocationID);
        if (currSite == null) {
          HWLog.log.error(this, "checkSiteLocationRemove", "Unable to find site location in the database for ID " + siteLocationID);
          return false;
        }
        // remove
        if (ECDBCmdHandler.removeSiteLocation(db, siteLocationID)) {
          EventService.postEvent(new SiteLocationEvent(2,
              siteLocationID, currSite.getSiteName()), true);
          // Device boxes still on this ID are reported with the name "None".
          generateDeviceBoxBulkEvent(siteLocationID, "None");
        } else {
          HWLog.log.error(this, "checkSiteLocationRemove", "Failed deleting the site location for ID " + siteLocationID);
        }
      } else if (siteLocationID > 0) {
        HWLog.log.debug(this, "checkSiteLocationRemove", "The site location with ID " + siteLocationID + " was not removed since there was more than one hardware mapping using it");
      }
    }
    return true;
  }

  /**
   * Find the name for the Site Location ID. NOTE the transaction isolation is changed to read uncommitted.
   * 
   * @param siteLocationID is the site location ID
   * @return the site name or null if not found
   */
  protected final com.ibm.csm.common.SiteLocation getSiteLocationName(int siteLocationID) {
    if (siteLocationID > 0) {
      ECDBCmdHandler db = new ECDBCmdHandler();
      try {
        try {
          // Read-uncommitted lets the lookup see site rows that another transaction has not
          // committed yet. If the isolation cannot be set, the lookup still runs at the default
          // level.
          db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (Exception ex) {
          HWLog.log.exception(this, "getSiteLocationName:setTransactionIsolation", ex);
        }
        // get the current site from the DB
        SiteLocation currSite = ECDBCmdHandler.findSiteLocationByID(db, siteLocationID);
        if (currSite == null) {
          HWLog.log.error(this, "getSiteLocationName", "Unable to find site location in the database for ID " + siteLocationID);
          return null;
        }
        return new com.ibm.csm.common.SiteLocation(siteLocationID, currSite.getSiteName());
      } catch (Throwable ex) {
        // Any failure, including errors, is logged and reported as null, the same as a missing
        // row.
        HWLog.log.exception(this, "getSiteLocationName:Throwable", ex);
      } finally {
        try {
          db.close();
        } catch (Exception ex) {
          HWLog.log.exception(this, "getSiteLocationName:db.close", ex);
        }
      }
    }
    return null;
  }

  /**
   * Return true if there is only one hardware mapping using the site location.
   * 
   * @param db
   * @param siteLocationID
   */
  private final boolean isSingleHwMappingUsage(ECDBCmdHandler db, int siteLocationID) {
    // Only the first registered helper is asked, even when several managers registered helpers. An
    // empty list yields a count of 0, so the answer is false and no site row is renamed or
    // deleted.
    synchronized (siteLocHelperList) {
      int totalCount = 0;

      if (!siteLocHelperList.isEmpty()) {
        totalCount = siteLocHelperList.get(0).getSiteLocationCount(db, siteLocationID);
      }

      return totalCount == 1;
    }
  }

  /**
   * Find the Box Element by the Box ID
   * 
   * @param boxId
   * @return the Element or null
   */
  public static Element findBoxElementByBoxId(String boxId) {
    Hashtable<String, String[]> attrib = new Hashtable<String, String[]>();
    attrib.put("elementID", new String[] { boxId });
    attrib.put("baseType", new String[] { ECConstants.deviceBoxConstant() });
    ElementCatalogResult ecr = CSM.getECMgr().getElement(attrib);
    // Result type 0 is taken as success and only the first matching entity is used. Anything else,
    // or a non-Element entity, gives null.
    if (ecr.getResultType() == CmdResult.INFO && ecr.getEntities() != null && ecr.getEntities().length > 0) {
      Entity ent = ecr.getEntities()[0];
      if (ent instanceof Element) {
        Element elem = (Element)ent;
        return elem;
      }
    }
    return null;
  }

  /**
   * Find the Site Location by the Box ID
   * 
   * @param boxId
   * @return the Site Location or null
   */
  public static com.ibm.csm.common.SiteLocation findSiteLocationByBoxId(String boxId) {
    com.ibm.csm.common.SiteLocation siteLocation = null;
    ECDBCmdHandler db = new ECDBCmdHandler();
    try {
      // A database error is swallowed, so null means either that the box has no site or that the
      // lookup failed.
      com.ibm.csm.server.db.objects.SiteLocation sl_db = db.findSiteLocation(boxId);
      if (sl_db != null) {
        siteLocation = new com.ibm.csm.common.SiteLocation(sl_db.getSitelocationID(), sl_db.getSiteName());
      }
    } catch (CSMDBException e) {
      // do nothing
    } finally {
      try {
        db.close();
      } catch (Exception ignore) {
      }
    }
    return siteLocation;
  }

  /**
   * Find the Site Location by the Box name
   * 
   * @param boxId
   * @return the Site Location or null
   */
  public static com.ibm.csm.common.SiteLocation findSiteLocationByBoxTypeAndSN(String boxId) {
    com.ibm.csm.common.SiteLocation siteLocation = null;
    ECDBCmdHandler db = new ECDBCmdHandler();
    try {
      // As above, a database error and a missing site both give null.
      com.ibm.csm.server.db.objects.SiteLocation sl_db = db.findSiteLocationByBoxName(boxId);
      if (sl_db != null) {
        siteLocation = new com.ibm.csm.common.SiteLocation(sl_db.getSitelocationID(), sl_db.getSiteName());
      }
    } catch (CSMDBException e) {
      // do nothing
    } finally {
      try {
        db.close();
      } catch (Exception ignore) {
      }
    }
    return siteLocation;
  }

  @Override
  public ServerMappingResult updateSiteLocationForStorageSystem(String boxName, String siteLocationName) throws CSMException {
    final String METHOD_NAME = "updateSiteLocationForStorageSystem";
    HWLog.log.entry(this, METHOD_NAME, "boxName = " + boxName + ", siteLocationName = " + siteLocationName);

    ServerMappingResult result = null;
    boolean success = false;
    // The permission check runs before any argument check or box lookup.
    CSMAccessController.checkPermission(new HardwareMappingPermission());

    if (boxName == null) {
      // log and return
      HWLog.log.message(this, METHOD_NAME, "IWNH1210E", new String[] { "boxName" });
      HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
      return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
    }

    Element elem = findBoxElementByBoxId(boxName);
    if (null == elem) {
      // log and return
      HWLog.log.message(this, METHOD_NAME, "IWNE9314E", new String[] { boxName });
      HWLog.log.exit(this, METHOD_NAME, "IWNE9314E");
      return new ServerMappingResult("IWNE9314E", new String[] { boxName });
    }

    // The lock is held across reading the old site, changing it and re-pointing the box, so
    // concurrent mapping changes run one at a time. The synchronized blocks in the helper methods
    // re-enter this same monitor without blocking.
    synchronized (ECDBCmdHandler.LOCK_SITE_LOCATION) {
      int locationID = -1;
      // A non-null name (even a blank one) goes through checkSiteLocationUpdate, with -1 as the
      // old ID when the box has no site. A null name clears the box's site and always maps it to
      // 0.
      if (siteLocationName != null) {
        com.ibm.csm.common.SiteLocation oldLocation = findSiteLocationByBoxId(boxName);
        int oldSiteLocationId = -1;
        if (oldLocation != null) {
          oldSiteLocationId = oldLocation.getSiteLocationID();
        }
        ECDBCmdHandler ecdbCmdHandler = null;
        try {
          ecdbCmdHandler = new ECDBCmdHandler();
          locationID = checkSiteLocationUpdate(ecdbCmdHandler, oldSiteLocationId, siteLocationName);
        } catch (Exception e) {
          HWLog.log.exception(this, METHOD_NAME, e);
        } finally {
          if (ecdbCmdHandler != null) {
            try {
              ecdbCmdHandler.close();
            } catch (CSMDBException dbe) {
              HWLog.log.exception(this, METHOD_NAME, dbe);
            }
          }
        }
      } else {
        com.ibm.csm.common.SiteLocation oldLocation = findSiteLocationByBoxId(boxName);
        if (oldLocation != null) {
          ECDBCmdHandler ecdbCmdHandler = null;
          try {
            ecdbCmdHandler = new ECDBCmdHandler();
            checkSiteLocationRemove(ecdbCmdHandler, oldLocation.getSiteLocationID());
          } catch (Exception e) {
            HWLog.log.exception(this, METHOD_NAME, e);
          } finally {
            if (ecdbCmdHandler != null) {
              try {
                ecdbCmdHandler.close();
              } catch (CSMDBException dbe) {
                HWLog.log.exception(this, METHOD_NAME, dbe);
              }
            }
          }
        }
        locationID = 0;
      }

      // A -1 from the update path, or an exception there, leaves the box untouched and reports
      // IWNH1219E.
      if (locationID != -1) {
        success = ECDBCmdHandler.updateSiteLocationForSuperElement(boxName, locationID);
      }
    }

    String siteLocatonNameInsert = siteLocationName;
    // Messages show "None" for a cleared site.
    if (siteLocatonNameInsert == null) {
      siteLocatonNameInsert = "None";
    }
    if (!success) {
      result = new ServerMappingResult("IWNH1219E", new String[] { siteLocatonNameInsert, boxName });
    } else {
      result = new ServerMappingResult("IWNH1222I", new String[] { boxName, siteLocatonNameInsert });
    }

    HWLog.log.message(this, METHOD_NAME, result);
    HWLog.log.exit(this, METHOD_NAME, result.getMsgKey());
    return result;
  }

  /**
   * Get the first HA server known to the HA manager
   * 
   * @return the HA server information or null if none is available
   */
  protected HAServerInfo getHaServerInfo() {
    final String METHOD_NAME = "getHaServerInfo";
    HAServerInfo returnValue = null;
    HWLog.log.entry(this, METHOD_NAME);
    HaManager haMgr = CSM.getHaManager();
    HAStatusResult res = haMgr.getHAStatus();
    // Only the first server reported is returned; a failed status or an empty list gives null.
    if (res.isSuccessful()) {
      HAServerInfo[] servers = res.getServerInfo();
      if (servers != null && servers.length > 0) {
        returnValue = servers[0];
      } else {
        HWLog.log.info(this, METHOD_NAME, "No HAServers Found");
      }
    } else {
      HWLog.log.info(this, METHOD_NAME, "Res is not successful");
    }
    HWLog.log.exit(this, METHOD_NAME, returnValue);
    return returnValue;
  }

  /**
   * Add in the HA Information about what master servers the value is in sync with
   * 
   * @param config
   */
  @Deprecated
  protected void addHaInformation(ServerConfig config) {
    final String METHOD_NAME = "addHaInformation";
    HWLog.log.entry(this, METHOD_NAME, config.getServerConfigName());
    HaManager haMgr = CSM.getHaManager();
    HAStatusResult res = haMgr.getHAStatus();
    if (res.isSuccessful()) {
      HAServerInfo[] servers = res.getServerInfo();
      if (servers != null && servers.length > 0) {
        for (HAServerInfo server : servers) {
          addHaInformationForServer(config, server);
        }
      } else {
        HWLog.log.info(this, METHOD_NAME, "No HAServers Found");
      }
    } else {
      HWLog.log.info(this, METHOD_NAME, "Res is not successful");
    }
    HWLog.log.exit(this, METHOD_NAME);

  }

  /**
   * Add in the HA Information for a particular HAServerInfo about what it is in sync with
   * 
   * @param config
   * @param server
   */
  @Deprecated
  protected void addHaInformationForServer(ServerConfig config, HAServerInfo server) {
    final String METHOD_NAME = "addHaInformationForServer";

    String ipAddress = server.getServerIpAddress();
    int state = server.getHaState();
    if (state == 1) {
      int MAX_RETRIES = 2;
      for (int i = 0; i < MAX_RETRIES; i++) {
        CSMClient csm = getRemoteCSMClient(ipAddress);
        if (csm == null) {
          // See if we will retry
          if (i == MAX_RETRIES - 1) {
            HWLog.log.error(this, METHOD_NAME, "Unable to connect to " + ipAddress + ", hastate = " + state);
            // Our best option is to mark the value has not be initialized
            config.addHAInformation(ipAddress, -1);
            return;
          }
          // Sleep Between Retries
          try {
            Thread.sleep(WAIT_TIME_STARTUP_MS);
          } catch (InterruptedException e) {
            // do nothing
          }
        } else {
          ServerConfig remoteConfig = queryHardwareMappingSpecific(config, csm);

          if (remoteConfig != null) {
            // Insert the remoteConfig value....
            config.addHAInformation(ipAddress, remoteConfig.getServerState());
            return;
          } else {
            if (i == (MAX_RETRIES - 1)) {
              HWLog.log.info(this, METHOD_NAME, "Unable to obtain remote config " + ipAddress + ", hastate = " + state);
              // Our best option is to mark the value has not be initialized
              config.addHAInformation(ipAddress, -1);
            }
          }
        }
      }
    } else if (state == 3 || state == 4 || state == 5) {
      // it is not in sync
      HWLog.log.info(this, METHOD_NAME, "Ha Server not synchronized " + ipAddress + ", hastate = " + state);
      // We just mark the state as not in sync
      config.addHAInformation(ipAddress, 20);
    } else {
      HWLog.log.info(this, METHOD_NAME, "Ha Server not synchronized or synchronizing " + ipAddress + ", hastate = " + state);
      // We just mark the state has not been inited
      config.addHAInformation(ipAddress, -1);
    }
  }

  /**
   * Add in the HA Information for a particular HAServerInfo about what it is in sync with
   * 
   * @param config
   * @param remoteConfigs
   * @param server
   */
  protected void addHaInformationForServer(ServerConfig config, List<ServerConfig> remoteConfigs, HAServerInfo server) {
    final String METHOD_NAME = "addHaInformationForServer";
    // A null server adds no HA information.
    if (server == null) {
      return;
    }

    String ipAddress = server.getServerIpAddress();
    int state = server.getHaState();
    // Only state 1 consults the remote copy. States 3 to 5 record 20 and any other state records
    // -1, without contacting the peer.
    if (state == 1) {
      ServerConfig remoteConfig = findMatchingRemoteConfig(config, remoteConfigs);

      if (remoteConfig != null) {
        config.addHAInformation(ipAddress, remoteConfig.getServerState());
      } else {
        HWLog.log.warning(this, METHOD_NAME, "Unable to obtain remote config " + ipAddress + ", hastate = " + state);
        // Our best option is to mark the value has not be initialized
        config.addHAInformation(ipAddress, -1);
      }

    } else if (state == 3 || state == 4 || state == 5) {
      // it is not in sync
      HWLog.log.trace(this, METHOD_NAME, "Ha Server not synchronized " + ipAddress + ", hastate = " + state);
      // We just mark the state as not in sync
      config.addHAInformation(ipAddress, 20);
    } else {
      HWLog.log.trace(this, METHOD_NAME, "Ha Server not synchronized or synchronizing " + ipAddress + ", hastate = " + state);
      // We just mark the state has not been inited
      config.addHAInformation(ipAddress, -1);
    }
  }

  /**
   * For the local server config find its copy on the remote server and return that
   *
   * @param localServerConfig
   * @param remoteConfigs
   * @return Will either be non-null if found or null otherwise
   */
  protected abstract ServerConfig findMatchingRemoteConfig(ServerConfig localServerConfig, List<ServerConfig> remoteConfigs);

  /**
   * Obtain a remote CSMClient that will connect to the IPAddress
   * 
   * @param ipAddress is the ip address of the remote side
   * @return the client or null if an error occurs
   */
  protected CSMClient getRemoteCSMClient(String ipAddress) {
    final String METHOD_NAME = "getRemoteCSMClient";
    CSMClient csm;

    // The lookup, replacement and insertion run under one lock, so two threads asking for the same
    // address cannot create two clients.
    synchronized (peerServers) {
    csm = peerServers.get(ipAddress);

    // A cached client whose connection is gone is unregistered, shut down and evicted, and a fresh
    // one is built below.
    if (csm != null && !csm.isConnEstablished()) {
      try {
        unregisterForServerEvents(this, csm);
      } catch (CSMException e) {
        HWLog.log.exception(this, METHOD_NAME, e);
      }

      // The server went down. Stop trying
      csm.shutdown();
      peerServers.remove(ipAddress);

      csm = null;
    }

    if (csm == null) {
      // Create new CSMClient
      csm = getConnection(ipAddress, CSMConfiguration.get("communications.remote.port", HaManager.getRemotePort()));
      if (csm == null) {
        HWLog.log.exit(this, METHOD_NAME);
        return null;
      }

      // The client is cached before registering, so a registration failure (only logged) still
      // leaves it in the map. The empty remote bulk event is skipped in that case.
      peerServers.put(ipAddress, csm);

      try {
        registerForServerEvents(this, csm);
        // This re-registers the manager whenever the client reconnects.
        csm.addReconnectListener(new ClientReconnectListener(csm, this));
        
        // since we have connected, post an empty remote bulk event
        EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[0], true));
      } catch (CSMException e) {
        HWLog.log.exception(this, METHOD_NAME, e);
      }
    }
    return csm;
    }
  }

  
    /**
     * Get a connection to the csmserver at the hostname and port using the default authentication type
     * @param hostname
     * @param port
     * @return the client or null if an error occurs
     */
    private CSMClient getConnection(String hostname, int port) {
      
      final String METHOD_NAME = "getConnection";
       
      String authType = DEFAULT_AUTH_TYPE;
      
      HWLog.log.debug(CLASS_NAME, METHOD_NAME, "address:port is " + hostname + ":" + Integer.toString(port) ); 
      
      // Using a certificate to authenticate itself
      AuthenticationParcel authParcel = null;
      if (authType.equalsIgnoreCase(AUTH_TYPE_CERTIFICATE)) {
        HWLog.log.debug(CLASS_NAME, METHOD_NAME, "Attempting certificate authentication");
        
        // Attempt to load in the keystore
        FileInputStream fin=null;
        
        try {
          
          KeyStore keyStore = KeyStore.getInstance("JKS");
          
          // The keystore path and alias come from csmConnections.properties, or else
          // etc/csmTrust.jks (with the platform separator) relative to the working directory and
          // the alias csmserverdefault.
          String keyStoreFile = getProperty(KEYSTORE_KEY, DEFAULT_KEYSTORE);
          
          fin = new FileInputStream(keyStoreFile);
          //Load the Keystore. No password required
          keyStore.load(fin, null);
          
          String certAlias = getProperty(CERTIFICATE_KEY, DEFAULT_CERTIFICATE);
          
          Certificate certificate = keyStore.getCertificate(certAlias);    
          
          authParcel = new AuthenticationParcel(certificate);
        } catch (Throwable e) {
          // do not authenticate...
          HWLog.log.error(CLASS_NAME, METHOD_NAME, "Unable to load in certificate for authentication");
          HWLog.log.error(CLASS_NAME, METHOD_NAME, e.getMessage());
          // Any failure while reading the keystore returns null without attempting the connection;
          // callers treat null as unreachable.
          return null;
        } finally {
          if (fin != null) {
            try {
              fin.close();
            } catch (IOException e) {
              HWLog.log.error(CLASS_NAME, METHOD_NAME, e.getMessage());
            }
          }
        }
        
        try {
          // Connection failures also come back as null.
          return new CSMClient(hostname, port, authParcel);
        } catch (Exception ce) {
          HWLog.log.exception(CLASS_NAME, METHOD_NAME, ce);
          return null;
        }
        
      } else {
        HWLog.log.error(CLASS_NAME, METHOD_NAME, "Unknown authentication type of " + authType + ".  Aborting connection attempt");
        return null;
      }
    }
    
    private String getProperty(String key, String defaultValue) {
      String value = defaultValue;
      // Absent keys fall back to defaultValue, including when the properties file could not be
      // read.
      if (properties != null) {
        value = properties.getProperty(key, defaultValue);
      }
      return value;
    }



  /**
   * Query for the mapping information for a particular config
   * 
   * @param config
   * @param csm
   * @return the server with the particular config or null if the config cannot be found
   */
  protected abstract ServerConfig queryHardwareMappingSpecific(ServerConfig config, CSMClient csm);

  /**
   * Query for all the storage mapping information on the remote system
   * 
   * @param csm
   */
  protected abstract List<ServerConfig> queryHardwareMappingSpecific(CSMClient csm);

  /**
   * Retrieve the remote configs from the given HA server
   * 
   * @param server the HA server information
   * @return a non-null List of Server Configs
   */
  protected final List<ServerConfig> getRemoteServerConfigs(HAServerInfo server) {
    final String METHOD_NAME = "addHaInformationForServer";

    // This method never returns null on its own paths: a null server, a state other than 1, or two
    // failed connection attempts all give an empty list. Whatever queryHardwareMappingSpecific
    // returns is passed through as is.
    if (server == null) {
      return new ArrayList<ServerConfig>();
    }

    String ipAddress = server.getServerIpAddress();
    int state = server.getHaState();
    if (state == 1) {
      int MAX_RETRIES = 2;
      // There are two attempts with a one-second pause between them, and no pause after the last
      // failure.
      for (int i = 0; i < MAX_RETRIES; i++) {
        CSMClient csm = getRemoteCSMClient(ipAddress);
        if (csm == null) {
          // See if we will retry
          if (i == MAX_RETRIES - 1) {
            HWLog.log.error(this, METHOD_NAME, "Unable to connect to " + ipAddress + ", hastate = " + state);
            return new ArrayList<ServerConfig>();
          }
          // Sleep Between Retries
          try {
            Thread.sleep(WAIT_TIME_STARTUP_MS);
          } catch (InterruptedException e) {
            // do nothing
          }
        } else {

          // Make the call to the external server
          return queryHardwareMappingSpecific(csm);

        }
      }
    }

    return new ArrayList<ServerConfig>();
  }

  /**
   * Remove the registration for the callback handler
   * 
   * @param callbackHandler
   * @param server
   * @throws CSMException
   */
  public abstract void unregisterForServerEvents(HardwareManager callbackHandler, CSMClient server) throws CSMException;

  /**
   * Register the callback handler
   * 
   * @param callbackHandler
   * @param server
   * @throws CSMException
   */
  public abstract void registerForServerEvents(HardwareManager callbackHandler, CSMClient server) throws CSMException;

  /**
   * Shutdown any background activity for this process
   */
  public void shutdown() {
    final String METHOD_NAME = "shutdown";

    // The lock keeps getRemoteCSMClient from adding clients while the map is walked. Every entry
    // is removed, but only clients that are still connected are unregistered and shut down.
    synchronized (peerServers) {
    Iterator<String> itr = peerServers.keySet()
        .iterator();
    while (itr.hasNext()) {
      String server = itr.next();
      CSMClient client = peerServers.get(server);
      if (client.isConnEstablished()) {
        try {
          unregisterForServerEvents(this, client);
        } catch (CSMException e) {
          HWLog.log.exception(this, METHOD_NAME, e);
        }
        client.shutdown();
      }
      itr.remove();
    }
  }
  }

  // cross-server callback handler
  public void deviceStatusChange(DeviceBoxBulkEvent event) {
    final String METHOD_NAME = "deviceStatusChange";

    // log the event raised by the remote server callback
    HWLog.log.info(this,METHOD_NAME, new StringBuffer("Raising event from remote server: ").append(event.toString()).toString());

    // pass local events through as remote events
    if (!event.isRemoteEvent()) {
      // Only local events are re-posted, marked remote. Events that are already remote are just
      // logged, so an event relayed once is not relayed again.
      EventService.postEvent(new DeviceBoxBulkEvent(event.getDeviceEvents(), true));
    }
  }

  /**
   * This is the pause used between startup polls and between connection retries.
   */
  private final static int WAIT_TIME_STARTUP_MS = 1000;

  /**
   * Wait until the device has been initialized at one of its locations or until
   * the timeout is met. Once a device has been waited for, later calls return
   * true immediately.
   * 
   * @param deviceName the name of the device
   * @param timeoutSecs the timeout in seconds
   * @return true if the device is initialized or has been waited for before, false otherwise
   */
  public final boolean waitForStartup(String deviceName, int timeoutSecs) {
    final String METHOD = "waitForStartup";
    HWLog.log.entry(this, METHOD, "Waiting for device to startup: Name=" + deviceName + ", timeoutSecs=" + timeoutSecs);
    
    if (deviceName == null) {
      HWLog.log.exit(this, METHOD, "Device name is null");
      return false;
    }
    
    // The long literal keeps the product in long arithmetic, so a large timeoutSecs cannot
    // overflow int; 30 gives 30000 ms. A zero or negative timeout skips the loop and marks the
    // device as failed.
    final long timeoutMs = (timeoutSecs * 1000l);
    
    // check if synch is already fired
    if (deviceStartupMap.containsKey(deviceName)) {
      // Any earlier outcome short-circuits to true, even a timeout, so each device is waited for
      // at most once per manager.
      if (deviceStartupMap.get(deviceName))
        HWLog.log.exit(this, METHOD, "Device has already been started and initialized: Name=" + deviceName+ ", timeoutSecs=" + timeoutSecs);
      else
        HWLog.log.exit(this, METHOD, "Device " + deviceName + " has attempted at least one connection and failed, allow drivers to startup");
      return true;
    }
    
    // The deadline is checked only at the top of each pass, so the total wait can exceed timeoutMs
    // by one query and one sleep.
    long timestampStart = System.currentTimeMillis();

    // keep attempting to query the device
    while (System.currentTimeMillis() - timestampStart < timeoutMs) {
      
      // Get a list of locations for the device. We will wait for the device
      // at each location to be initialized.
      String [] serverLocations = findDeviceLocation(deviceName);
      
      // Locations are fetched afresh on each pass, and null just means wait and retry. The first
      // initialized location ends the wait.
      if (serverLocations != null) {
        for (String location : serverLocations) {
          
          // check if this location has been inited
          boolean locInitialized = hasServerLocationInitialized(location);
          
          // debug
          HWLog.log.trace(this, "waitForStartup", "Has device " + deviceName+ " been initialized?: " + locInitialized);
          
          if (locInitialized) {
            deviceStartupMap.put(deviceName, Boolean.TRUE);
            HWLog.log.exit(this, METHOD, "Device has started and is initialized: name=" + deviceName+ ", timeoutSecs=" + timeoutSecs + ", runtime=" + (System.currentTimeMillis() - timestampStart));
            return true;
          }
        }
      }
      
      // wait then try again
      HWLog.log.debug(this, METHOD, "Device is not completely initialized yet; will wait and try again: svcName=" + deviceName+ ", timeoutSecs=" + timeoutSecs);
      
      try {
        sleep(WAIT_TIME_STARTUP_MS);
      } catch (InterruptedException ex) {
        // An interrupt is logged and ends the wait; the caller sees it through the restored flag.
        HWLog.log.exception(this, "waitForStartup:sleep.1", ex);
        Thread.currentThread().interrupt();
        return false;
      }
    }
    
    // want to put flag into map so we don't try to wait the full time for each connection
    deviceStartupMap.put(deviceName, Boolean.FALSE);
    HWLog.log.error(this, METHOD, "Device is having problems starting up: Name=" + deviceName+ ", timeoutSecs=" + timeoutSecs + ", runtime=" + (System.currentTimeMillis() - timestampStart));
    return false;
  }

  /**
   * Query on a particular server location to see if the server is active
   * 
   * @param serverLocation
   * @return true if active
   */
  protected abstract boolean hasServerLocationInitialized(String serverLocation);

  /**
   * Devices that have already been waited for, and whether they were initialized
   */
  private final Map<String, Boolean> deviceStartupMap = new Hashtable<String, Boolean>();

  /**
   * Block for amount of ms
   * 
   * @param msToSleep
   * @throws InterruptedException
   */
  protected void sleep(long msToSleep) throws InterruptedException {
    // waitForStartup pauses through this method, so an override changes its polling delay without
    // touching the loop.
    Thread.sleep(msToSleep);
  }

  /**
   * Obtain the physical or logical locations that will own this storage disk
   * 
   * @param svcName
   * @return the locations of the device, or null if none are known
   */
  protected abstract String[] findDeviceLocation(String svcName);

  
  /**
   * Static class that wraps the test connection results
   */
  public final static class ConnectionTestWrapper {
    /**
     * Only the fields passed to the chosen constructor are set; the others stay null.
     */
    private ServerMappingResult mappingResult;
    private String name;
    private ESSConfig essConfig;
    private AuthType authType;
    private String cliUserName;
    private CLIEnvironment env;
    private SVCCluster svcCluster;
    
    public ConnectionTestWrapper(ServerMappingResult mappingResult, String name, SVCCluster svcCluster, 
        AuthType authType, String cliUserName, CLIEnvironment env) {
      this.mappingResult = mappingResult;
      this.name = name;
      this.authType = authType;
      this.cliUserName = cliUserName;
      this.env = env;
      this.svcCluster = svcCluster;
    }
    
    public ConnectionTestWrapper(ServerMappingResult mappingResult, ESSConfig essConfig) {
      this.essConfig = essConfig;
      String essName = null;
      if( essConfig != null ) {
        essName = essConfig.getEssName();
      }
      this.mappingResult = mappingResult;
      this.name = essName;
      // ESS results always carry AuthType.UNKNOWN, while the result-only constructor leaves
      // authType null.
      this.authType = AuthType.UNKNOWN;
    }
    
    public ConnectionTestWrapper(ServerMappingResult mappingResult) {
      this.mappingResult = mappingResult;
    }
    
    public ServerMappingResult getServerMappingResult() {
      return mappingResult;
    }
    
    public String getName() {
      return name;
    }
    
    public ESSConfig getESSConfig() {
      return essConfig;
    }
    
    public AuthType getAuthType() {
      return authType;
    }
    
    public String getCLIUserName() {
      return cliUserName;
    }
    
    public CLIEnvironment getEnv() {
      return env;
    }
    
    public SVCCluster getSVCCluster() {
      return svcCluster;
    }
  }
  
  /**
   * The class is static, so it reaches the manager only through mgr. One is attached to each new
   * peer client.
   */
  private static class ClientReconnectListener extends CSMClientReconnectListener {
    private final CSMClient csm;
    private final HardwareManager mgr;
    
    private ClientReconnectListener(CSMClient client, HardwareManager mgr) {
      this.csm=client;
      this.mgr=mgr;
    }
    public void reconnectEvent() {
      try {
        // Unregistering first avoids a duplicate registration after a reconnect. A failed
        // unregister is logged and registration is still tried.
        mgr.unregisterForServerEvents(mgr, csm);
      } catch (CSMException e) {
        HWLog.log.exception(this, "reconnectEvent", e);
      }
      
      HWLog.log.info(this, "reconnectEvent", "Re-registering for server events");
      
      try {
        mgr.registerForServerEvents(mgr, csm);
        
        // since we have reconnected, post an empty remote bulk event
        EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[0], true));
      } catch (CSMException e) {
        HWLog.log.exception(this, "reconnectEvent", e);
      }
    }
  };
}
