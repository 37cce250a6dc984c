package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ESSConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager
{
  private ESSHardwareLayer essHwLayer;

  @Override
  public ESSPathStateResult queryPathState(ESSPathIdentification thePath)
  {
    if (thePath == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath"});

    if (thePath.getSourceBoxName() == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(thePath.getSourceBoxName());
      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
      /*
       * Find the locations for ESSI and ESSNI.
       */
      String essniServerLocation = findESSNILocation(thePath.getSourceBoxName());
      DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, thePath.getSourceBoxName());
      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());
      /*
       * Request the information.
       */
      try
      {
        // Both branches query with serverMapping. The ESSNI location mapping only decides which
        // API is used.
        if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPathESSNIQueryEnabled())
          pathStates = essHwLayer.queryPathStateESSNI(serverMapping, thePath);
        else
          pathStates = essHwLayer.queryPathState(serverMapping, thePath);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        // Only results that processResult flags cause a retry. A thrown exception ends the call at
        // once with IWNH1215E.
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        // This call is what stops the loop after a result that needs no retry; without it the
        // query would be sent again.
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryPathState(ESSPathIdentification)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    // When the attempts run out, the last result from the hardware layer is returned unchanged.
    return pathStates;
  }

  public ESSPathStateResult queryPathStateESSNI(ESSPathIdentification thePath)
  {
    if (thePath == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath"});

    if (thePath.getSourceBoxName() == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
    // This uses the same retry pattern as queryPathState, but always sends the ESSNI query with no
    // API choice.
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(thePath.getSourceBoxName());

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryPathStateESSNI(serverMapping, thePath);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryPathState(ESSPathIdentification)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public ESSPathStateResult queryAllPaths(String sourceBoxName)
  {
    // Whitespace-only names are rejected, but the name is passed on untrimmed.
    if ((sourceBoxName == null) || (sourceBoxName.trim().length() == 0))
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceBoxName"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(sourceBoxName);

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {sourceBoxName});

      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryAllPaths(serverMapping, sourceBoxName);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryAllPaths(String)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS)
  {
    if ((sourceBoxName == null) || (sourceBoxName.trim().length() == 0))
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceBoxName"});

    // Zero is accepted; only negative LSS values are rejected.
    if (sourceLSS < 0)
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceLSS"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(sourceBoxName);

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {sourceBoxName});

      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryAllPaths(serverMapping, sourceBoxName, sourceLSS);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryAllPaths(String,int)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, String targetBoxName)
  {
    QueryCandidatePathsResult result = null;

    if (pathType < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"pathType"});

    if (sourceBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceBoxName"});

    if (targetBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetBoxName"});

    /*
     * Find the target subsystem.
     */
    String[] serverLocation = findESSLocation(sourceBoxName);
    /*
     * Make sure we found it.
     */
    if ((serverLocation == null) || (serverLocation.length == 0))
      return new QueryCandidatePathsResult("IWNH1200E", new String[] {sourceBoxName});

    DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
    /*
     * Request the information.
     */
    try
    {
      // The target is passed by its WWNN string rather than by name. There is a single attempt and
      // no retry.
      result = essHwLayer.queryCandidatePaths(serverMapping, pathType, sourceBoxName, findEssWNNNAsString(targetBoxName));
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", ex);
      return new QueryCandidatePathsResult("IWNH1215E", new String[0]);
    }

    return result;
  }

  /**
   * sourceSSID and both WWNN strings are passed on without checks. Like the other overload, this
   * query is not retried.
   */
  public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN,
                                                       String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
  {
    if (pathType < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"pathType"});

    if (sourceBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceBoxName"});

    if (sourceLSS < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceLSS"});

    if (targetBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetBoxName"});

    if (targetLSS < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetLSS"});

    if (targetSSID < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetSSID"});

    /*
     * Find the target subsystem.
     */
    String[] serverLocation = findESSLocation(sourceBoxName);
    /*
     * Make sure we found it.
     */
    if (serverLocation == null)
      return new QueryCandidatePathsResult("IWNH1200E", new String[] {sourceBoxName});

    DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
    /*
     * Request the information.
     */
    QueryCandidatePathsResult result = null;
    try
    {
      result = essHwLayer.queryCandidatePaths(serverMapping, pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", ex);
      return new QueryCandidatePathsResult("IWNH1215E", new String[0]);
    }

    return result;
  }

  public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation)
  {
    return refreshHardwareConfig(serverLocation, true);
  }

  public ServerMappingResult refreshHardwareConfig(String serverLocation)
  {
    return refreshHardwareConfig(serverLocation, false);
  }

  private ServerMappingResult refreshHardwareConfig(String serverLocation, boolean isSynchronous)
  {
    HWLog.log.entry(this, "refreshHardwareConfig(String)", "Entering with serverLocation=" + serverLocation+"  isSynchronous: "+isSynchronous);

    if (serverLocation == null)
      return new ServerMappingResult("IWNH1210E", new String[] {"serverLocation"});

    // Trimming happens before the split, so spaces around the whole value do not end up in the
    // location lookup or the device name.
    serverLocation = serverLocation.trim();
    String specificESSName = null;
    String specificESSDeviceId = null;

    /*
     * A location of the form "<location>:::<essName>" refreshes only that device behind the HMC.
     */
    int id = serverLocation.indexOf(":::");
    // Only the first ":::" splits the string. For example, "loc:::DS1" gives serverLocation "loc"
    // and specificESSName "DS1". Only the type 5 branch uses the name; other types ignore it.
    if (id != -1)
    {
       specificESSName = serverLocation.substring(id + ":::".length());
       serverLocation = serverLocation.substring(0, id);
       HWLog.log.trace(this, "refreshHardwareConfig(String)", "Specific DS behind HMC: " + serverLocation + " -> " + specificESSName);
    }

    /*
     * Find the server location mapping details.
     */
    ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
    if (serverLoc == null)
    {
      ServerMappingResult theResult = new ServerMappingResult("IWNH1204E", new String[] {serverLocation});
      HWLog.log.exit(this, "refreshHardwareConfig(String)", theResult.toString());
      return theResult;
    }

    ServerMappingResult theResult = null;
    try
    {
      /*
       * Handle DS8000
       */
      if (serverLoc.getServerType() == 8)
      {
         /*
          * Perform the query.
          */
        DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {serverLocation}, serverLoc.getUsername());
        // For this type, the username serves as the device name in the mapping.
        theResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
      }
      /*
       * Handle ESSI
       */
      else if (serverLoc.getServerType() == 4)
      {
        List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(serverLoc.getServerLocation());

        String zosClientName = "ZOS";
        /*
         * if the location is ZOS, we refresh all of the cached devices and then perform a "purge"
         */
        if (serverLoc.getServerLocation().equalsIgnoreCase(zosClientName))
        {
          for (ESSServerMapping mapping : essMappings)
          {
            DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {mapping.getServerLocation()}, mapping.getEssName());
            // Each refresh overwrites theResult, so only the last device's result is returned.
            // With no mappings, theResult stays null and null is returned. An exception skips the
            // remaining devices and the purge.
            theResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
          }

          /*
           * Purge only once, after all of the devices have been refreshed.
           */
          IZOSConnectionMonitor zConn =
            ZOSConnectionManager.findConnectionByID(ZOSID.getZOSIDFromString(serverLoc.getUsernameCluster0()));

          /*
           * if we are connected to z/OS, purge the cache
           */
          if (ZOSUtility.isConnectedTozOS(zConn))
          {
            // The purge runs after the loop, so it sees every refreshed device. It is skipped when
            // no z/OS connection exists.
            zConn.purgeIsCkdMaps();
          }
        }
        else
        {
          /*
           * Serverlocation is from a different z/OS System
           */
          HWLog.log.info(this, "refreshHardwareConfig",
                         "Server Location is from a different z/OS System: " + serverLoc.getServerLocation());
          // The informational id is returned here without any refresh being done.
          theResult = new ServerMappingResult("IWNH1611I", new String[] {serverLoc.getServerLocation()});
        }
      }
      /*
       * Handle ESS API devices
       */
      else if (serverLoc.getServerType() == 5)
      {
        String connectionLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1());
        List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(connectionLocation, ""));
        // If this query throws, the outer catch returns IWNH1215E before any mapping is removed or
        // added.
        ESSConfig[] hmcEssList = ESSNIClient.queryEssList(connectionLocation);

        int arrLen = essMappings.size();
        List<ServerMappingResult> essResults = new ArrayList<ServerMappingResult>(arrLen);
        boolean wasSuccessful = true;
        for (int i = 0; i < arrLen; i++)
        {
           ESSServerMapping ess = essMappings.get(i);
           boolean isEssConfiguredInHmc = false;

           if (hmcEssList.length > 0)
           {
              /*
               * note that 'hmcEssList' could have nulls in it!
               * Check each ESSConfig for a matching ess name. If we find one, set the entry in
               * 'hmcEssList' to null and leave the loop since we can only have one match.
               */
              for (int hmcEss = 0; hmcEss < hmcEssList.length; hmcEss++)
              {
                 if (hmcEssList[hmcEss] != null &&
                     ess.getEssName() != null && ess.getEssName().equalsIgnoreCase(hmcEssList[hmcEss].getEssName()))
                 {
                    isEssConfiguredInHmc = true;
                    // Clearing the matched entry does two jobs. The add loop below then sees only
                    // HMC devices with no mapping. Each HMC entry can also match at most one
                    // mapping, so a second mapping with the same name finds nothing and is
                    // removed.
                    hmcEssList[hmcEss] = null; // remove the matching entry
                    break;
                 }
              }
           }
           /*
            * if hmcEssList.length is zero, every mapping is treated as configured in the HMC.
            */
           else isEssConfiguredInHmc = true;

           // The name filter runs after matching, so skipped mappings still use up their HMC
           // entries and are not re-added. The add loop below ignores the filter, so unmatched HMC
           // devices are added even when only one device is refreshed.
           if (specificESSName != null)
           {
              if (ess.getEssName().equalsIgnoreCase(specificESSName)) {
                 // replaceFirst takes a regex, but "ESSNI" has no special characters, so only its
                 // first literal occurrence is swapped. This id is reported instead of
                 // serverLocation.
                 specificESSDeviceId = ess.getServerLocation().replaceFirst("ESSNI", "HMC");
              } else {
                 /*
                  * Not the one we want to refresh so skip it
                  */
                 continue;
              }
           }
           ServerMappingResult essResult = null;
           if (isEssConfiguredInHmc)
           {
             HWLog.log.trace(this,  "refreshHardwareConfig(String):ESSNI",  "serverloc: " + ess.getServerLocation() + "  EssName: " + ess.getEssName());
             /*
              * refresh the hardware config of this ESSNI device
              */
             DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {ess.getServerLocation()}, ess.getEssName());
             try
             {
               // Each device has its own catch, so one failed refresh or removal is recorded and
               // the loop goes on to the rest.
               essResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
             }
             catch (Throwable ex)
             {
               HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI", ex);
               essResult = new ServerMappingResult("IWNH1215E", new String[0]);
             }
           }
           else
           {
              /*
               * CSM knows about it but HMC doesn't so we remove it
               */
              try
              {
                essResult = essHwLayer.removeHardwareMapping(ess.getServerLocation());
              }
              catch (Throwable ex)
              {
                HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI", ex);
                essResult = new ServerMappingResult("IWNH1215E", new String[0]);
              }
           }

           // essResult is never null here, because both branches and their catches assign it. Any
           // nonzero type makes the overall result IWNH1618E, but processing continues.
           if (essResult.getResultType() != 0)
               wasSuccessful = false;
           HWLog.log.info(this, "refreshHardwareConfig(String):ESSNI", new StringBuffer("Server location ").append(serverLocation).append(" device ").append(ess.getEssName()).append(" result: ").append(essResult.toString()).toString());
           essResults.add(essResult);
        }

        /*
         * Add any ESSConfig ESS's that HMC knows about and we don't
         */
        for (int i = 0; i < hmcEssList.length; i++)
        {
           if (hmcEssList[i] != null)
           {
              // Entries not set here (2, 3, 5, 15, 16) stay null. Both cluster groups (6-9 and
              // 10-13) use the same connection location and device name and differ only in the
              // cluster constant.
              String[] clientDeviceParms = new String[17];
              clientDeviceParms[1] = "API";
              clientDeviceParms[0] = ESSNIClient.buildServerLocation(connectionLocation, hmcEssList[i]);
              clientDeviceParms[6] = connectionLocation;
              clientDeviceParms[7] = Integer.toString(-559038737);
              clientDeviceParms[8] = hmcEssList[i].getEssName();
              clientDeviceParms[9] = ESSNIClient.CLUSTER_0_STRING;
              clientDeviceParms[10] = connectionLocation;
              clientDeviceParms[11] = Integer.toString(-559038737);
              clientDeviceParms[12] = hmcEssList[i].getEssName();
              clientDeviceParms[13] = ESSNIClient.CLUSTER_1_STRING;
              clientDeviceParms[14] = Integer.toString(serverLoc.getSiteLocationID());
              clientDeviceParms[4] = serverLoc.getUniqueName();

              ServerMappingResult addResult = null;
              try
              {
                 addResult = essHwLayer.addHardwareMapping(new ESSDeviceParameters(clientDeviceParms, true));
              }
              catch (Throwable ex)
              {
                 HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI:add", ex);
                 addResult = new ServerMappingResult("IWNH1215E", new String[0]);
              }
              if (addResult.getResultType() != 0)
                 wasSuccessful = false;
              essResults.add(addResult);
           }
        }
        if (wasSuccessful)
        {
           theResult = new ServerMappingResult("IWNH1611I", new String[] { specificESSDeviceId == null ? serverLocation : specificESSDeviceId });
        }
        else
        {
           // On failure, the per-device and add results are attached so the caller can see which
           // device failed. The reported id is the HMC form of the specific device when one was
           // named.
           theResult = new ServerMappingResult("IWNH1618E", new String[] { specificESSDeviceId == null ? serverLocation : specificESSDeviceId },
                                               essResults.toArray(new ServerMappingResult[essResults.size()]));
        }
      }
      else
      {
        HWLog.log.error(this, "refreshHardwareConfig(String)",
                        "Server location is not a valid supported type: loc=" + serverLocation
                        + ", type=" + serverLoc.getServerType());
        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
      }
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "refreshHardwareConfig(String)", ex);
      theResult = new ServerMappingResult("IWNH1215E", new String[0]);
    }

    HWLog.log.exit(this, "refreshHardwareConfig(String)",
                   ((theResult == null)?"null":theResult.toString()));

    return theResult;
  }

  /**
   * This returns the lowest port from 6100 upward that no stored server uses. For example, if 6100
   * and 6101 are taken, it returns 6102. With no servers or a null collection it returns 6100.
   */
  private final synchronized int getFreeIndicationPort()
  {
    /*
     * Default port value.
     */
    int notificationPort = 6100;
    /*
     * Get all the current servers.
     */
    Collection<ServerLocationMapping> locations = ServerMappingHelper.getAllServerLocations();
    // If we have any servers.
    if ((locations != null) && (locations.size() != 0))
    {
      boolean foundFreePort = false;
      // Every increment rescans all locations, so the cost grows with servers times ports taken.
      // The loop ends because a finite collection cannot hold every port.
      while (!foundFreePort)
      {
        // preset we found a free port.
        foundFreePort = true;

        // look for the port in our servers.
        Iterator<ServerLocationMapping> theIterator = locations.iterator();
        while (theIterator.hasNext())
        {
          ServerLocationMapping serverLoc = theIterator.next();
          if (notificationPort == serverLoc.getNotificationPort())
          {
            foundFreePort = false;
            break;
          }
        }

        if (!foundFreePort)
          notificationPort++;
      }
    }

    return notificationPort;
  }

 }
