/*
 * Builds, once when the class loads, a fixed lookup from alert key strings to
 * AlertNotificationInfo records. Each record bundles an alert category from TPCAlertApi with an
 * SNMP trap description, a TEC event description and a message description. Keys are either
 * session or HA status texts such as "Defined" or "Synchronized", or the public String constants
 * declared beside their int sequence numbers. Java runs static initializers in textual order, so
 * every constant, array and OID the static block reads already exists when the block fills
 * alertNotificationTable. The block ends by publishing alertNotificationMap as an unmodifiable
 * view of that table; until then the field is null.
 */
package com.ibm.csm.server.session.notification;

import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;
import com.ibm.replication.tpc.proxy.TPCAlertApi;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * Repository of the SNMP, TEC and message information used for alert notifications.
 */
public class AlertNotificationMsgRepository {
    /**
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for SSC state transition events
     */
    public static final int ibmTPCRMsscDefined = 1;
    /**
     * Each SSC int is used twice in its table entry: as the sequence number given to
     * SnmpNotificationInfo and as the last component appended to trapoid. Preparing's trap OID is
     * therefore trapoid followed by 2. Changing a value here changes the trap OID that receivers
     * see for that state.
     */
    public static final int ibmTPCRMsscPreparing = 2;
    public static final int ibmTPCRMsscPrepared = 3;
    /**
     * Two table entries use this value: "Suspended" and "Suspended (Partial)". Both also use
     * TEC_SSC_SUSPENDED and the same message, so a receiver gets an identical trap and TEC class
     * for either state.
     */
    public static final int ibmTPCRMsscSuspended = 4;
    public static final int ibmTPCRMsscRecovering = 5;
    public static final int ibmTPCRMsscTargetAvailable = 6;
    /**
     * The sequence numbers in this class run from 1 to 36 and are spread across groups; for
     * example, 19 to 23 come after the HASC values 14 to 18. A new constant must take a number no
     * other ibmTPCR constant here uses. Otherwise two alert types would share one trap OID.
     */
    public static final int ibmTPCRMsscSuspending = 19;
    public static final int ibmTPCRMsscSuspendedH2H3 = 20;
    public static final int ibmTPCRMsscSuspendedH1H3 = 21;
    /**
     * Flashing's trap OID is trapoid followed by 22, which is the same derivation every SSC entry
     * follows with its own constant.
     */
    public static final int ibmTPCRMsscFlashing = 22;
    public static final int ibmTPCRMsscTerminating = 23;
    /**
     * Protected and Unprotected take 33 and 34, after the task-tracking values 31 and 32. Their
     * entries otherwise reuse the same SNMP, TEC and message arrays as the other SSC states.
     */
    public static final int ibmTPCRMsscProtected = 33;
    public static final int ibmTPCRMsscUnprotected = 34;
    
    /**
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Copysets changes in SSC
     */
    public static final String CC_COPYSET = "ibmTPCRMccCopySet";
    /**
     * The CC_COPYSET entry is the only one in the table that passes 15, rather than 0, as the last
     * AlertNotificationInfo argument. Its SNMP, TEC and message parts each carry the session name
     * alone.
     */
    public static final int ibmTPCRMccCopySet = 7;
    
    /**
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Paths changes in SSC
     */
    public static final String CC_PATHS = "ibmTPCRMccPaths";
    /**
     * The CC_PATHS entry passes empty name, type and OID arrays to every channel. Its trap and TEC
     * event therefore hold no session or server values, and message IWNR1957I gets no named
     * values.
     */
    public static final int ibmTPCRMccPaths = 8;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Session Suspending Events
     */
    public static final String SE_END = "ibmTPCRMseEnd";
    /**
     * The SE_END entry lists VAR_SESSION_NAME where other entries list TEC_VAR_SESSIONNAME as the
     * TEC attribute name. Both constants hold "sessionName", so the attribute sent is the same.
     */
    public static final int ibmTPCRMseEnd = 9;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP)for backup events
     */
    public static final String BACKUP_AUTOROLL = "ibmTPCRbackupAutoRoll";
    /**
     * Both backup entries are filed under TPCAlertApi.getRmSuspendEventNotify(), the same category
     * as SE_END. They carry backup time, backup ID and session name in that order on all three
     * channels.
     */
    public static final int ibmTPCRMbackupAutoRoll = 35;
    
    /**
     * This key differs from BACKUP_AUTOROLL in its text and entry, but both entries share
     * backupHashNames and threeString. The two differ only in sequence number, TEC class and
     * message ID.
     */
    public static final String BACKUP_RETENTION_EXP_FAIL = "ibmTPCRMbackupRetentionExpFail";
    /**
     * At 36 this is the highest sequence number in use, so it yields the largest trap OID suffix
     * under trapoid.
     */
    public static final int ibmTPCRMbackupRetentionExpFail = 36;
    

    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for CS Time Out to Storage Subsystem
     */
    public static final String CF_TO_SUBSYS = "ibmTPCRMcfTOSS";
    /**
     * The storage timeout and storage error entries share serverSubsystemHashNames, twoString and
     * cfscu. Their TEC attribute is named "storageName" while the lookup name is "subsystemName",
     * so TEC attribute names need not match the hash names they are paired with.
     */
    public static final int ibmTPCRMcfTOSS = 10;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for CS Error Communication with Storage 
     * Subsystem State
     */   
    public static final String CF_ERROR_SUBSYS = "ibmTPCRMcfErrorSS";
    /**
     * The error entry is the same as the timeout entry except for sequence 11, class
     * TEC_CF_STORAGE_ERROR and message IWNR1955E.
     */
    public static final int ibmTPCRMcfErrorSS = 11;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for CS communication with Active MS 
     * Failure
     */  
    public static final String CF_ACTIVE_ERROR = "ibmTPCRMcfActiveError";
    /**
     * The active-failure entry uses activeStandbyHashNames on all three channels, so the active
     * server name comes first in its SNMP variables, TEC attributes and message values.
     */
    public static final int ibmTPCRMcfActiveError = 12;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for CS communication with Standby MS 
     * Failure
     */ 
    public static final String CF_STANDBY_ERROR = "ibmTPCRMcfStandbyError";
    /**
     * The standby-failure entry lists the standby name first in its TEC attributes and message,
     * the reverse of the active-failure entry; its trap sends each name under its own OID.
     */
    public static final int ibmTPCRMcfStandbyError = 13;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for CS Path check failure 
     */ 
    public static final String CF_PATH_ERROR = "ibmTPCRMcfPathStateError";
    /**
     * The cf prefix notwithstanding, this entry is filed under TPCAlertApi.getRmConfigChange(),
     * like CC_PATHS, not under getRmCommunicationFailure(). Like CC_PATHS, it carries no variables
     * on any channel.
     */
    public static final int ibmTPCRMcfPathStateError = 30;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for HASC alerts
     */ 
    public static final int ibmTPCRMhascOffline = 14;
    /**
     * The HASC values 14 to 18 are keyed by HA status texts rather than String constants. The
     * "Unknown" key uses ibmTPCRMhascOffline, so the key text and the constant name differ for
     * that status.
     */
    public static final int ibmTPCRMhascSync = 15;
    public static final int ibmTPCRMhascConsistentOffline = 16;
    public static final int ibmTPCRMhascSyncPend = 17;
    /**
     * Every HASC entry uses three different name sets: serverName and remoteServerName for SNMP,
     * the active and standby names for TEC, and the active and standby names plus currentHAStatus
     * for the message.
     */
    public static final int ibmTPCRMhascDisconnected = 18;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for authentication changed for AMC
     */ 
    public static final String AMC_AUTH_CHANGED = "ibmTPCRauthChanged";
    /**
     * The AMC entry is the only one whose MsgNotificationInfo gets a null message ID. Its one
     * message name, VAR_AUTH_MECH_CHANGE_ENTIRE_STRING, appears in neither its SNMP nor its TEC
     * names.
     */
    public static final int ibmTPCRMauthChanged = 25;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Warning RPO
     */
    public static final String RPO_ALERT_WARNING = "ibmRPOWarningAlert";
    /**
     * The warning and severe RPO entries share every name, type and OID array and are both filed
     * under getRmSessionStateChange(). They differ only in sequence number (26 or 27), TEC class
     * and message ID.
     */
    public static final int ibmTPCRRPOWarning = 26;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Severe RPO
     */
    public static final String RPO_ALERT_SEVERE = "ibmRPOSevereAlert";
    /**
     * The severe entry's message ID IWNR2752E is the only thing besides its class and sequence
     * that sets it apart from the warning entry.
     */
    public static final int ibmTPCRRPOSevere = 27;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Auto Restart
     */
    public static final String AUTO_RESTART_PROCESSED = "ibmTPCRsscAutoRestartProcessed";
    /**
     * The processed-restart entry's message reuses sscrestartTecHashNames, so its message values
     * are session name then delay time, the same order as its SNMP variables.
     */
    public static final int ibmTPCRAutoRestartProcessed = 28;
    
    /**
     * The failed-restart entry carries only the session name and, like SE_END, names its TEC
     * attribute with VAR_SESSION_NAME.
     */
    public static final String AUTO_RESTART_FAILED = "ibmTPCRsscAutoRestartFailed";
    public static final int ibmTPCRAutoRestartFailed = 29;
    
    /** 
     * SNMP alert sequence numbers and event types (both TEC and SNMP) for Task Tracking
     */
    public static final String SCHEDULED_TASK_FINISHED = "ibmTPCRtaskFinished";
    /**
     * The two task-tracking entries are the only ones filed under TPCAlertApi.getResRmServer().
     * Each carries just the task name, under the taskname OID.
     */
    public static final int ibmTPCRtaskFinished = 31;
    
    /**
     * The error entry mirrors SCHEDULED_TASK_FINISHED except for sequence 32, class TEC_TASK_ERROR
     * and message IWNR2219E.
     */
    public static final String SCHEDULED_TASK_ERROR = "ibmTPCRtaskError";
    public static final int ibmTPCRtaskError = 32;
    
    // Hashtable containing the alert information for each event
    static final Hashtable<String, AlertNotificationInfo> alertNotificationTable = new Hashtable<String, AlertNotificationInfo>();
    
    /**
     * This field is not final and stays null until the last statement of the static block assigns
     * it. It is a view of alertNotificationTable, not a copy, so a later put on that
     * package-visible Hashtable would still show through it.
     */
    static Map<String, AlertNotificationInfo> alertNotificationMap = null;
    
    /**
     * The field is neither final nor private, so other code in the package can replace this
     * OctetString after the class loads.
     */
    static OctetString comString = new OctetString("public", true);
    
    // variable names for SNMP alerts
    static final String VAR_SESSION_NAME = "sessionName";
    /**
     * These names are shared across the SNMP, TEC and message descriptions of an entry. Several
     * hold the same text as a TEC_VAR constant (sessionName, previousState, currentState), but
     * some do not: subsystemName pairs with storageName and authMechanism with
     * authenticationMechanism.
     */
    static final String VAR_PREV_SESSION_STATE = "previousState";
    static final String VAR_CURR_SESSION_STATE = "currentState";
    /**
     * Production site is sent in SSC traps and TEC events but is absent from sscMsgHashNames, so
     * the SSC message does not include it.
     */
    static final String VAR_PRODUCTION_SITE = "productionSite";
    static final String VAR_SERVER_NAME = "serverName";
    static final String VAR_SUBSYSTEM_NAME = "subsystemName";
    static final String VAR_ACTIVE_SERVER_NAME = "activeServerName";
    static final String VAR_STANDBY_SERVER_NAME = "standbyServerName";
    static final String VAR_REMOTE_SERVER_NAME = "remoteServerName";
    /**
     * This name appears only in activeStandbyStateHashNames, so only the five HASC messages list
     * it.
     */
    static final String VAR_CURR_HA_STATUS = "currentHAStatus";
    static final String VAR_ELAPSED_TIME_KEY = "elapsedTimeKey";
    static final String VAR_AUTH_MECHANISM = "authMechanism";
    /**
     * This name is used only as the single message value of the AMC entry.
     */
    static final String VAR_AUTH_MECH_CHANGE_ENTIRE_STRING = "authMechanismChangeString";
    static final String VAR_ROLEPAIR_NAME = "rolepair";
    static final String VAR_THRESHOLD = "threshold";
    static final String VAR_DELAYTIME = "delaytime";
    static final String VAR_TASK_NAME = "taskName";
    /**
     * The backup arrays list time first, then ID, then session, even though these two constants
     * are declared ID first.
     */
    static final String VAR_BACKUP_ID = "backupID";
    static final String VAR_BACKUP_TIME = "backupTime";
    
    
    // SNMP Trap OID definitions
    final static int[] timerint = {1, 3, 6, 1, 2, 1, 1, 3, 0};
    /**
     * The timer, SNMPtrap, SNMPtrapEnterprise and IBMoid OIDs are each built from the int array
     * declared just above them.
     */
    final static OID timer = new OID(timerint);
    final static int[] trapint = {1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0};
    final static OID SNMPtrap = new OID(trapint);
    final static int[] enterpriseint = {1, 3, 6, 1, 6, 3, 1, 1, 4, 3, 0};
    final static OID SNMPtrapEnterprise = new OID(enterpriseint);
    final static int[] IBMoidint = {1, 3, 6, 1, 4, 1, 2};
    final static OID IBMoid = new OID(IBMoidint);
    final static int[] TPCRMoidint = {1, 3, 6, 1, 4, 1, 2, 6, 208};
    /**
     * TPCRMoid is the root for trapoid and vars, and every trap and variable OID in the table
     * derives from it. Changing it shifts all of them at once.
     */
    final static OID TPCRMoid = new OID(TPCRMoidint);
    /**
     * Each entry's trap OID is trapoid concatenated with its sequence number. For example,
     * "Suspended" gives TPCRMoid then 0 then 4.
     */
    final static OID trapoid = TPCRMoid.concatenate(0);
    /**
     * Every variable OID below is vars, then a distinct index from 1 to 15, then 0. These lines
     * must stay after TPCRMoid and vars; if the order is swapped, the static initializer would
     * call concatenate on a null field and class loading would fail.
     */
    final static OID vars = TPCRMoid.concatenate(1);
    /**
     * Session is vars then 1 then 0. It is shared by the SSC, copyset, suspend-event, backup, RPO,
     * restart and session entries.
     */
    final static OID session = vars.concatenate(1).concatenate(0);
    /**
     * The previous-state OID pairs with VAR_PREV_SESSION_STATE in sscvars. No OID is declared for
     * the current state, so SSC traps send session, previous state and production site only, while
     * TEC events also send currentState.
     */
    final static OID oldState = vars.concatenate(2).concatenate(0);
    final static OID productionSite = vars.concatenate(3).concatenate(0);
    /**
     * The server OID is the first variable in three pairs: cfscu with the storage subsystem, hasc
     * with the remote server, and amc with the authentication mechanism.
     */
    final static OID server = vars.concatenate(4).concatenate(0);
    final static OID storageSubsystem = vars.concatenate(5).concatenate(0);
    final static OID activeServer = vars.concatenate(6).concatenate(0);
    final static OID standbyServer = vars.concatenate(7).concatenate(0);
    final static OID remoteServer = vars.concatenate(8).concatenate(0);
    final static OID authMechanism = vars.concatenate(9).concatenate(0);
    final static OID rolepair = vars.concatenate(10).concatenate(0);
    final static OID threshold = vars.concatenate(11).concatenate(0);
    final static OID delaytime = vars.concatenate(12).concatenate(0);
    final static OID taskname = vars.concatenate(13).concatenate(0);
    /**
     * The indexes 14 for backup time and 15 for backup ID continue after taskname's 13. Both
     * backup entries list backupTime before backupID, to match backupHashNames.
     */
    final static OID backupTime =  vars.concatenate(14).concatenate(0);
    final static OID backupID =  vars.concatenate(15).concatenate(0);
    
    // table entry hashes for SNMP alerts
    final static int stringtype = 1;
    final static int inttype = 2;
    static final String[] sscargs = {VAR_SESSION_NAME, VAR_PREV_SESSION_STATE, VAR_CURR_SESSION_STATE, VAR_PRODUCTION_SITE};
    /**
     * In every entry the SNMP name, type and OID arrays have equal lengths and list names and OIDs
     * in matching order. Here, for example, sessionName, previousState and productionSite line up
     * with session, oldState and productionSite. A change to one array needs the matching change
     * to its partners.
     */
    static final String[] sschash = {VAR_SESSION_NAME, VAR_PREV_SESSION_STATE, VAR_PRODUCTION_SITE};
    /**
     * The order here (role pair, session, threshold) is the same as in sscrpovars and in
     * sscrpoTecTypes.
     */
    static final String[] sscrpohash = {VAR_ROLEPAIR_NAME, VAR_SESSION_NAME, VAR_THRESHOLD};
    /**
     * The order here (session, then delay time) matches sscrestartvars.
     */
    static final String[] sscrestarthash = {VAR_SESSION_NAME, VAR_DELAYTIME};
    static final OID[] sscvars = {session, oldState, productionSite};
    /**
     * The SSC, RPO and three-string type arrays all hold three stringtype codes, the same length
     * as the three-name arrays they accompany.
     */
    static final int[] ssctypes = {stringtype, stringtype, stringtype};
    static final int[] sscrpotypes = {stringtype, stringtype, stringtype};
    static final int[] sscrestarttypes = {stringtype, stringtype};
    /**
     * Used by every single-variable entry (copyset, suspend event, restart failure, both task
     * entries), each paired with a one-name and one-OID array.
     */
    static final int[] oneString = {stringtype};
    /**
     * Used by every two-variable entry: storage timeout and error, active and standby failure, the
     * five HASC statuses, and the AMC entry.
     */
    static final int[] twoString = {stringtype, stringtype};
    static final int[] threeString = {stringtype, stringtype, stringtype};
    /**
     * The first element is the server OID and the second is the storage subsystem OID, matching
     * serverSubsystemHashNames.
     */
    static final OID[] cfscu = {server, storageSubsystem};
    /**
     * Both communication-failure entries, active and standby, send this same pair with the active
     * server OID first.
     */
    static final OID[] cfrms = {activeServer, standbyServer};
    /**
     * Only the HASC entries use this pair, with server first and remote server second, as
     * haStateChangeHashNames lists them.
     */
    static final OID[] hasc = {server, remoteServer};
    /**
     * Only the AMC entry uses this pair, matching authMechanismHashNames.
     */
    static final OID[] amc = {server, authMechanism};
    static final OID[] sscrpovars = {rolepair, session, threshold};
    static final OID[] sscrestartvars = {session, delaytime};
    
    ////////////////////////////////
    ////////// TEC EVENTS //////////
    ////////////////////////////////
    
    // TEC Message Parts
    static final String TEC_VAR_SESSIONNAME = "sessionName";
    /**
     * TEC attribute names, given to TECEventInfo as its second argument alongside the lookup names
     * in its third. The two arrays have the same length in every entry.
     */
    static final String TEC_VAR_PREV_STATE = "previousState";
    static final String TEC_VAR_CURR_STATE = "currentState";
    static final String TEC_VAR_PROD_SITE = "productionSite";
    static final String TEC_VAR_SERVER_NAME = "serverName";
    /**
     * "storageName" is the TEC attribute for the subsystem value that the SNMP and message
     * channels look up as "subsystemName".
     */
    static final String TEC_VAR_STORAGE_NAME = "storageName";
    static final String TEC_VAR_ACTIVE_SERVER = "activeServerName";
    static final String TEC_VAR_STANDBY_SERVER = "standbyServerName";
    /**
     * "authenticationMechanism" is the TEC attribute for the value looked up as "authMechanism".
     */
    static final String TEC_VAR_AUTH_MECHANISM = "authenticationMechanism";
    static final String TEC_VAR_ROLEPAIR = "rolepair";
    static final String TEC_VAR_THRESHOLD = "threshold";
    static final String TEC_VAR_DELAYTIME = "delaytime";
    static final String TEC_VAR_TASKNAME = "taskname";
    static final String TEC_VAR_BACKUP_ID = "backupID";
    static final String TEC_VAR_BACKUP_TIME = "backupTime";
    
    // TEC event class names
    final static String TEC_SSC_DEFINED = "DefinedSSCAlert";
    /**
     * Each constant is the TEC event class of one table entry. Keeping them distinct lets a TEC
     * receiver tell the alert types apart even where entries share every other array.
     */
    final static String TEC_SSC_PREPARING = "PreparingSSCAlert";
    final static String TEC_SSC_PREPARED = "PreparedSSCAlert";
    /**
     * This class is used by both the "Suspended" and "Suspended (Partial)" entries, so a TEC
     * receiver cannot tell those two states apart by class.
     */
    final static String TEC_SSC_SUSPENDED = "SuspendedSSCAlert";
    final static String TEC_SSC_RECOVERING = "RecoveringSSCAlert";
    final static String TEC_SSC_TARGETAVAILABLE = "TargetAvailableSSCAlert";
    final static String TEC_SSC_SUSPENDING = "SuspendingSSCAlert";
    final static String TEC_SSC_SUSPENDEDH2H3 = "SuspendedH2H3SSCAlert";
    final static String TEC_SSC_SUSPENDEDH1H3 = "SuspendedH1H3SSCAlert";
    final static String TEC_SSC_FLASHING = "FlashingSSCAlert";
    final static String TEC_SSC_TERMINATING = "TerminatingSSCAlert";
    final static String TEC_SSC_RPOWARNING = "RPOWarningSSCAlert";
    final static String TEC_SSC_RPOSEVERE = "RPOSevereSSCAlert";
    final static String TEC_SSC_AUTORESTARTPROCESSED = "SessionAutoRestartProcessedAlert";
    final static String TEC_SSC_AUTORESTARTFAILED = "SessionAutoRestartFailedRestartAlert";
    final static String TEC_SSC_PROTECTED = "ProtectedSSCAlert";
    final static String TEC_SSC_UNPROTECTED = "UnprotectedSSCAlert";
    final static String TEC_CC_COPYSET = "CopysetCCAlert";
    final static String TEC_CC_PATH = "PathCCAlert";
    /**
     * The CF_PATH_ERROR entry uses this class, even though its name starts with TEC_CC.
     */
    final static String TEC_CC_PATH_ERROR = "PathError";
    final static String TEC_SE_SEVERE = "SuspendingEventAlert";
    final static String TEC_CF_STORAGE_ERROR = "StorageErrorCFAlert";
    final static String TEC_CF_STORAGE_TIMEOUT = "StorageTimeoutCFAlert";
    final static String TEC_CF_ACTIVE = "ActiveCFAlert";
    final static String TEC_CF_STANDBY = "StandbyCFAlert";
    /**
     * The "Unknown" HASC entry uses this class, together with sequence ibmTPCRMhascOffline.
     */
    final static String TEC_HASC_UNKNOWN = "UnknownHASCAlert";
    final static String TEC_HASC_SYNCHRONIZED = "SynchronizedHASCAlert";
    final static String TEC_HASC_DISC_CONSISTENT = "DisconnectedConsistentHASCAlert";
    final static String TEC_HASC_SYNC_PENDING = "SynchronizationPendingHASCAlert";
    final static String TEC_HASC_DISCONNECTED = "DisconnectedHASCAlert";
    final static String TEC_AMC_AUTH_INVALID = "InvalidAMCAlert";
    final static String TEC_AMC_AUTH_CHANGED = "AuthenticationAMCAlert";
    final static String TEC_TASK_FINISHED = "TaskFinishedAlert";
    final static String TEC_TASK_ERROR = "TaskErrorAlert";
    final static String TEC_BACKUP_AUTOROLL = "BackupAutoRollAlert";
    final static String TEC_BACKUP_RETENTIONFAILURE = "BackupRetentionExpFail"; 
    
    /**
     * TEC event types, attribute types and unique hash names used per event
     */
    static final String[] sscTecTypes = {TEC_VAR_SESSIONNAME, TEC_VAR_PREV_STATE, TEC_VAR_CURR_STATE, TEC_VAR_PROD_SITE};
    /**
     * The active-failure entry and all five HASC entries use this array as their TEC attribute
     * names, always paired with activeStandbyHashNames.
     */
    static final String[] tecActiveStandbyNames = {TEC_VAR_ACTIVE_SERVER, TEC_VAR_STANDBY_SERVER};
    static final String[] tecAuthChangeNames = {TEC_VAR_SERVER_NAME, TEC_VAR_AUTH_MECHANISM};
    static final String[] sscrpoTecTypes = {TEC_VAR_ROLEPAIR, TEC_VAR_SESSIONNAME, TEC_VAR_THRESHOLD};
    static final String[] sscrestartTecTypes = {TEC_VAR_SESSIONNAME, TEC_VAR_DELAYTIME};
    /**
     * The SSC message gets session, previous state and current state; only the SNMP and TEC sides
     * carry the production site.
     */
    static final String[] sscMsgHashNames = {VAR_SESSION_NAME, VAR_PREV_SESSION_STATE, VAR_CURR_SESSION_STATE};
    /**
     * This array lines up with sscTecTypes by position, so each SSC TEC attribute is paired with
     * the lookup name of the same text.
     */
    static final String[] sscTecHashNames = {VAR_SESSION_NAME, VAR_PREV_SESSION_STATE, VAR_CURR_SESSION_STATE, VAR_PRODUCTION_SITE};
    static final String[] serverSubsystemHashNames = {VAR_SERVER_NAME, VAR_SUBSYSTEM_NAME};
    static final String[] activeStandbyHashNames = {VAR_ACTIVE_SERVER_NAME, VAR_STANDBY_SERVER_NAME};
    static final String[] standbyActiveHashNames = {VAR_STANDBY_SERVER_NAME, VAR_ACTIVE_SERVER_NAME};
    /**
     * The HASC SNMP side reads serverName and remoteServerName, while its TEC and message sides
     * read active and standby names.
     */
    static final String[] haStateChangeHashNames = {VAR_SERVER_NAME, VAR_REMOTE_SERVER_NAME};
    /**
     * The HASC messages alone append currentHAStatus after the active and standby names, giving
     * IWNR1951I three values.
     */
    static final String[] activeStandbyStateHashNames = {VAR_ACTIVE_SERVER_NAME, VAR_STANDBY_SERVER_NAME, VAR_CURR_HA_STATUS};
    static final String[] authMechanismHashNames = {VAR_SERVER_NAME, VAR_AUTH_MECHANISM};
    /**
     * The message and TEC lookup arrays for RPO alerts hold the same names in the same order as
     * sscrpohash.
     */
    static final String[] sscrpoMsgHashNames = {VAR_ROLEPAIR_NAME, VAR_SESSION_NAME, VAR_THRESHOLD};
    static final String[] sscrpoTecHashNames = {VAR_ROLEPAIR_NAME, VAR_SESSION_NAME, VAR_THRESHOLD};
    static final String[] sscrestartTecHashNames = {VAR_SESSION_NAME, VAR_DELAYTIME};
    /**
     * One array serves as the SNMP names, TEC lookup names and message names for both backup
     * entries, so its order fixes the value order on every channel.
     */
    static final String[] backupHashNames = {VAR_BACKUP_TIME, VAR_BACKUP_ID, VAR_SESSION_NAME};
    
    /**
     * Initialize table of SNMP alerts and TEC messages
     */
    
    static {
      
        // SSC State Changes
        alertNotificationTable.put(
                "Defined", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscDefined, 
                                trapoid.concatenate(ibmTPCRMsscDefined), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_DEFINED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Every SSC state entry differs from "Defined" only in its key, sequence constant and TEC
        // class. They share message IWNR1950I and one set of name arrays. The key is matched as an
        // exact string, so case and spacing must equal the state text that is looked up.
        // Hashtable.put replaces any earlier value stored under the same key.
        alertNotificationTable.put(
                "Preparing", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscPreparing, 
                                trapoid.concatenate(ibmTPCRMsscPreparing), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_PREPARING, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 3 and the TEC class PreparedSSCAlert.
        alertNotificationTable.put(
                "Prepared", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscPrepared, 
                                trapoid.concatenate(ibmTPCRMsscPrepared), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_PREPARED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // The "Suspended (Partial)" entry near the end of the block sends exactly what this one
        // does.
        alertNotificationTable.put(
                "Suspended", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscSuspended, 
                                trapoid.concatenate(ibmTPCRMsscSuspended), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_SUSPENDED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 5 and the TEC class RecoveringSSCAlert.
        alertNotificationTable.put(
                "Recovering", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscRecovering, 
                                trapoid.concatenate(ibmTPCRMsscRecovering), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_RECOVERING, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // The key contains a space, so a lookup with "TargetAvailable" would not find this entry.
        alertNotificationTable.put(
                "Target Available", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscTargetAvailable, 
                                trapoid.concatenate(ibmTPCRMsscTargetAvailable), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_TARGETAVAILABLE, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 19 and the class SuspendingSSCAlert. It is distinct from "Suspended",
        // which uses sequence 4.
        alertNotificationTable.put(
                "Suspending", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscSuspending, 
                                trapoid.concatenate(ibmTPCRMsscSuspending), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_SUSPENDING, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Unlike "Target Available", this key has no space, and its sequence is 20.
        alertNotificationTable.put(
                "SuspendedH2H3", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscSuspendedH2H3, 
                                trapoid.concatenate(ibmTPCRMsscSuspendedH2H3), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_SUSPENDEDH2H3, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 21. It differs from the previous key by one character, and Hashtable keys
        // must match in full.
        alertNotificationTable.put(
                "SuspendedH1H3", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscSuspendedH1H3, 
                                trapoid.concatenate(ibmTPCRMsscSuspendedH1H3), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_SUSPENDEDH1H3, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 22 and the class FlashingSSCAlert.
        alertNotificationTable.put(
                "Flashing", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscFlashing, 
                                trapoid.concatenate(ibmTPCRMsscFlashing), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_FLASHING, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 23 and the class TerminatingSSCAlert.
        alertNotificationTable.put(
                "Terminating", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscTerminating, 
                                trapoid.concatenate(ibmTPCRMsscTerminating), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_TERMINATING, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 33 with the class ProtectedSSCAlert.
        alertNotificationTable.put(
                "Protected", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscProtected, 
                                trapoid.concatenate(ibmTPCRMsscProtected), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_PROTECTED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // Uses sequence 34. "Unprotected" is a separate key, not a prefix match of "Protected".
        alertNotificationTable.put(
                "Unprotected", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscUnprotected, 
                                trapoid.concatenate(ibmTPCRMsscUnprotected), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_UNPROTECTED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));

        // SNMP alerts for Copysets changed in the SSC
        alertNotificationTable.put(
                CC_COPYSET, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmConfigChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMccCopySet, 
                                trapoid.concatenate(ibmTPCRMccCopySet), 
                                new String[] {VAR_SESSION_NAME}, 
                                oneString, 
                                new OID[] {session}), 
                        new TECEventInfo(
                                TEC_CC_COPYSET, 
                                new String[] {TEC_VAR_SESSIONNAME}, 
                                new String[] {VAR_SESSION_NAME}),
                        new MsgNotificationInfo(
                                "IWNR1956I", 
                                new String[] {VAR_SESSION_NAME}),15));

        // SNMP alerts for Paths changed in the SSC
        alertNotificationTable.put(
                CC_PATHS, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmConfigChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMccPaths, 
                                trapoid.concatenate(ibmTPCRMccPaths), 
                                new String[] {}, 
                                new int[] {}, 
                                new OID[] {}), 
                        new TECEventInfo(
                                TEC_CC_PATH, 
                                new String[] {}, 
                                new String[] {}),
                        new MsgNotificationInfo(
                                "IWNR1957I", 
                                new String[] {}),0));
        
        // SNMP alerts for error while checking for connected paths
        alertNotificationTable.put(
                CF_PATH_ERROR, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmConfigChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMcfPathStateError, 
                                trapoid.concatenate(ibmTPCRMcfPathStateError), 
                                new String[] {}, 
                                new int[] {}, 
                                new OID[] {}), 
                        new TECEventInfo(
                                TEC_CC_PATH_ERROR, 
                                new String[] {}, 
                                new String[] {}),
                        new MsgNotificationInfo(
                                "IWNR1963W", 
                                new String[] {}),0));

        // SNMP alerts for Suspending Events in the SSC
        alertNotificationTable.put(
                SE_END, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSuspendEventNotify(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMseEnd, 
                                trapoid.concatenate(ibmTPCRMseEnd), 
                                new String[] {VAR_SESSION_NAME}, 
                                oneString, 
                                new OID[] {session}), 
                        new TECEventInfo(
                                TEC_SE_SEVERE, 
                                new String[] {VAR_SESSION_NAME}, 
                                new String[] {VAR_SESSION_NAME}),
                        new MsgNotificationInfo(
                                "IWNR1958W", 
                                new String[] {VAR_SESSION_NAME}),0));

        // SNMP alerts for Backup events
        alertNotificationTable.put(
                BACKUP_AUTOROLL, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSuspendEventNotify(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMbackupAutoRoll, 
                                trapoid.concatenate(ibmTPCRMbackupAutoRoll), 
                                backupHashNames, 
                                threeString, 
                                new OID[] {backupTime, backupID, session}), 
                        new TECEventInfo(
                                TEC_BACKUP_AUTOROLL, 
                                new String[] {TEC_VAR_BACKUP_TIME, TEC_VAR_BACKUP_ID, TEC_VAR_SESSIONNAME}, 
                                backupHashNames),
                        new MsgNotificationInfo(
                                "IWNR2810E", 
                                backupHashNames),0));
        
        // Carries the same three values as the auto-roll entry, in the same order, under its own
        // trap suffix 36.
        alertNotificationTable.put(
                BACKUP_RETENTION_EXP_FAIL, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSuspendEventNotify(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMbackupRetentionExpFail, 
                                trapoid.concatenate(ibmTPCRMbackupRetentionExpFail), 
                                backupHashNames, 
                                threeString,
                                new OID[] {backupTime, backupID, session}), 
                        new TECEventInfo(
                                TEC_BACKUP_RETENTIONFAILURE, 
                                new String[] {TEC_VAR_BACKUP_TIME, TEC_VAR_BACKUP_ID, TEC_VAR_SESSIONNAME}, 
                                backupHashNames),
                        new MsgNotificationInfo(
                                "IWNR2822E", 
                                backupHashNames),0));
    
        // SNMP alerts for Time Out to Storage Subsystem
        alertNotificationTable.put(
                CF_TO_SUBSYS, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmCommunicationFailure(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMcfTOSS, 
                                trapoid.concatenate(ibmTPCRMcfTOSS), 
                                serverSubsystemHashNames, 
                                twoString, 
                                cfscu), 
                        new TECEventInfo(
                                TEC_CF_STORAGE_TIMEOUT, 
                                new String[] {TEC_VAR_SERVER_NAME, TEC_VAR_STORAGE_NAME}, 
                                serverSubsystemHashNames),
                        new MsgNotificationInfo(
                                "IWNR1954E", 
                                serverSubsystemHashNames),0));

        // SNMP alerts for Error with Storage Subsystem
        alertNotificationTable.put(
                CF_ERROR_SUBSYS, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmCommunicationFailure(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMcfErrorSS, 
                                trapoid.concatenate(ibmTPCRMcfErrorSS), 
                                serverSubsystemHashNames, 
                                twoString, 
                                cfscu), 
                        new TECEventInfo(
                                TEC_CF_STORAGE_ERROR, 
                                new String[] {TEC_VAR_SERVER_NAME, TEC_VAR_STORAGE_NAME}, 
                                serverSubsystemHashNames),
                        new MsgNotificationInfo(
                                "IWNR1955E", 
                                serverSubsystemHashNames),0));

        // SNMP alerts for Error with ActiveMS
        alertNotificationTable.put(
                CF_ACTIVE_ERROR, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmCommunicationFailure(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMcfActiveError, 
                                trapoid.concatenate(ibmTPCRMcfActiveError), 
                                activeStandbyHashNames, 
                                twoString, 
                                cfrms), 
                        new TECEventInfo(
                                TEC_CF_ACTIVE, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1952E", 
                                activeStandbyHashNames),0));

        // SNMP alerts for Error with StandbyMS
        alertNotificationTable.put(
                CF_STANDBY_ERROR, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmCommunicationFailure(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMcfStandbyError, 
                                trapoid.concatenate(ibmTPCRMcfStandbyError), 
                                activeStandbyHashNames, 
                                twoString, 
                                cfrms), 
                        new TECEventInfo(
                                TEC_CF_STANDBY, 
                                new String[] {TEC_VAR_STANDBY_SERVER, TEC_VAR_ACTIVE_SERVER},
                                standbyActiveHashNames),
                        new MsgNotificationInfo(
                                "IWNR1953E", 
                                standbyActiveHashNames),0));

        // SNMP alerts for HASC alerts
        alertNotificationTable.put(
                "Unknown", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmMgmtServerStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMhascOffline, 
                                trapoid.concatenate(ibmTPCRMhascOffline), 
                                haStateChangeHashNames, 
                                twoString, 
                                hasc), 
                        new TECEventInfo(
                                TEC_HASC_UNKNOWN, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1951I", 
                                activeStandbyStateHashNames),0));

        // Uses sequence 15 under TPCAlertApi.getRmMgmtServerStateChange(), the category all five
        // HASC entries share.
        alertNotificationTable.put(
                "Synchronized", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmMgmtServerStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMhascSync, 
                                trapoid.concatenate(ibmTPCRMhascSync), 
                                haStateChangeHashNames, 
                                twoString, 
                                hasc), 
                        new TECEventInfo(
                                TEC_HASC_SYNCHRONIZED, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1951I", 
                                activeStandbyStateHashNames),0));

        // The key "Disconnected Consistent" maps to ibmTPCRMhascConsistentOffline, value 16.
        alertNotificationTable.put(
                "Disconnected Consistent", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmMgmtServerStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMhascConsistentOffline, 
                                trapoid.concatenate(ibmTPCRMhascConsistentOffline), 
                                haStateChangeHashNames, 
                                twoString, 
                                hasc), 
                        new TECEventInfo(
                                TEC_HASC_DISC_CONSISTENT, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1951I", 
                                activeStandbyStateHashNames),0));

        // Uses sequence 17. The key has a space, so it must be looked up as "Synchronization
        // Pending".
        alertNotificationTable.put(
                "Synchronization Pending", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmMgmtServerStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMhascSyncPend, 
                                trapoid.concatenate(ibmTPCRMhascSyncPend), 
                                haStateChangeHashNames, 
                                twoString, 
                                hasc), 
                        new TECEventInfo(
                                TEC_HASC_SYNC_PENDING, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1951I", 
                                activeStandbyStateHashNames),0));

        // This key is separate from "Disconnected Consistent"; Hashtable compares whole strings,
        // so each status finds its own entry, and this one uses sequence 18.
        alertNotificationTable.put(
                "Disconnected", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmMgmtServerStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMhascDisconnected, 
                                trapoid.concatenate(ibmTPCRMhascDisconnected), 
                                haStateChangeHashNames, 
                                twoString, 
                                hasc), 
                        new TECEventInfo(
                                TEC_HASC_DISCONNECTED, 
                                tecActiveStandbyNames, 
                                activeStandbyHashNames),
                        new MsgNotificationInfo(
                                "IWNR1951I", 
                                activeStandbyStateHashNames),0));
        
        // SNMP alerts for Authentication mechanism changed
        alertNotificationTable.put(
                AMC_AUTH_CHANGED, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmConfigChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMauthChanged, 
                                trapoid.concatenate(ibmTPCRMauthChanged), 
                                authMechanismHashNames, 
                                twoString, 
                                amc), 
                        new TECEventInfo(
                                TEC_AMC_AUTH_CHANGED, 
                                tecAuthChangeNames, 
                                authMechanismHashNames),
                        new MsgNotificationInfo(
                                null, 
                                new String[] {VAR_AUTH_MECH_CHANGE_ENTIRE_STRING}),0));
        
        // SNMP alerts for warning RPO 
        alertNotificationTable.put(
                RPO_ALERT_WARNING, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRRPOWarning, 
                                trapoid.concatenate(ibmTPCRRPOWarning),
                                sscrpohash, 
                                sscrpotypes, 
                                sscrpovars),
                        new TECEventInfo(
                                TEC_SSC_RPOWARNING, 
                                sscrpoTecTypes, 
                                sscrpoTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR2751W", 
                                sscrpoMsgHashNames),0));
        
         // SNMP alerts for severe RPO
        alertNotificationTable.put(
                RPO_ALERT_SEVERE, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRRPOSevere, 
                                trapoid.concatenate(ibmTPCRRPOSevere), 
                                sscrpohash, 
                                sscrpotypes, 
                                sscrpovars),
                        new TECEventInfo(
                                TEC_SSC_RPOSEVERE, 
                                sscrpoTecTypes, 
                                sscrpoTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR2752E", 
                                sscrpoMsgHashNames),0));
        
        // SSC State Changes
        alertNotificationTable.put(
                "Suspended (Partial)", 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRMsscSuspended, 
                                trapoid.concatenate(ibmTPCRMsscSuspended), 
                                sschash, 
                                ssctypes, 
                                sscvars), 
                        new TECEventInfo(
                                TEC_SSC_SUSPENDED, 
                                sscTecTypes, 
                                sscTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1950I", 
                                sscMsgHashNames),0));
        
        // SNMP alerts for auto restart
        
        // SNMP alert info for a processed session restart
        alertNotificationTable.put(
                AUTO_RESTART_PROCESSED, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRAutoRestartProcessed, 
                                trapoid.concatenate(ibmTPCRAutoRestartProcessed),
                                sscrestarthash, 
                                sscrestarttypes, 
                                sscrestartvars),
                        new TECEventInfo(
                                TEC_SSC_AUTORESTARTPROCESSED, 
                                sscrestartTecTypes, 
                                sscrestartTecHashNames),
                        new MsgNotificationInfo(
                                "IWNR1961I", 
                                sscrestartTecHashNames),0));
        
        // SNMP alert info for error restarting a session
        alertNotificationTable.put(
                AUTO_RESTART_FAILED, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getRmSessionStateChange(), 
                        new SnmpNotificationInfo(
                                ibmTPCRAutoRestartFailed, 
                                trapoid.concatenate(ibmTPCRAutoRestartFailed),
                                new String[] {VAR_SESSION_NAME}, 
                                oneString, 
                                new OID[] {session}),
                        new TECEventInfo(
                                TEC_SSC_AUTORESTARTFAILED, 
                                new String[] {VAR_SESSION_NAME}, 
                                new String[] {VAR_SESSION_NAME}),
                        new MsgNotificationInfo(
                                "IWNR1962E", 
                                new String[] {VAR_SESSION_NAME}),0));

        // SNMP alert info for scheduled tasks tracking
        alertNotificationTable.put(
                SCHEDULED_TASK_FINISHED, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getResRmServer(), 
                        new SnmpNotificationInfo(
                                ibmTPCRtaskFinished, 
                                trapoid.concatenate(ibmTPCRtaskFinished), 
                                new String[] {VAR_TASK_NAME}, 
                                oneString, 
                                new OID[] {taskname}), 
                        new TECEventInfo(
                                TEC_TASK_FINISHED, 
                                new String[] {TEC_VAR_TASKNAME}, 
                                new String[] {VAR_TASK_NAME}),
                        new MsgNotificationInfo(
                                "IWNR2212I",
                                new String[] {VAR_TASK_NAME}),0));

        // The last put before the map is published. The unmodifiable view is created only after
        // this line, so it covers every entry added above.
        alertNotificationTable.put(
                SCHEDULED_TASK_ERROR, 
                new AlertNotificationInfo( 
                        TPCAlertApi.getResRmServer(), 
                        new SnmpNotificationInfo(
                                ibmTPCRtaskError, 
                                trapoid.concatenate(ibmTPCRtaskError), 
                                new String[] {VAR_TASK_NAME}, 
                                oneString, 
                                new OID[] {taskname}), 
                        new TECEventInfo(
                                TEC_TASK_ERROR, 
                                new String[] {TEC_VAR_TASKNAME}, 
                                new String[] {VAR_TASK_NAME}),
                        new MsgNotificationInfo(
                                "IWNR2219E", 
                                new String[] {VAR_TASK_NAME}),0));

        // Creates an unmodifiable view of the alertNotificationTable
        alertNotificationMap = Collections.unmodifiableMap(alertNotificationTable);
 
    }
    
}
