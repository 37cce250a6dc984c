package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of the <code>RemoteCopyRelationship</code> class represents a
 * remote copy relationship.
 * 
 */
public class RemoteCopyRelationship
{
  /**
   * Keys must match the map's keys exactly. Lookups are case-sensitive, and the lower-casing here
   * changes only these constants, not the map.
   */
  private static final String ID                     = "id".toLowerCase();
  private static final String NAME                   = "name".toLowerCase();
  private static final String MASTER_CLUSTER_ID      = "master_cluster_id".toLowerCase();
  private static final String MASTER_CLUSTER_NAME    = "master_cluster_name".toLowerCase();
  private static final String MASTER_VDISK_ID        = "master_vdisk_id".toLowerCase();
  private static final String MASTER_VDISK_NAME      = "master_vdisk_name".toLowerCase();
  private static final String AUX_CLUSTER_ID         = "aux_cluster_id".toLowerCase();
  private static final String AUX_CLUSTER_NAME       = "aux_cluster_name".toLowerCase();
  private static final String AUX_VDISK_ID           = "aux_vdisk_id".toLowerCase();
  private static final String AUX_VDISK_NAME         = "aux_vdisk_name".toLowerCase();
  private static final String PRIMARY                = "primary".toLowerCase();
  private static final String CONSISTENCY_GROUP_ID   = "consistency_group_id".toLowerCase();
  private static final String CONSISTENCY_GROUP_NAME = "consistency_group_name".toLowerCase();
  private static final String STATE                  = "state".toLowerCase();
  private static final String BG_COPY_PRIORITY       = "bg_copy_priority".toLowerCase();
  private static final String PROGRESS               = "progress".toLowerCase();
  private static final String FREEZE_TIME            = "freeze_time".toLowerCase();
  private static final String STATUS                 = "status".toLowerCase();
  private static final String SYNC                   = "sync".toLowerCase();
  private static final String COPY_TYPE              = "copy_type".toLowerCase();
  private static final String CYCLING_MODE           = "cycling_mode".toLowerCase();
  /**
   * This key is "cycle_period", but RemoteCopyConsistencyGroup uses "cycle_period_seconds". A map
   * built for that class gives -1 here.
   */
  private static final String CYCLE_PERIOD           = "cycle_period".toLowerCase();
  private static final String MASTER_CHANGE_VDISK_ID = "master_change_vdisk_id".toLowerCase();
  private static final String MASTER_CHANGE_VDISK_NAME = "master_change_vdisk_name".toLowerCase();
  private static final String AUX_CHANGE_VDISK_ID    = "aux_change_vdisk_id".toLowerCase();
  private static final String AUX_CHANGE_VDISK_NAME  = "aux_change_vdisk_name".toLowerCase();
  /**
   * This key is "date", not the "server_date" that RemoteCopyConsistencyGroup reads.
   */
  private static final String SERVER_DATE            = "date".toLowerCase();

  private Map<String, String> propertiesMap;

  /**
   * Constructs a new <code>RemoteCopyRelationship</code> object.
   * 
   * @param masterVDiskId
   *          Source ID
   * @param auxVDiskId
   *          Target ID
   */
  public RemoteCopyRelationship(int masterVDiskId, int auxVDiskId)
  {
  }

  /**
   * Constructs a new <code>RemoteCopyRelationship</code> object by
   * providing a map that contains data about the remote copy relationship.
   * 
   * @param propertiesMap
   *          map containing data about the remote copy relationship
   */
  public RemoteCopyRelationship(Map<String, String> propertiesMap)
  {
    // The caller's map is kept by reference, so later changes to it show through the getters. A
    // null map becomes an empty one, so each getter returns null or its fallback instead of
    // throwing.
    this.propertiesMap = propertiesMap;
    if (this.propertiesMap == null)
      this.propertiesMap = new HashMap<String, String>();
  }

  /**
   * Returns the id of the remote copy relationship.
   * 
   * @return id of the remote copy relationship
   */
  public int getId()
  {
    try
    {
      // A missing key passes null to parseInt, which throws just as non-numeric or out-of-range
      // text does. Each case gives -1, the same as a stored "-1". All the int getters in this
      // class follow this rule.
      return Integer.parseInt(propertiesMap.get(ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the remote copy relationship.
   * 
   * @return name of the remote copy relationship
   */
  public String getName()
  {
    return propertiesMap.get(NAME);
  }

  /**
   * ID of the master cluster.
   * 
   * @return ID of the master cluster.
   */
  public String getMasterClusterId()
  {
    return propertiesMap.get(MASTER_CLUSTER_ID);
  }

  /**
   * Name of the master cluster.
   * 
   * @return Name of the master cluster.
   */
  public String getMasterClusterName()
  {
    return propertiesMap.get(MASTER_CLUSTER_NAME);
  }

  /**
   * Returns the id of the master vdisk.
   * 
   * @return id of the master vdisk
   */
  public int getMasterVDiskId()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(MASTER_VDISK_ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the master vdisk.
   * 
   * @return name of the vdisk
   */
  public String getMasterVDiskName()
  {
    return propertiesMap.get(MASTER_VDISK_NAME);
  }

  /**
   * ID of the auxiliary cluster.
   * 
   * @return ID of the auxiliary cluster.
   */
  public String getAuxClusterId()
  {
    return propertiesMap.get(AUX_CLUSTER_ID);
  }

  /**
   * Name of the auxiliary cluster.
   * 
   * @return Name of the auxiliary cluster.
   */
  public String getAuxClusterName()
  {
    return propertiesMap.get(AUX_CLUSTER_NAME);
  }

  /**
   * Returns the id of the auxiliary vdisk.
   * 
   * @return id of the auxiliary vdisk
   */
  public int getAuxVDiskId()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(AUX_VDISK_ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the auxiliary vdisk.
   * 
   * @return name of the vdisk
   */
  public String getAuxVDiskName()
  {
    return propertiesMap.get(AUX_VDISK_NAME);
  }

  /**
   * Returns the primary copy. Returns PRIMARY_MASTER, PRIMARY_AUX or
   * PRIMARY_NA for any other value.
   * 
   * @return The currently primary copy of <code>PRIMARY_MASTER</code>,
   *         <code>PRIMARY_AUX</code> or <code>PRIMARY_NA</code>
   */
  public int getPrimary()
  {
    // This mapping differs from SVCConstants.primaryStringToInt. Here "n/a", empty, missing and
    // any other text all give PRIMARY_NA, so PRIMARY_NEITHER is never returned. Matching ignores
    // case, and a null value fails both comparisons.
    String primary = propertiesMap.get(PRIMARY);
    if (SVCConstants.STR_PRIMARY_MASTER.equalsIgnoreCase(primary))
      return SVCConstants.PRIMARY_MASTER;
    else if (SVCConstants.STR_PRIMARY_AUX.equalsIgnoreCase(primary))
      return SVCConstants.PRIMARY_AUX;
    else
      return SVCConstants.PRIMARY_NA;
  }

  /**
   * Returns the id of the consistency group.
   * 
   * @return id of the consistency group
   */
  public int getCgId()
  {
    try
    {
      // Any non-numeric id, including a blank one, gives -1.
      return Integer.parseInt(propertiesMap.get(CONSISTENCY_GROUP_ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the consistency group.
   * 
   * @return name of the consistency group
   */
  public String getCgName()
  {
    return propertiesMap.get(CONSISTENCY_GROUP_NAME);
  }

  /**
   * Returns the state, e.g. STATE_IDLING, STATE_IDLING_DISCONNECTED,
   * STATE_CONSISTENT_SYNCHRONIZED, STATE_CONSISTENT_DISCONNECTED,
   * STATE_CONSISTENT_STOPPED, STATE_INCONSISTENT_COPYING,
   * STATE_INCONSISTENT_DISCONNECTED or STATE_INCONSISTENT_STOPPED.
   * 
   * @return state of the relationship
   */
  public int getState()
  {
    // Missing or unrecognised text gives STATE_NONE (-1), which is not among the values listed
    // above.
    return SVCConstants.stateStringToInt(propertiesMap.get(STATE));
  }

  /**
   * Returns the background copy priority.
   * 
   * @return background copy priority, or -1 if it cannot be parsed
   */
  public int getBgCopyPriority()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(BG_COPY_PRIORITY));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the initial synchronization progress.
   * 
   * @return synchronization progress, or -1 if it cannot be parsed
   */
  public int getProgress()
  {
    try
    {
      // The value is parsed as a whole int, so text with a percent sign or decimal point gives -1.
      return Integer.parseInt(propertiesMap.get(PROGRESS));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the time the freeze was taken.
   * 
   * @return string containing the time the freeze was taken
   */
  public String getFreezeTime()
  {
    return propertiesMap.get(FREEZE_TIME);
  }

  /**
   * Returns the status.<br>
   * <br>
   * Valid values:<br>
   * 0-ONLINE, 1-PRIMARY_OFFLINE and 2-SECONDARY_OFFLINE.
   * 
   * @return status of the relationship
   */
  public int getStatus()
  {
    // Missing or unrecognised text gives STATUS_UNKNOWN (-1), outside the 0 to 2 range listed
    // above.
    return SVCConstants.statusStringToInt(propertiesMap.get(STATUS));
  }

  /**
   * Returns the sync.<br>
   * <br>
   * Valid values:<br>
   * -1-NOT_DEFINED, 0-NA, 1-IN_SYNC and 2-OUT_OF_SYNC.
   * 
   * @return sync of the relationship
   */
  public int getSync()
  {
    // An empty value and a missing key both give SYNC_NOT_DEFINED (-1).
    return SVCConstants.syncStringToInt(propertiesMap.get(SYNC));
  }

  /**
   * Returns the copy type.<br>
   * <br>
   * Valid values:<br>
   * 2-global, 3-metro, and 32768-empty-group
   * 
   * @return the copy type, or <code>Integer.MIN_VALUE</code> if it is unknown.
   */
  public int getCopyType()
  {
    // Matching ignores case, so "Metro" gives 3. Unrecognised or missing text gives
    // Integer.MIN_VALUE.
    return SVCConstants.copyTypeStringToInt(propertiesMap.get(COPY_TYPE));
  }

  /**
   * Returns the cycling mode.
   * 
   * @return cycling mode
   */
  public String getCyclingMode()
  {
    return propertiesMap.get(CYCLING_MODE);
  }

  /**
   * Returns the cycle period in seconds.
   * 
   * @return cycle period in seconds
   */
  public int getCyclePeriod()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(CYCLE_PERIOD));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the id of the master change vdisk.
   * 
   * @return id of the master change vdisk
   */
  public int getMasterChangeVdiskId()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(MASTER_CHANGE_VDISK_ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the master change vdisk
   * @return name of the master change vdisk
   */
  public String getMasterChangeVdiskName()
  {
    return propertiesMap.get(MASTER_CHANGE_VDISK_NAME);
  }

  /**
   * Returns the id of the aux change vdisk.
   * 
   * @return id of the aux change vdisk
   */
  public int getAuxChangeVdiskId()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(AUX_CHANGE_VDISK_ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the aux change vdisk.
   * 
   * @return name of the aux change vdisk
   */
  public String getAuxChangeVdiskName()
  {
    return propertiesMap.get(AUX_CHANGE_VDISK_NAME);
  }

  /**
   * Method to check the date of the SVC server.
   * 
   * @return server date as string
   */
  public String getServerTime()
  {
    return propertiesMap.get(SERVER_DATE);
  }

  /**
   * Return a string representation of a remote copy relationship.
   * 
   * @return a string representation of this relationship
   */
  @Override
  public String toString()
  {
    // Example: master cluster "a", master vdisk 5, aux cluster "b", aux vdisk 7, copy type metro
    // and state consistent_synchronized give "a:5->b:7, copyType=metro,
    // state=consistent_synchronized". Missing ids print -1. Missing names and an unknown copy type
    // or state print "null", because both converters return null for those.
    StringBuffer text = new StringBuffer();
    text.append(getMasterClusterName()).append(":").append(getMasterVDiskId()).append("->").append(getAuxClusterName()).append(":").append(getAuxVDiskId()).append(", copyType=").append(
        SVCConstants.copyTypeToString(getCopyType())).append(", state=").append(
        SVCConstants.stateToString(getState()));
    return text.toString();
  }
}
