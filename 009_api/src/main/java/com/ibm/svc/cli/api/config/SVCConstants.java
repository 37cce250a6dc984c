package com.ibm.svc.cli.api.config;

/**
 * Helper constants and associated conversion methods.
 * 
 */
public abstract class SVCConstants
{
  /** Primary field value is not applicable. */
  public static final String STR_PRIMARY_NA             = "n/a";
  /** Primary field value is master. */
  public static final String STR_PRIMARY_MASTER         = "master";
  /** Primary field value is auxiliary. */
  public static final String STR_PRIMARY_AUX            = "aux";
  /** Neither primary nor auxiliary. */
  public static final String STR_PRIMARY_NEITHER        = "";

  /** Primary field value is not applicable. */
  public static final int    PRIMARY_NA                 = 0;
  /** Primary field value is master. */
  public static final int    PRIMARY_MASTER             = 1;
  /** Primary field value is auxiliary. */
  public static final int    PRIMARY_AUX                = 2;
  /** Neither primary nor auxiliary. */
  public static final int    PRIMARY_NEITHER            = 3;

  /** Copy type is empty group. */
  public static final String STR_COPY_TYPE_EMPTY_GROUP  = "empty_group";
  /** Copy type is Metro Mirror. */
  public static final String STR_COPY_TYPE_METRO_MIRROR = "metro";
  /** Copy type is Global Mirror. */
  public static final String STR_COPY_TYPE_GLOBAL_MIRROR = "global";

  /** Copy type is empty group. */
  public static final int    COPY_TYPE_EMPTY_GROUP      = 0x8000;
  /** Copy type is Metro Mirror. */
  public static final int    COPY_TYPE_METRO_MIRROR     = 0x0003;
  /** Copy type is Global Mirror. */
  public static final int    COPY_TYPE_GLOBAL_MIRROR    = 0x0002;

  /** State string for inconsistent and stopped. */
  public static final String STR_STATE_INCONSISTENT_STOPPED    = "inconsistent_stopped";

  /** State string for inconsistent and copying. */
  public static final String STR_STATE_INCONSISTENT_COPYING    = "inconsistent_copying";

  /** State string for consistent and stopped. */
  public static final String STR_STATE_CONSISTENT_STOPPED      = "consistent_stopped";

  /** State string for consistent and synchronized. */
  public static final String STR_STATE_CONSISTENT_SYNCHRONIZED = "consistent_synchronized";

  /** State string for idling. */
  public static final String STR_STATE_IDLING                  = "idling";

  /** State string for idling and disconnected. */
  public static final String STR_STATE_IDLING_DISCONNECTED     = "idling_disconnected";

  /** State string for inconsistent and disconnected. */
  public static final String STR_STATE_INCONSISTENT_DISCONNECTED = "inconsistent_disconnected";

  /** State string for consistent and disconnected. */
  public static final String STR_STATE_CONSISTENT_DISCONNECTED   = "consistent_disconnected";

  /** State string for empty. */
  public static final String STR_STATE_EMPTY                   = "empty";

  /** State string for consistent and copying. */
  public static final String STR_STATE_CONSISTENT_COPYING      = "consistent_copying";

  /** State is unknown. */
  public static final int    STATE_NONE                        = -1;
  /** Idling state. */
  public static final int    STATE_IDLING                      = 0;
  /** Idling and disconnected state. */
  public static final int    STATE_IDLING_DISCONNECTED         = 1;
  /** Consistent and synchronized state. */
  public static final int    STATE_CONSISTENT_SYNCHRONIZED     = 2;
  /** Consistent and disconnected state. */
  public static final int    STATE_CONSISTENT_DISCONNECTED     = 3;
  /** Consistent and stopped state. */
  public static final int    STATE_CONSISTENT_STOPPED          = 4;
  /** Inconsistent and copying state. */
  public static final int    STATE_INCONSISTENT_COPYING        = 5;
  /** Inconsistent and disconnected state. */
  public static final int    STATE_INCONSISTENT_DISCONNECTED   = 6;
  /** Inconsistent and stopped state. */
  public static final int    STATE_INCONSISTENT_STOPPED        = 7;
  /** Empty state. */
  public static final int    STATE_EMPTY                       = 8;
  /** Consistent and copying state. */
  public static final int    STATE_CONSISTENT_COPYING          = 9;

  /** The status is unknown. */
  public static final String STR_STATUS_UNKNOWN                = "";
  /** The status is online. */
  public static final String STR_STATUS_ONLINE                 = "online";
  /** The status is primary offline. */
  public static final String STR_STATUS_PRIMARY_OFFLINE        = "primary_offline";
  /** The status is secondary offline. */
  public static final String STR_STATUS_SECONDARY_OFFLINE      = "secondary_offline";

  /** The status is unknown. */
  public static final int    STATUS_UNKNOWN                    = -1;
  /** The status is online. */
  public static final int    STATUS_ONLINE                     = 0;
  /** The status is primary offline. */
  public static final int    STATUS_PRIMARY_OFFLINE            = 1;
  /** The status is secondary offline. */
  public static final int    STATUS_SECONDARY_OFFLINE          = 2;

  /** String for sync not defined. */
  public static final String STR_SYNC_NOT_DEFINED              = "";
  /** String for n/a sync. */
  public static final String STR_SYNC_NA                       = "n/a";
  /** String for primary and secondary volumes in sync. */
  public static final String STR_SYNC_IN_SYNC                  = "in_sync";
  /** String for primary and secondary volumes out of sync. */
  public static final String STR_SYNC_OUT_OF_SYNC              = "out_of_sync";

  /** Sync not defined. */
  public static final int    SYNC_NOT_DEFINED                  = -1;
  /** sync not applicable. */
  public static final int    SYNC_NA                           = 0;
  /** Primary and secondary volumes are in sync. */
  public static final int    SYNC_IN_SYNC                      = 1;
  /** Primary and secondary volumes are out of sync. */
  public static final int    SYNC_OUT_OF_SYNC                  = 2;

  /** Convert primary from String to integer. */
  public static int primaryStringToInt(String primary)
  {
    // Matching ignores case, so "MASTER" gives 1. A null argument fails every equalsIgnoreCase, so
    // null, empty text and any other text all fall through to PRIMARY_NEITHER.
    if (STR_PRIMARY_NA.equalsIgnoreCase(primary))
      return PRIMARY_NA;
    else if (STR_PRIMARY_MASTER.equalsIgnoreCase(primary))
      return PRIMARY_MASTER;
    else if (STR_PRIMARY_AUX.equalsIgnoreCase(primary))
      return PRIMARY_AUX;
    else
      return PRIMARY_NEITHER;
  }

  /** Convert state from String to integer. */
  public static int stateStringToInt(String state)
  {
    // Each test matches the whole string, so the order of the branches does not matter; "idling"
    // never matches "idling_disconnected". Null or unrecognised text gives STATE_NONE. A new state
    // needs a branch here and in stateToString to round-trip.
    if (STR_STATE_CONSISTENT_DISCONNECTED.equalsIgnoreCase(state))
      return STATE_CONSISTENT_DISCONNECTED;
    else if (STR_STATE_CONSISTENT_STOPPED.equalsIgnoreCase(state))
      return STATE_CONSISTENT_STOPPED;
    else if (STR_STATE_CONSISTENT_SYNCHRONIZED.equalsIgnoreCase(state))
      return STATE_CONSISTENT_SYNCHRONIZED;
    else if (STR_STATE_IDLING.equalsIgnoreCase(state))
      return STATE_IDLING;
    else if (STR_STATE_IDLING_DISCONNECTED.equalsIgnoreCase(state))
      return STATE_IDLING_DISCONNECTED;
    else if (STR_STATE_INCONSISTENT_COPYING.equalsIgnoreCase(state))
      return STATE_INCONSISTENT_COPYING;
    else if (STR_STATE_INCONSISTENT_DISCONNECTED.equalsIgnoreCase(state))
      return STATE_INCONSISTENT_DISCONNECTED;
    else if (STR_STATE_INCONSISTENT_STOPPED.equalsIgnoreCase(state))
      return STATE_INCONSISTENT_STOPPED;
    else if (STR_STATE_EMPTY.equalsIgnoreCase(state))
      return STATE_EMPTY;
    else if (STR_STATE_CONSISTENT_COPYING.equalsIgnoreCase(state))
      return STATE_CONSISTENT_COPYING;
    else
      return STATE_NONE; 
  }

  /** Convert sync from String to integer. */
  public static int syncStringToInt(String sync)
  {
    // The empty string is matched here explicitly. Null also ends at SYNC_NOT_DEFINED through the
    // final else, because equalsIgnoreCase(null) is false.
    if (STR_SYNC_NOT_DEFINED.equalsIgnoreCase(sync))
      return SYNC_NOT_DEFINED;
    // A plain if works here because the branch above returns.
    if (STR_SYNC_NA.equalsIgnoreCase(sync))
      return SYNC_NA;
    else if (STR_SYNC_IN_SYNC.equalsIgnoreCase(sync))
      return SYNC_IN_SYNC;
    else if (STR_SYNC_OUT_OF_SYNC.equalsIgnoreCase(sync))
      return SYNC_OUT_OF_SYNC;
    else
      return SYNC_NOT_DEFINED;
  }

  /** Convert status from String to integer. */
  public static int statusStringToInt(String status)
  {
    // Empty text, null and any other text all give STATUS_UNKNOWN.
    if (STR_STATUS_ONLINE.equalsIgnoreCase(status))
      return STATUS_ONLINE;
    else if (STR_STATUS_PRIMARY_OFFLINE.equalsIgnoreCase(status))
      return STATUS_PRIMARY_OFFLINE;
    else if (STR_STATUS_SECONDARY_OFFLINE.equalsIgnoreCase(status))
      return STATUS_SECONDARY_OFFLINE;
    else
      return STATUS_UNKNOWN;
  }

  /** Convert copy type from String to integer. */
  public static int copyTypeStringToInt(String copyType)
  {
    // Integer.MIN_VALUE marks a null or unrecognised copy type, and copyTypeToString turns it back
    // into null. For example, "GLOBAL" gives 0x0002 (2) and "empty_group" gives 0x8000 (32768).
    if (STR_COPY_TYPE_GLOBAL_MIRROR.equalsIgnoreCase(copyType))
      return COPY_TYPE_GLOBAL_MIRROR;
    else if (STR_COPY_TYPE_METRO_MIRROR.equalsIgnoreCase(copyType))
      return COPY_TYPE_METRO_MIRROR;
    else if (STR_COPY_TYPE_EMPTY_GROUP.equalsIgnoreCase(copyType))
      return COPY_TYPE_EMPTY_GROUP;
    else
      return Integer.MIN_VALUE;
  }

  /** Convert copy type from int to String. */
  public static String copyTypeToString(int copyType)
  {
    // The result is the lower-case constant, so a round trip normalises case: "Metro" gives 3,
    // which gives "metro". Any other int, including Integer.MIN_VALUE, gives null.
    if (copyType == COPY_TYPE_GLOBAL_MIRROR) 
      return STR_COPY_TYPE_GLOBAL_MIRROR;
    else if (copyType == COPY_TYPE_METRO_MIRROR)
      return STR_COPY_TYPE_METRO_MIRROR;
    else if (copyType == COPY_TYPE_EMPTY_GROUP)
      return STR_COPY_TYPE_EMPTY_GROUP;
    else
      return null;
  }

  /** Convert state from int to String. */
  public static String stateToString(int state)
  {
    // This is the inverse of stateStringToInt. STATE_NONE and any other unlisted int give null,
    // which RemoteCopyRelationship.toString prints as "null".
    if (STATE_CONSISTENT_DISCONNECTED == state)
      return STR_STATE_CONSISTENT_DISCONNECTED;
    else if (STATE_CONSISTENT_STOPPED == state)
      return STR_STATE_CONSISTENT_STOPPED;
    else if (STATE_CONSISTENT_SYNCHRONIZED == state)
      return STR_STATE_CONSISTENT_SYNCHRONIZED;
    else if (STATE_IDLING == state)
      return STR_STATE_IDLING;
    else if (STATE_IDLING_DISCONNECTED == state)
      return STR_STATE_IDLING_DISCONNECTED;
    else if (STATE_INCONSISTENT_COPYING == state)
      return STR_STATE_INCONSISTENT_COPYING;
    else if (STATE_INCONSISTENT_DISCONNECTED == state)
      return STR_STATE_INCONSISTENT_DISCONNECTED;
    else if (STATE_INCONSISTENT_STOPPED == state)
      return STR_STATE_INCONSISTENT_STOPPED;
    else if (STATE_EMPTY == state)
      return STR_STATE_EMPTY;
    else if (STATE_CONSISTENT_COPYING == state)
      return STR_STATE_CONSISTENT_COPYING;
    else
      return null; 
  }
}
