package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of the <code>RemoteCopyConsistencyGroup</code> class
 * represents a remote copy consistency group.
 * 
 */
public class RemoteCopyConsistencyGroup
{
  /**
   * Keys must match the map's keys exactly, because HashMap lookups are case-sensitive. A map that
   * holds "ID" instead of "id" makes every getter here return null or its fallback.
   */
  private static final String ID                           = "id".toLowerCase();
  private static final String NAME                         = "name".toLowerCase();
  private static final String MASTER_CLUSTER_ID            = "master_cluster_id".toLowerCase();
  private static final String MASTER_CLUSTER_NAME          = "master_cluster_name".toLowerCase();
  private static final String AUX_CLUSTER_ID               = "aux_cluster_id".toLowerCase();
  private static final String AUX_CLUSTER_NAME             = "aux_cluster_name".toLowerCase();
  private static final String PRIMARY                      = "primary".toLowerCase();
  private static final String STATE                        = "state".toLowerCase();
  private static final String RELATIONSHIP_COUNT           = "relationship_count".toLowerCase();
  private static final String FREEZE_TIME                  = "freeze_time".toLowerCase();
  private static final String STATUS                       = "status".toLowerCase();
  private static final String SYNC                         = "sync".toLowerCase();
  private static final String COPY_TYPE                    = "copy_type".toLowerCase();
  private static final String CYCLING_MODE                 = "cycling_mode".toLowerCase();
  /**
   * This class reads the cycle period from "cycle_period_seconds", but RemoteCopyRelationship
   * reads it from "cycle_period". A map built for one class gives -1 from the other's
   * getCyclePeriod.
   */
  private static final String CYCLE_PERIOD                 = "cycle_period_seconds".toLowerCase();
  /**
   * This class reads "server_date", while RemoteCopyRelationship reads its date from "date".
   */
  private static final String SERVER_DATE                  = "server_date".toLowerCase();

  private Map<String, String> propertiesMap                = new HashMap<String, String>();

  /**
   * Constructs a new <code>RemoteCopyConsistencyGroup</code> object by
   * providing a map that contains data about the consistency group.
   * 
   * @param propertiesMap
   *          map containing data about the consistency group
   */
  public RemoteCopyConsistencyGroup(Map<String, String> propertiesMap)
  {
    // The caller's map is kept by reference, so later changes to it show through the getters. A
    // null map becomes an empty one, so each getter returns null or its fallback instead of
    // throwing.
    this.propertiesMap = propertiesMap;
    if (this.propertiesMap == null)
      this.propertiesMap = new HashMap<String, String>();
  }

  /**
   * Returns the id of the consistency group.
   * 
   * @return id of the consistency group, or -1 if it cannot be parsed
   */
  public int getId()
  {
    try
    {
      // A missing key passes null to parseInt, which throws just as it does for non-numeric or
      // out-of-range text. All three cases return -1, so a stored "-1" looks the same.
      return Integer.parseInt(propertiesMap.get(ID));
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
   * The primary copy. Returns PRIMARY_NA, PRIMARY_MASTER,
   * PRIMARY_AUX or PRIMARY_NEITHER.
   * 
   * @return The currently primary copy of <code>PRIMARY_NA</code>,
   *         <code>PRIMARY_MASTER</code>, <code>PRIMARY_AUX</code>
   *         or <code>PRIMARY_NEITHER</code>
   */
  public int getPrimary()
  {
    // Only "n/a" gives PRIMARY_NA here. Missing, empty or unrecognised text gives PRIMARY_NEITHER,
    // unlike RemoteCopyRelationship.getPrimary.
    return SVCConstants.primaryStringToInt(propertiesMap.get(PRIMARY));
  }

  /**
   * Returns the state, e.g. STATE_IDLING, STATE_IDLING_DISCONNECTED,
   * STATE_CONSISTENT_SYNCHRONIZED, STATE_CONSISTENT_DISCONNECTED,
   * STATE_CONSISTENT_STOPPED, STATE_INCONSISTENT_COPYING,
   * STATE_INCONSISTENT_DISCONNECTED or STATE_INCONSISTENT_STOPPED.
   * 
   * @return state of the consistency group
   */
  public int getState()
  {
    // Missing or unrecognised text gives STATE_NONE (-1), which is not one of the values listed
    // above.
    return SVCConstants.stateStringToInt(propertiesMap.get(STATE));
  }

  /**
   * Returns the number of relationships associated with the consistency group.
   * 
   * @return number of relationships associated with the consistency group
   */
  public int getRelationshipCount()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(RELATIONSHIP_COUNT));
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
   * Returns the status, e.g. STATUS_ONLINE, STATUS_PRIMARY_OFFLINE or
   * STATUS_SECONDARY_OFFLINE.
   * 
   * @return status of the consistency group
   */
  public int getStatus()
  {
    // Missing or unrecognised text gives STATUS_UNKNOWN (-1).
    return SVCConstants.statusStringToInt(propertiesMap.get(STATUS));
  }

  /**
   * Returns the sync, e.g. SYNC_NOT_DEFINED, SYNC_NA, SYNC_IN_SYNC
   * or SYNC_OUT_OF_SYNC.
   * 
   * @return sync of the consistency group
   */
  public int getSync()
  {
    return SVCConstants.syncStringToInt(propertiesMap.get(SYNC));
  }

  /**
   * Returns the cycling mode.
   * 
   * @return cycling mode of the consistency group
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
   * Returns the copy type.
   * 
   * @return the copy type, or <code>Integer.MIN_VALUE</code> if it is unknown.
   */
  public int getCopyType()
  {
    // An unknown copy type gives Integer.MIN_VALUE, not the -1 that the numeric getters use.
    return SVCConstants.copyTypeStringToInt(propertiesMap.get(COPY_TYPE));
  }

  /**
   * Server date.
   * 
   * @return server date as string
   */
  public String getServerDate()
  {
    return propertiesMap.get(SERVER_DATE);
  }
}
