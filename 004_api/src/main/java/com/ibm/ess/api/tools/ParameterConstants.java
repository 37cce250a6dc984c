/*
 * Shared numeric codes for a client/server protocol: version bytes and error markers, server type
 * codes, size limits (the response buffer cap works out to 2 * 1024 = 2048 bytes), command id
 * ranges, request function codes, return packet types, event types and subtypes, and the slot
 * layouts of the heartbeat id array and the fixed-size info and result packets. Being interface
 * fields, all are implicitly public, static and final, so they are compile-time constants copied
 * into the classes that use them, and changing a value needs those classes rebuilt.
 */
package com.ibm.ess.api.tools;

/**
 * Static constants used by the API on the client and server sides
 */
public interface ParameterConstants
{

  /**
   * These two markers are negative, so neither can equal any of the non-negative version numbers
   * defined below.
   */
  final static byte VERSION_CCW_SERVER_MAX_CONNECTIONS = (byte) -1;
  final static byte VERSION_CCW_SERVER_UNSUPPORTED_CLIENT = (byte) -2;

  /**
   * Zero marks an invalid version, and the real versions start at 1.
   */
  final static byte VERSION_CCW_SERVER_INVALID = (byte) 0;
  final static byte VERSION_CCW_SERVER_1 = (byte) 1;
  final static byte VERSION_CCW_SERVER_2 = (byte) 2;
  final static byte VERSION_CCW_SERVER_3 = (byte) 3;
  /**
   * The value is 16, not 10, so code must compare against this constant rather than the digits in
   * its name.
   */
  final static byte VERSION_CCW_SERVER_10 = (byte) 16;

  /**
   * An alias for the newest defined version; repointing it here moves every reference at once.
   */
  final static byte VERSION_CCW_SERVER_CURRENT = VERSION_CCW_SERVER_10;

  final static byte CLIENT_COMM_FORMAT_VERSION_0 = (byte) 0;
  final static byte CLIENT_COMM_FORMAT_VERSION_1 = (byte) 1;
  /**
   * Same aliasing scheme as the server version: format 1 is current, and 0 remains defined
   * alongside it.
   */
  final static byte CLIENT_COMM_FORMAT_VERSION_CURRENT = CLIENT_COMM_FORMAT_VERSION_1;

  /**
   * The format version sits in the first slot (index 0) of whatever array carries it.
   */
  final static int IDX_CLIENT_COMM_FORMAT_VERSION = 0;

  // CCW server types
  final static byte TYPE_CCW_SERVER_800 = (byte) 1;
  /**
   * Server type codes run 1 to 3, and 0 is left out of this set.
   */
  final static byte TYPE_CCW_SERVER_DS6000 = (byte) 2;
  final static byte TYPE_CCW_SERVER_DS8000 = (byte) 3;

  /**
   * Client id of the ESS API
   */
  final static int ESS_API_CLIENT_ID = 4;

  /**
   * Limits used to validate read buffer from connection
   */
  final static int CCW_RESPONSE_BUFFER_MAX_SIZE = 2 * 1024;
  /**
   * A per-LSS volume limit of 255, one of the bounds used when checking data read from the
   * connection.
   */
  final static int MAX_NUMBER_VOLUMES_PER_LSS = 255;
  /**
   * Sense data is held in a fixed 32-byte array.
   */
  final static int SENSE_DATA_BYTE_ARRAY_SIZE = 32;

  /**
   * Client/Server transaction variables
   */
  final static int CLIENT_MAX_INTERNAL_COMMAND_ID        = 2147483547;
  /**
   * Server-side command ids run from this value up to -1, all negative, so they never overlap the
   * non-negative client ids capped at 2147483547 (100 below Integer.MAX_VALUE).
   */
  final static int SERVER_MIN_INTERNAL_COMMAND_ID        = -22213203;
  final static int SERVER_MAX_INTERNAL_COMMAND_ID        = -1;
  final static int SENSE_DATA_ERROR_CODE_CHECK           = -318841683;
  final static int LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING = -94;

  /**
   *  These list the possible return values for specific parts of a packet, such as a bool.
   */    
  final static int BOOLEAN_FALSE = 0;
  /**
   * An int field rather than a Java boolean, so it can carry four states: 0 false, 1 true, 2
   * unknown and -1 invalid.
   */
  final static int BOOLEAN_TRUE = 1;
  final static int BOOLEAN_INVALID = -1;
  final static int BOOLEAN_UNKNOWN = 2;  

    /**
   * Positions of data within HeartBeat buffer
   */
  final static int HEARTBEAT_ID_INT_ARRAY_LENGTH                   = 4;
  /**
   * Indices 0 to 3 fill the four slots of the heartbeat id int array, one field per slot.
   */
  final static int HEARTBEAT_ID_IDX_DEVICE_ADDRESS                 = 0;
  final static int HEARTBEAT_ID_IDX_TARGET_LSS                     = 1;
  final static int HEARTBEAT_ID_IDX_LOWEST_GROUP_FREEZE_TIMEOUT    = 2;
  final static int HEARTBEAT_ID_IDX_TARGET_BOX_NAME_SIZE           = 3;
  /**
   * A freeze timeout of -1 marks the value as not valid.
   */
  final static int HEARTBEAT_INVALID_FREEZE_TIMEOUT                = -1;

  /**
   * Function values
   */
  final static int FUNCTION_SHUTDOWN                   = -1;   // Shutdown
  /**
   * Function codes are sparse, not sequential, so checks must match exact values rather than
   * ranges.
   */
  final static int FUNCTION_INVALID                    = 0;    // Invalid Function
  final static int FUNCTION_CCW_COMMAND                = 1;    // CCW Command Request
  final static int FUNCTION_CCW_QUERY                  = 2;    // CCW Query Request
  final static int FUNCTION_CONFIGURATION              = 10;   // Configuration command request
  final static int FUNCTION_PING                       = 11;   // Connection test request
  final static int FUNCTION_LSS_CONFIGURATION          = 12;   // LSS Configuration Command
  /**
   * The code-level request is 13 while its reply type below is 11, so a reply type cannot be
   * derived by reusing the function number.
   */
  final static int FUNCTION_CODE_LEVEL                 = 13;   // Code Level Command
  final static int FUNCTION_HEARTBEAT_ISSUE            = 20;   // HeartBeat issue
  final static int FUNCTION_HEARTBEAT_ADD_MAPPING      = 21;   // HeartBeat configure
  final static int FUNCTION_HEARTBEAT_REMOVE_MAPPING   = 22;   // HeartBeat configure
  final static int FUNCTION_HEARTBEAT_UPDATE_HB_TIME   = 23;   // HeartBeat configure
  final static int FUNCTION_TOGGLE_SOCKET_LOGGER       = 64;   // Toggle socket logger
  /**
   * Declared after 64 but valued 50, so declaration order here does not follow numeric order.
   */
  final static int FUNCTION_PITCOPY_FREEZE_THAW        = 50;   // PITCopy Freeze Thaw Command
  final static int FUNCTION_SGC_RESERVATION_COMPLETE_QUERY  = 51;   // SGC Reservation Complete Query Command


  /**
   * Used to indicate type of return packet
   */
  final static int RETURN_TYPE_SHUTDOWN                  = -1;
  /**
   * Shutdown (-1), configuration (10), LSS configuration (12) and socket-logger toggle (64) share
   * their numbers with the matching function codes; the other return types do not line up with the
   * function codes this way.
   */
  final static int RETURN_TYPE_INVALID                   = 0;
  final static int RETURN_TYPE_CCW_COMPLETION            = 1;
  final static int RETURN_TYPE_EVENT                     = 2;
  final static int RETURN_TYPE_CONFIGURATION             = 10;
  final static int RETURN_TYPE_CODE_LEVEL                = 11;
  final static int RETURN_TYPE_LSS_CONFIGURATION         = 12;
  final static int RETURN_TYPE_HEARTBEAT_REQUEST         = 20;
  final static int RETURN_TYPE_CONNECTION_PINGER         = 50;
  final static int RETURN_TYPE_TOGGLE_SOCKET_LOGGER      = 64;

  /**
   * The leading zeros make these octal literals in Java; for 000 to 007 the value equals the
   * decimal digit.
   */
  final static int EVENTTYPE_MESSAGE_SUBTASK_SUCCESSFUL  = 000;
  final static int EVENTTYPE_MESSAGE_SUBTASK_FAILED      = 001;
  final static int EVENTTYPE_MESSAGE_ASYNC_STATUS        = 002;
  final static int EVENTTYPE_MESSAGE_UPDATE              = 003;
  final static int EVENTTYPE_MESSAGE_SHUTDOWN            = 004;
  final static int EVENTTYPE_MESSAGE_CONSISTENCY_GROUP_TASK_SUCCESSFUL = 005;
  final static int EVENTTYPE_MESSAGE_CONSISTENCY_GROUP_TASK_FAILED     = 006;
  final static int EVENTTYPE_MESSAGE_DEVICE_SUSPENDED    = 007;
  /**
   * Written without a leading zero because 08 would be an invalid octal literal and fail to
   * compile.
   */
  final static int EVENTTYPE_MESSAGE_DEVICE_SUSPENDED_HARDWARE    = 8;
  final static int EVENTTYPE_MESSAGE_FORCE_UPDATE        = 9;
  final static int EVENTTYPE_MESSAGE_RECONFIG            = 10;

  /**
   * Continues the event type sequence without a gap, running from 11 through 23.
   */
  final static int EVENTTYPE_CSW_MESSAGE_LSS_CHANGE       = 11;
  final static int EVENTTYPE_CSW_MESSAGE_LSS_REMOVE       = 12;
  final static int EVENTTYPE_CSW_MESSAGE_LSS_OWNER        = 13;
  final static int EVENTTYPE_CSW_MESSAGE_LSS_LABEL        = 14;
  final static int EVENTTYPE_CSW_MESSAGE_LSS_STATE        = 15;
  final static int EVENTTYPE_CSW_MESSAGE_LSS_ATTR         = 16;
  final static int EVENTTYPE_CSW_MESSAGE_PATH_PHYSICAL_CHANGE  = 17;
  final static int EVENTTYPE_CSW_MESSAGE_PATH_PHYSICAL_REMOVE  = 18;
  final static int EVENTTYPE_CSW_MESSAGE_PATH_LOGICAL_NUM      = 19;
  final static int EVENTTYPE_CSW_MESSAGE_PATH_LOGICAL          = 20;
  final static int EVENTTYPE_CSW_MESSAGE_FCP_CONNECT           = 21;
  final static int EVENTTYPE_CSW_MESSAGE_ASYNC_PPRC            = 22;
  final static int EVENTTYPE_CSW_MESSAGE_XDC_INC_QUERY         = 23;

  // indicates that this event holds a list of events
  final static int EVENTTYPE_BULK_EVENT                  = 50;

  //constants for the event type bulk event
  final static int EVENTTYPE_FLASHCOPY_EVENT             = 60;
  /**
   * Codes 60 to 75 are the entries that can appear inside a bulk event (50).
   */
  final static int EVENTTYPE_PPRC_EVENT                  = 61;
  final static int EVENTTYPE_PATH_EVENT                  = 62;
  final static int EVENTTYPE_ASYNC_PPRC_STATUS_SUCCESSFUL_EVENT             = 63;
  final static int EVENTTYPE_ASYNC_PPRC_STATUS_FAILED_EVENT             = 64;
  final static int EVENTTYPE_ASYNC_PPRC_STATUS_FATAL_EVENT             = 65;
  final static int EVENTTYPE_SESSION_EVENT               = 66;
  final static int EVENTTYPE_CONFIGURATION_EVENT         = 67;
  final static int EVENTTYPE_ASYNC_PPRC_EVENT            = 68;
  final static int EVENTTYPE_RESPOSITORY_EVENT           = 69;
  final static int EVENTTYPE_SESSION_OPENED_EVENT        = 70;
  final static int EVENTTYPE_SESSION_CLOSED_EVENT        = 71;
  final static int EVENTTYPE_SESSION_VOLUME_JOIN_PENDING_EVENT  = 72;
  final static int EVENTTYPE_SESSION_VOLUME_JOINED_EVENT = 73;
  final static int EVENTTYPE_SESSION_VOLUME_REMOVE_PENDING_EVENT  = 74;
  final static int EVENTTYPE_SESSION_VOLUME_REMOVED_EVENT = 75;
  final static int EVENTTYPE_EVENT_LOST_EVENT             = 80;
  final static int EVENTTYPE_ERROR_OCCURED_EVENT         = 81;

  // constants for cluster fail over/back event
  final static int EVENTTYPE_CLUSTER_FAIL_OVER_EVENT     = 90;
  final static int EVENTTYPE_CLUSTER_FAIL_BACK_DUAL_EVENT = 91;
  final static int EVENTTYPE_CLUSTER_FAIL_BACK_SERVICE_EVENT = 92;

  final static int EVENTTYPE_UNKNOWN_EVENT               = 99;

  /** Event Subtype values */
  final static int EVENT_SUBTYPE_NOT_USED               = 0;

  /**
   * The copy subtypes and the repository subtypes reuse the numbers 1, 2 and -1, so a subtype is
   * only meaningful together with its event type.
   */
  final static int EVENT_SUBTYPE_COPY_CREATED            = 1;
  final static int EVENT_SUBTYPE_COPY_CHANGED            = 2;
  final static int EVENT_SUBTYPE_COPY_DELETED            = 3;
  final static int EVENT_SUBTYPE_COPY_COMPLETED          = 4;
  final static int EVENT_SUBTYPE_UNKNOWN                 = -1;

  final static int EVENT_SUBTYPE_REPOSITORY_FULL         = 1;
  final static int EVENT_SUBTYPE_REPOSITORY_ALMOST_FULL  = 2;
  final static int EVENT_SUBTYPE_REPOSITORY_UNKNOWN      = -1;

  final static short EVENT_LOST_REASON_UNKNOWN             = 000;
  /**
   * Octal literals again, holding the short values 0 to 6.
   */
  final static short EVENT_LOST_REASON_COMMUNICATION_LOSS  = 001;
  final static short EVENT_LOST_REASON_SERVER_ERROR        = 002;
  final static short EVENT_LOST_REASON_CLIENT_QUEUE_FULL   = 003;
  final static short EVENT_LOST_REASON_SERVER_QUEUE_FULL   = 004;
  final static short EVENT_LOST_REASON_INTERNAL_ERROR      = 005;
  final static short EVENT_LOST_REASON_NETWORK_CONNECTION_LOST   = 006;

  final static int INFO_PACKET_INTEGER_SIZE              = 6;
  /**
   * Each 32-bit integer takes 4 bytes, so the six-integer info packet is 4 * 6 = 24 bytes long.
   */
  final static int INFO_PACKET_BYTE_SIZE                 = 4 * INFO_PACKET_INTEGER_SIZE;
  /**
   * Positions of 32-bit integers found within information packet
   */
  final static int INFO_PACKET_INDEX_FUNCTION                       = 0;
  /**
   * Indices 0 to 5 cover all six integers of the info packet, with no unused slot.
   */
  final static int INFO_PACKET_INDEX_COMMAND_ID                     = 1;
  final static int INFO_PACKET_INDEX_NUMBER_CCWS                    = 2;
  final static int INFO_PACKET_INDEX_CCW_BUFFER_TOTAL_SIZE_BYTES    = 3;
  final static int INFO_PACKET_INDEX_CCW_BUFFER_ACTUAL_SIZE_BYTES   = 4;
  final static int INFO_PACKET_INDEX_LSS_NUMBER                     = 5;

  final static int RESULT_PACKET_INTEGER_SIZE            = 4;
  /**
   * The result packet has four integers, giving 4 * 4 = 16 bytes.
   */
  final static int RESULT_PACKET_BYTE_SIZE               = 4 * RESULT_PACKET_INTEGER_SIZE;
  /**
   * Positions of 32-bit integers found within result packet
   */
  final static int RESULT_PACKET_INDEX_RETURN_TYPE              = 0;
  /**
   * Indices 0 to 3 fill the result packet exactly; the command id sits in slot 1 here, as it does
   * in the info packet.
   */
  final static int RESULT_PACKET_INDEX_COMMAND_ID               = 1;
  final static int RESULT_PACKET_INDEX_COMMAND_STATUS           = 2;
  final static int RESULT_PACKET_INDEX_RETURN_TOTAL_SIZE_BYTES  = 3;
}
