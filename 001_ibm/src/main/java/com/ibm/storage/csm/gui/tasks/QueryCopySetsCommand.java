/*
 * Builds the XML for the copysets that match a filter and records each query result. doWork first
 * has getDeviceFilterInfo turn the filter into (device, subsystem) rows. For each row it queries
 * either one copyset, when the row's filter is a volume id, or all copysets in that subsystem. It
 * then appends the XML of each copyset it gets back. A null or "*" filter, or a device id that the
 * hardware manager can't resolve, yields no rows, so the whole session is queried instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

public class QueryCopySetsCommand extends Query {
  private Session mSession = null;
  private String mFilter = null;

  public QueryCopySetsCommand(Session session, String filter) {
    super();
    mSession = session;
    mFilter = filter;

  }
  
  @Override
  public void doWork() {
    logger.entry("doWork");
    
    String[][] deviceFilter = getDeviceFilterInfo(mFilter);
    CopysetInfo copysetinfo = null;
    String[] volumes = null;
    // Splits the comma list the same way getDeviceFilterInfo does, so volumes[i] lines up with
    // deviceFilter[i]; for example, "v1,v2" gives two volumes and two filter rows.
    if ( mFilter != null && mFilter.contains(",") ) volumes = mFilter.split(",");
    try {
      StringBuffer text = new StringBuffer();
      if (deviceFilter != null) {
        for (int i = 0; i < deviceFilter.length; i++) {
            // For a single device, subsystem or volume filter, every row reuses the whole filter
            // string, so only a volume filter takes the single-copyset path.
            String tempFilter = volumes == null ? mFilter : volumes[i];
            boolean singleCpSet = ElementIdUtils.isVolumeId(tempFilter);
            if ( singleCpSet ) {
                    logger.debug("doWork", "Query copyset "+tempFilter);
                    copysetinfo = StorageDeviceHandler.getCopySet(mSession.getSessionName(), tempFilter);
            }
            else {
                logger.debug("doWork", "Querying for copysets in device: " + deviceFilter[i][0]
                        + ", SUBSYSTEM = " + deviceFilter[i][1]);
                copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(), deviceFilter[i][0],
                        deviceFilter[i][1], false);
            }
            // The first non-INFO result is recorded and ends the loop, which also makes the check
            // after the loop skip setOutput.
            if (copysetinfo.getResultType() != CmdResult.INFO) {
                    addResult(copysetinfo);
                    break;
            }

          addResult(copysetinfo);

          logger.debug("doWork", "Found " + copysetinfo.getCopysets().length + " copysets.");

          CopySet[] copysets = copysetinfo.getCopysets();

          for (int j = 0; j < copysets.length; j++) {
              // On the single-copyset path, only copysets whose id equals the requested volume id,
              // ignoring case, reach the output.
              if ( singleCpSet ) {
                      if ( copysets[j].getCopySetID().equalsIgnoreCase(tempFilter) ) {
                              text.append(mSession.copySetToXML(copysets[j], getUser()));
                      }
              }
              else { 
            	  text.append(mSession.copySetToXML(copysets[j], getUser()));
              }
          }
        }
        
        // copysetinfo is still null only when the filter produced zero rows, for example a device
        // with no subsystems; in that case an empty output is set.
        if (copysetinfo == null || copysetinfo.getResultType() == CmdResult.INFO)
        {
          setOutput(text.toString());
        }

      } else {
        logger.debug("doWork", "Querying for all copysets in the session: " + mSession);
        // Passing null for both device and subsystem asks for every copyset in the session; the
        // output is set only for an INFO result.
        copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(), null, null);

        addResult(copysetinfo);
        if (copysetinfo.getResultType() == CmdResult.INFO) {
          CopySet[] copysets = copysetinfo.getCopysets();

          for (int i = 0; i < copysets.length; i++) {
            text.append(mSession.copySetToXML(copysets[i], getUser()));
          }
          setOutput(text.toString());
        }
      }
    }
    catch (Exception e) {
      logger.error("doWork", e.getMessage(), e);
      addException(e);
    }
    logger.exit("doWork");
  }

  /**
   * Parses out the device id and subsystem for a filter string that is either
   * a device id, a subsystem id, a volume element id, or a comma-separated
   * list of volume element ids. If the filter is null or "*" (show all
   * copysets), then null is returned. If the filter is a single device id,
   * then a query is performed to return all the subsystem ids in that device
   * into an array of 2 dimensions.
   * 
   * @param filter
   *          the filter passed to the QueryCopySetsCommand
   * @return an array of Strings, [n][2], where n is the number of devices/LSSs
   *         the filter passed encompasses, and where arr[n][0] = device id, and
   *         arr[n][1] = LSS id
   */
  private String[][] getDeviceFilterInfo(String filter) {
    // A null or "*" filter returns null, which the caller treats as "all copysets". A comma list
    // yields one row per volume. A device id yields one row per subsystem returned for that device
    // in this session. A subsystem or volume id yields one row. Any other string also returns
    // null.
    logger.entry("getDeviceFilterInfo - filter = " + filter);
    if (filter == null)
      return null;
    String[][] results = null;
    if (filter.equalsIgnoreCase("*")) {
      // show all copysets
      return null;
    }
    else if ( filter.contains(",") ) {
            String[] volumes = filter.split(",");
            results = new String[volumes.length][2];
            for (int i = 0; i < volumes.length; i++) {
                    results[i][0] = ElementIdUtils.getDeviceId(volumes[i]);
                    results[i][1] = ElementIdUtils.getSubsystemIdFromVolumeId(volumes[i]);
            }
            return results;
    } 
    else if (ElementIdUtils.isDeviceId(filter)) {
      logger.debug("getDeviceFilterInfo", "the filter is at the ESS level");
      // If the device can't be found, null is returned, and doWork then falls back to querying the
      // whole session.
      StorageSystem device = CSMSystem.getHWManager().getStorageSystem(filter);
      if (device == null) {
        logger.exit("getDeviceFilterInfo", "warning! Device is invalid: " + filter, null);
        return null;
      }
      HWQueryResult result = StorageDeviceHandler.getSubsystems(device.getName(), mSession
          .getSessionName());
      results = new String[result.getElementIDs().length][2];
      for (int i = 0; i < result.getElementIDs().length; i++) {
        // Column 0 holds the device's name from the hardware manager rather than the filter string
        // itself.
        results[i][0] = device.getName();
        results[i][1] = result.getElementIDs()[i];
      }
      logger.exit("getDeviceFilterInfo", "multiple results being returned", null);
      return results;
    }
    else if ( ElementIdUtils.isSubsystemId(filter) ) {
      logger.debug("getDeviceFilterInfo", "Filter "+filter+" is a subsystem.");
      results = new String[1][2];
      results[0][0] = ElementIdUtils.getDeviceId(filter);
      results[0][1] = filter;
    }
    else if ( ElementIdUtils.isVolumeId(filter) ) {
      logger.debug("getDeviceFilterInfo", "Filter "+filter+" is a volume.");
      results = new String[1][2];
      results[0][0] = ElementIdUtils.getDeviceId(filter);
      results[0][1] = ElementIdUtils.getSubsystemIdFromVolumeId(filter);
    }
    // Only the first row is logged, and only when results is not null.
    logger.exit("getDeviceFilterInfo", results == null ? "results = null"
        : "results[0] = " + results[0][0] + ", results[1] = " + results[0][1], null);
    return results;
  }
}
