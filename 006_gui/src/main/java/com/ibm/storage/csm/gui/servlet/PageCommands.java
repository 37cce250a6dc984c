package com.ibm.storage.csm.gui.servlet;

/**
 * Command names and request parameter keys used by the GUI servlet.
 */
public interface PageCommands {

	
	//Main navigation pages
	
	public static final String HEALTH_PAGE = "getHealth";
	
	/**
	 * Each value here is a string sent by the client. Interface fields are compile-time constants,
	 * so their values are copied into every class that uses them, and a changed value needs all
	 * those classes recompiled. Servlet and client must also agree on the exact spelling.
	 */
	public static final String SESSIONS_OVERVIEW_PAGE = "getSessions";
	
	public static final String STORAGE_SYSTEM_OVERVIEW = "getStorageSystemOverview";
	
	public static final String STORAGE_SYSTEM_DETAILS = "getStorageSystemDetails";
	
	/**
	 * The string sent is "ServerDetails", not the constant name. Lookups go by the value and keep
	 * its leading capital.
	 */
	public static final String STORAGE_DEVICE_STATUS_PAGE = "ServerDetails";
	
	//session detail pages
	   	  
	public static final String SESSION_DETAIL_PAGE = "SessionDetails";
	
	public static final String SESSION_CG_DETAIL_PAGE = "SessionCGDetails";
	
	public static final String SESSION_ERROR_PAGE = "SessionErrors";
	
	public static final String SESSION_ROLE_VIEW_PAGE = "roleView";
	
	public static final String SESSION_PROGRESS_PAGE = "sessionProgress";
	
	public static final String SESSION_MESSAGES_PAGE = "SessionMessages";

	public static final String SESSION_SET_GROUP_NAME = "setGroupName";
	
	//tags that are used to query data for the pages
	
	public static final String GET_ROLE_LIST = "getRoleList";
	
	/**
	 * "getSSList" must stay distinct from "getSessionSSList" on GET_SESSION_STORAGE_DEVICE_LIST.
	 * The two differ only by the "Session" infix.
	 */
	public static final String GET_STORAGE_DEVICE_LIST = "getSSList";
	
	public static final String GET_STORAGE_ADVANCED_SETTINGS = "getStorageAdvancedSettings";
	
	public static final String GET_LSS_DEVICE_LIST = "getLSSList";
	
	/**
	 * "getLSSList2" is a command string of its own, not a variant of "getLSSList". Both values
	 * must stay distinct.
	 */
	public static final String GET_LSS_DEVICE_LIST2 = "getLSSList2";
	
	public static final String GET_VOL_DEVICE_LIST = "getVolumeList";
	
	public static final String GET_SESSION_STORAGE_DEVICE_LIST = "getSessionSSList";
	
	public static final String GET_SESSION_LSS_DEVICE_LIST = "getSessionLSSList";
	
	public static final String GET_SESSION_VOL_DEVICE_LIST = "getSessionVolumeList";
	
	public static final String GET_SESSION_TYPES = "getSessionTypes";
	
	public static final String CREATE_LOG_PACKAGE = "createLog";
	
	public static final String GET_LOG_LIST = "getLogList";
	
	public static final String CREATE_BACKUP_PACKAGE = "createBackup";
	
	public static final String GET_BACKUP_LIST = "getBackupList";
	
	public static final String GET_VOLUME_DETAIL = "getVolumeDetail";
	
	public static final String GET_PATH_OVERVIEW = "getPathOverview";
	
	/**
	 * The value is "getPortPairingCSV", even though the constant name ends in CSM. It pairs with
	 * "setPortPairingCSV" on the next constant.
	 */
	public static final String GET_PORT_PAIRING_CSM = "getPortPairingCSV";
	
	public static final String SET_PORT_PAIRING_CSV = "setPortPairingCSV";
	
	public static final String GET_SERVER_PROPERTIES = "getServerProperties";
	
	public static final String SET_SERVER_PROPERTIES = "setServerProperties";
	
	public static final String GET_PATH_DETAILS = "getPathDetails";
	
	public static final String GET_CANDIDATE_PATHS = "getCandidatePaths";
	
	public static final String GET_SESSION_OPTIONS = "getSessionOptions";
	
	public static final String GET_CSM_SERVER_HOSTNAMES = "getCSMServerHostnames";
	
	public static final String GET_AVAILABLE_STORAGE_SYSTEM_TYPES = "getAvailableStorageSystemTypes";
	
	public static final String ENABLE_PST_COPIER	= "enablePSTCopier";
	
	public static final String DISABLE_PST_COPIER	= "disablePSTCopier";
	
	public static final String ADD_SYSTEM_TO_PST_COPIER	= "addSystemToPSTCopier";
	
	public static final String REMOVE_SYSTEM_FROM_PST_COPIER	= "removeSystemFromPSTCopier";
	
	public static final String LOG = "log";
	


    //tags that are used to navigate to the distinct sections of the service manager
	
	public static final String CONSOLE = "Console";
	
	public static final String DATA_EXPOSURE = "dataExposure";
	
	public static final String MANAGEMENT_SERVERS = "managementServers";
	
	public static final String PAIR_INFO = "pairInfo";
	
	public static final String GET_HEARTBEAT = "getHeartbeat";
	
	public static final String SET_HEARTBEAT = "setHeartbeat";
	
	/**
	 * "enabled" is the same string as ENABLED further down. Both constants name one request
	 * parameter, so a request can carry only one value for it.
	 */
	public static final String HEARTBEAT_ENABLED_PARM = "enabled";
	
	public static final String GET_LOCATIONS = "getLocations";
	
	public static final String GET_NUM_SITES = "getNumSites";
	
	public static final String GET_SESSION_IMAGE = "getSessionImage";
	
	public static final String GET_USERS_GROUPS = "getUsersAndGroups";
	
	public static final String GET_SESSIONS_AS_JSON = "getSessionsAsJson";
	
	public static final String GET_SCHEDULED_TASKS_BY_SESSION = "getScheduledTasksBySession";
	
	public static final String GET_SCHEDULED_TASK_BY_ID = "getScheduledTaskById";
	
	/**
	 * "getSessionCopySetsJSON", "getSessionCopySetsTable" and "getSessionCopySetsListTable" are
	 * three separate commands with near-identical names. Keep them distinct when editing any one
	 * of them.
	 */
	public static final String GET_COPY_SETS_JSON = "getSessionCopySetsJSON";
	
	public static final String GET_SESSIONS_USER_ACCESS = "getSessionsUserAccess";
	
	public static final String GET_USER_ACCESS = "getUserAccess";
	
	public static final String GET_DEFINED_USERS = "getDefinedUsers";
	
	public static final String REFRESH_CONSOLE = "refreshConsole";
	
	public static final String REFRESH_SESSION_CONSOLE = "refreshSessionConsole";
	
	public static final String ADMINISTRATION_INFO = "getAdministrationInfo";
	
	public static final String UPDATE_KEY = "updateKey";
	
	public static final String GET_CONNECTION_DETAILS = "getConnectionDetails";
	
	public static final String GET_ALL_STORAGE_SYSTEMS = "getAllStorageSystems";
	
	public static final String GET_HOST_SYSTEMS = "getHostSystems";
	
	/**
	 * "getSessionCopySetsTable" differs from GET_SESSION_CS_LIST_TABLE only by the missing "List".
	 * Both values must stay unique.
	 */
	public static final String GET_SESSION_COPY_SETS = "getSessionCopySetsTable";
	
	public static final String GET_CONNECTED_HOST_TYPES = "getConnectedHostSystemTypes";
	
	public static final String SET_HARDWARE_CG_NAMES = "setHardwareCGNames";
	
	//Get the exported license file for the storage systems upon user request.
	public static final String EXPORT_LICENSE_FILE = "exportLicense";
	
	//Copy the license
	public static final String COPY_LICENSE = "copyLicense";
	
	public static final String SYNC_SERVER = "syncServer";

	
	public static final String SCHEDULED_TASKS = "scheduledTasks";
	

	public static final String CREATE_SCHEDULED_TASKS = "createScheduledTask";
	
	/**
	 * The constant names here are plural but the values are singular. For example,
	 * CREATE_SCHEDULED_TASKS sends "createScheduledTask".
	 */
	public static final String MODIFY_SCHEDULED_TASKS = "modifyScheduledTask";
	
	public static final String REMOVE_SCHEDULED_TASKS = "removeScheduledTask";
	
	public static final String RUN_SCHEDULED_TASKS = "runScheduledTask";
	
	public static final String ENABLE_SCHEDULED_TASKS = "enableScheduledTask";
	
	public static final String DISABLE_SCHEDULED_TASKS = "disableScheduledTask";
	
	public static final String DUAL_CONTROL = "dualControl";
	
	public static final String DUAL_CONTROL_ENABLE = "enableDualControl";
	
	public static final String DUAL_CONTROL_APPROVE = "approveDualControlEvent";
	
	public static final String DUAL_CONTROL_REJECT = "rejectDualControlEvent";
	
	public static final String DUAL_CONTROL_NUM_OF_NOTIFICATIONS = "getNumOfDCNotification";
	
	public static final String GET_EMAIL_RECIPIENT = "getEmailRecipient";
	
	public static final String SET_EMAIL_RECIPIENT = "setEmailRecipient";
	
	public static final String GET_SMTP_SERVER = "getSmtpServer";
	
	public static final String SET_SMTP_SERVER = "setSmtpServer";
	
	public static final String TEST_SMTP_SERVER = "testSmtpServer";
	
	public static final String REMOVE_EMAIL_RECIPIENT = "removeEmailRecipient";
	
	public static final String REMOVE_SMTP_SERVER = "removeSmtpServer";
	
	public static final String GET_SNMP_MANAGER = "getSnmpManager";
	
	public static final String SET_SNMP_MANAGER = "setSnmpManager";
	
	public static final String TEST_SNMP_MANAGER = "testSnmpManager";
	
	public static final String REMOVE_SNMP_MANAGER = "removeSnmpManager";
	
	public static final String TOPOLOGY = "topology";
	
	
	public static final String TOPOLOGY_GET_LSS_MAPPINGS = "siteLSSMappings";
	
	public static final String TOPOLOGY_REFRESH = "refreshTopology";
			
	//command and query request names
	public static final String COMMAND_PAGE = "command";
	/**
	 * Several keys in this interface share one string: "id" (QUERY_ID, ID), "device" (DEVICE_NAME,
	 * STORAGE_DEVICE_NAME), "password", "port", "content", "start" and "enabled". Constants that
	 * share a string read the same request parameter, so they cannot carry different values in one
	 * request.
	 */
	public static final String QUERY_TASK_PAGE = "query";
	/**
	 * "id" equals the value of ID. Changing one of the two without the other splits a single
	 * parameter into two.
	 */
	public static final String QUERY_ID = "id";
	/**
	 * The key "cmd" is separate from COMMAND ("type") and COMMAND_NAME ("commandName"). These are
	 * three different request parameters.
	 */
	public static final String PAGE_NAME = "cmd";

	public static final String QUERY_ALL_COMMANDS = "queryAllCommands";
	
	//storage device names for a session
	
	public static final String DEVICE_NAME = "device";
	
	public static final String CONNECTION_NAME = "connectionName";
	
	public static final String STORAGE_SYSTEM_NAME = "storageSystemName";
	
	public static final String SESSION_NAME = "session";
	
	public static final String ROLE_NAME = "role";
	
	
	//optional keys for the device if only a single or range of volumes is desired
	
	
	public static final String LSS_NAME = "lss";
	
	public static final String VOLUME_NAME = "volume";
	
	public static final String SINGLE_VOL = "single";
			
	//UI specific commands
	
	//a page and every page shall have a unique string for this value
	public static final String CACHED_TABLE_REQUEST = "cachedTableRequest";
	
	//sort column
	public static final String SORT_KEY = "sort";
	
	//start a pair
	public static final String PAIR_START = "start";
	
	//suspend a pair
	public static final String PAIR_STOP = "stop";
	
	//name of the command/button called (UI specific)
	public static final String COMMAND_NAME = "commandName";
	
	//the request only targets the desired indexes
	public static final String TABLE_KEY = "tableKey";
	
	//the maximum settings allowed for a page
	public static final String MAX = "max";
	
	//client access level to a session
	public static final String ACCESS_LEVEL = "accessLevel";
	
	//table
	public static final String SESSION_TABLE = "sessionTable";
	public static final String USER_TABLE = "userTable";
	
	//the parent group name for containing children
	public static final String GROUP = "group";
	
	// Allow Tiers with no children to be displayed
	public static final String ALLSESSIONSMANAGED = "allSessionsManaged";
	
	//sort direction
	public static final String SORT_DIRECTION = "sortDirection";
	
	/**
	 * "primarySort" and "secondarySort" are keys separate from SORT_KEY ("sort") and
	 * SORT_DIRECTION.
	 */
	public static final String PRIMARY_SORT = "primarySort";
	
	public static final String SECONDARY_SORT = "secondarySort";
	
	//general device id request
	public static final String DEVICE_IDS = "ids";
	
	public static final String PACKAGE_TYPE = "packageType";
	
	public static final String PST_MODE = "mode";
	

	//filter name use in the GUI for filtering the volumes
	
	public static final String FILTER_NAME = "filterName";
	
	//The following fields are used by the CreateSession command
	
	//create session description
	
	public static final String SESSION_DESCRIPTION = "description";
	
	public static final String SESSION_TYPE = "sessionType";
	
	public static final String SESSION_GROUP_NAME = "groupName";
	
	public static final String SESSION_GROUP_NAME_REMOVE = "isRemoval";
	
	// The Storage Device Type field
	public static final String DEVICE_TYPE = "deviceType";
	/**
	 * These three values are upper case, while DEVICE_TYPE_ALL is the mixed-case "All". Compare
	 * them exactly as written.
	 */
	public static final String DEVICE_TYPE_ESS = "ESS";
	public static final String DEVICE_TYPE_SVC= "SVC";
	public static final String DEVICE_TYPE_XIV= "XIV";
	public static final String DEVICE_TYPE_ALL = "All";
	//LDAP registry identification
	public static final String LDAP_REGISTRY = "ldapRegistry";
	//These are the SMTP configuration parameters
	public static final String ALERT_REPLY_TO_ADDRESS = "replyToAddress";
	public static final String ALERT_MAIL_SERVER = "mailServer";
	/**
	 * "port" is the same string as PORT further down. The alert settings and the connection port
	 * therefore read one parameter.
	 */
	public static final String ALERT_PORT = "port";
	public static final String ALERT_GLOBAL_ADDRESS = "globalAddress";
	public static final String ALERT_HOSTNAME = "hostname";
	public static final String ALERT_CATEGORY = "alertCategory";
	public static final String LICENSE_CHECK_LICENSE_KEY = "checkLicenseKey";
	public static final String LICENSE_KEY_STRING = "licenseKeyString";

	//desired command issued from the remote GUI
	public static final String COMMAND = "type";
	
	//remove session
	public static final String REMOVE_SESSION = "removeSession";
	
	//create session
	public static final String CREATE_SESSION = "createSession";
	
	//ESS add storage device (add by direct connections from the service element)
	public static final String ADD_ESS_STORAGE_DEVICE = "addESSStorageDevice";
	
	//SVC add by direct connection
	public static final String ADD_SVC_STORAGE_DEVICE = "addSVCStorageDevice";
	
	//HMC (ESS) by connection
	public static final String ADD_HMC_STORAGE_DEVICE = "addHMCDevice";
	//Adds a XIV connection 
	public static final String ADD_XIV_STORAGE_CONNECTION = "addXIVStorageConnection";
	
	//remove a storage device regardless if it is SVC or ESS
	public static final String REMOVE_STORAGE_DEVICE = "removeStorageDevice";
	
	//Removes a storage connection regardless if it is SVC or ESS
	public static final String REMOVE_STORAGE_CONNECTION = "removeStorageConnection";
		
	//reconnect a device
	public static final String RECONNECT_STORAGE_DEVICE = "reconnectStorageDevice";
	
	public static final String MATCH_COPY_SETS = "matchCopySets";
	
	public static final String MULTI_MATCH_COPY_SETS = "multiMatchCopySets";
	
	public static final String ADD_COPY_SETS = "addCopySets";
	
	public static final String REMOVE_COPY_SETS = "removeCopySets";
	
	public static final String SESSION_ACTION = "sessionAction";
	
	public static final String GET_SESSION_CS_LIST = "getSessionCopySetsList";
	
	public static final String GET_SESSION_CS_LIST_TABLE = "getSessionCopySetsListTable";
	
	public static final String GET_SESSION_BACKUP_DETAILS = "getBackupDetaisAsJSON";
	
	public static final String MODIFY_SESSION_OPTIONS = "modifySessionOptions";
	
	//run paths command
	public static final String RUN_PATHS_COMMAND = "paths";

	
	public static final String CHECK_HA_COMMAND = "checkHACommand";
	
	public static final String HA_RECONNECT = "haReconnect";
	
	public static final String HA_SET_STAND_BY = "haSetStandBy";
	
	public static final String HA_TAKEOVER = "haTakeOver";
	
	public static final String HA_DEFINE_STAND_BY = "haDefineStandBy";
	
	public static final String HA_REMOVE_SERVER = "haRemoveServer";
	
	public static final String HA_REMOVE_ACTIVE_SERVER = "haRemoveActiveServer";
	public static final String REMOVE_PATH = "removePath";
	
	public static final String CREATE_PE_PACKAGE = "createPEPackage";
	
	//refresh command
	public static final String REFRESH_CONFIG = "refreshStorageDevice";
	
	public static final String MATCH_VOLS_BY_FILTER = "matchVolumesWithFilter";
	
	public static final String PROTECT_VOLUMES = "protectVolumes";
	
	public static final String CHECK_SESSION_COMMAND = "checkSessionCommand";
	
	public static final String SUBMIT_SNAP_GROUPS_COMMAND = "submitSnapGroupCommand";
	
	public static final String GET_SNAPSHOT_GROUP_SPECIFICS = "getSnapshotSpecifics";

	public static final String GET_VOLS_IN_LSS = "getVolumesInLSS";	
	
	public static final String MODIFY_LOCATION = "modifyLocation";
	
	public static final String GET_SITE_NAMES = "getSiteNames";
	
	public static final String CHANGE_SESSION_LOCATION = "changeSessionLocation";
	
	public static final String SET_ACCESS_RIGHTS = "setAccessRights";
	
	public static final String SET_USER_ACCESS_RIGHTS = "setUserAccessRights";
	
	public static final String REMOVE_ACCESS = "removeUserAccess";
	
	/**
	 * The value is "deleteUser", a different command from REMOVE_ACCESS's "removeUserAccess".
	 */
	public static final String DELETE_ACCESS = "deleteUser";
	
	public static final String CREATE_USER = "createUser";
	
	public static final String CHANGE_PASSWORD = "changePassword";
	
	//exportCSV command
	public static final String EXPORT_CSV = "exportCSV";
	//CSV import command
	public static final String CSV_IMPORT = "csvImport";
	//remove CSV import command
	public static final String CSV_REMOVE_IMPORT = "csvRemoveImport";
	//Requery Pair States
	public static final String REQUERY_PAIR_STATES = "requeryPairStates";
	
	//update direct connection hosts
	public static final String UPDATE_ESS_DIRECT_CONNECTION = "updateESSDirectConnection";
	//update direct connection hosts
	public static final String UPDATE_SVC_DIRECT_CONNECTION = "updateSVCDirectConnection";
	//Update HMC connection hosts
	public static final String UPDATE_HMC_CONNECTION = "updateHMCConnection";
	//Update XIV connection hosts
	public static final String UPDATE_XIV_CONNECTION = "updateXIVConnection";
	//Remove a z/OS Monitoring association with a z/OS System.
	public static final String REMOVE_ZOS_STORAGE_SYSTEM = "removeZOSStorageSystem";
	//Get all z/OS systems that can participate in the current DS8000 z/OS Site Switch (Query System Candidates)
	public static final String QUERY_ZOS_CANDIDATES = "getZOSCandidates";
	//Add a z/OS system to participate in the current DS8000 z/OS Site Switch
	public static final String ADD_ZOS_CANDIDATE = "addZOSCandidates";
	//Remove a storage system regardless of its type
	public static final String REMOVE_STORAGE_SYSTEM = "removeStorageSystem";
	//Get the Volume details for the underlying storage systems
	public static final String GET_VOLUMES = "getVolumes";
	public static final String GET_JSON_VOLUMES = "getJSONVolumes";
	//Adds a host system.
	public static final String ADD_HOST_SYSTEM = "addHostSystem";
	//Removes a host system.
	public static final String REMOVE_HOST_SYSTEM = "removeHostSystem";
	//update a host system.
	public static final String UPDATE_HOST_SYSTEM = "updateHostSystem";
	//remove host system association
	public static final String REMOVE_SESSION_ASSOCIATION = "removeSessionAssociation";
	//check remove host system association
	public static final String CHECK_REMOVE_SESSION_ASSOCIATION = "checkRemoveSessionAssociationCommand";

	//check remove host system
	public static final String CHECK_REMOVE_HOST_SYSTEM = "checkRemoveHostSystemCommand";
	//Set the activation type of a host system.
	public static final String SET_HOST_SYSTEM_ACTIVATION = "setHostSystemActivation";
	//Command to export the RPO report data
	public static final String EXPORT_RPO = "exportRPOData";
	
	public static final String GET_LDAP_CONFIG = "getLDAPConfig";
	
	public static final String TEST_LDAP_CONFIG = "testLDAPConfig";
	
	public static final String SET_LDAP_CONFIG = "setLDAPConfig";
	
	public static final String REMOVE_LDAP_CONFIG = "removeLDAPConfig";
	
	public static final String LDAP_ACTIVEDIRECTORY = "activeDirectory";
	public static final String LDAP_BASEDN = "baseDN";
	public static final String LDAP_BINDDN = "bindDN";
	/**
	 * "password" is shared with PASSWORD below. LDAP_BIND_PASSWORD uses its own key,
	 * "bindPassword".
	 */
	public static final String LDAP_PASSWORD = "password";
	public static final String LDAP_BIND_PASSWORD = "bindPassword";
	public static final String LDAP_SSL_FILE = "sslFile";
	public static final String LDAP_HOSTS = "hosts";;
	public static final String LDAP_ADVANCED = "advanced";;
	public static final String LDAP_RAW_XML = "rawXml";
	
	//session detail XML tags
	 
	 public static final String H1 = "H1";
	 public static final String H2 = "H2";
	 public static final String T1 = "T1";
	 public static final String T2= "T2";
	 
	 public static final String J1 = "J1";
	 public static final String J2 = "J2";
	 
	 // Storage device of the connection
	 public static final String STORAGE_DEVICE_NAME = "device";
	 public static final String SUBSYSTEM_TYPE = "subsystemType";

	// IP of the connection
	 public static final String CLUSTER_0_IP = "cluster0IP";
	 public static final String CLUSTER_1_IP = "cluster1IP";

	 // Ports of the connection
	 public static final String CLUSTER_0_PORT = "cluster0Port";
	 public static final String CLUSTER_1_PORT = "cluster1Port";
	
	 // User Names of the connection
	 public static final String CLUSTER_0_USERNAME = "cluster0UserName";
	 public static final String CLUSTER_1_USERNAME = "cluster1UserName";

	 // Passwords of the connection
	 public static final String CLUSTER_0_PASSWORD = "cluster0Password";
	 public static final String CLUSTER_1_PASSWORD = "cluster1Password";
	 // Host Name/IP address of an XIV ICAT Server
	 public static final String ICAT_SERVER = "ICATServer";
	 // User Name to logon to the ICAT server 
	 public static final String USER_NAME = "userName";
	 // True if the user is a LDAP type group
	 public static final String IS_GROUP = "isGroup";
	 /**
	  * Same string as LDAP_PASSWORD. CURR_PASSWORD and NEW_PASSWORD below use their own keys.
	  */
	 public static final String PASSWORD = "password";
	 public static final String CURR_PASSWORD = "currPassword";
	 public static final String NEW_PASSWORD = "newPassword";

	 /**
	  * "content" is shared with SERVER_PROPERTIES_CONTENT. Both file bodies arrive under one
	  * parameter name, and the command decides how it is read.
	  */
	 public static final String PORT_PAIRING_CONTENT = "content";
	 //This field is the content of a server properties file
	 public static final String SERVER_PROPERTIES_CONTENT = "content";

	 // Port of the connection
	 public static final String PORT = "port";
	 
	// IP of the connection
	 public static final String IP = "ip";
	 
	 //host type
	 public static final String HOST_TYPE = "hostType";
	 
	 // Certfile of the host connection
	 public static final String CERT_FILE = "certFile";
	 
	 //Only modify the certificate file of a host
	 public static final String ONLY_CERT = "onlyCertChange";
	 
	
	 public static final String ACTION = "action";
	
	 //select the fields to update in the GUI
	 
	 public static final String FIELD_NAMES = "fieldNames";
	 
	 //generic filter identifier
	 public static final String FILTER = "filter";
	 
	// boolean for backup page
	 public static final String FORCE = "force";	
	 public static final String SOFT = "soft";
	/*
	 This sections identifies the source and target LSS for copy set page
	 */
	 
	 public static final String SOURCE_LSS = "srcLSS";
	 
	 public static final String TARGET_LSS= "tgtLSS";
	 
	// source and target ports
	 
	public static final String SOURCE_PORTS = "srcPorts";
	 
	public static final String TARGET_PORTS= "tgtPorts";
	 
	 /**
	  * Leg keys join a camelCase prefix to the lower-case leg letters with no separator. For
	  * example, CONS_GROUP_H2_J1 becomes "consGroup" + "h2j1" = "consGrouph2j1". The WLT, SLT,
	  * drain-time, C-interval, RPO and HSIB keys below follow the same pattern with their own
	  * prefixes.
	  */
	 public static final String CONS_GROUP_H2_J1 = "consGrouph2j1";
	 
	 public static final String CONS_GROUP_H1_J2 = "consGrouph1j2";
	 
	 
	/*
	 * z/OS session attributes
	 * These attributes are for adding a DS8000 system to participate in z/OS sessions. H1H2 is between the 2 primaries and H3H4 is the leg between the 
	 * secondaries
	 */
		
	 public static final String CONS_GROUP_H1_J3 = "consGrouph1j3";
		
	 /**
	  * Per the block comment above, H1H2 is the leg between the two primaries and H3H4 the leg
	  * between the two secondaries.
	  */
	 public static final String CONS_GROUP_H2_J3 = "consGrouph2j3";
		
	 public static final String CONS_GROUP_H3_J1 = "consGrouph3j1";
		
	 public static final String CONS_GROUP_H3_J2 = "consGrouph3j2";
		
	 public static final String CONS_GROUP_H4_J1 = "consGrouph4j1";
	 
 
	 public static final String RPO_H1_H3 = "rpoh1h3";
	 
	 public static final String RPO_H2_H3 = "rpoh2h3";

	 /**
	  * Prefix "wlt" plus leg, e.g. WLT_INTERVAL_TIME_H1_J3 = "wlth1j3".
	  */
	 public static final String WLT_INTERVAL_TIME_H2_J1 = "wlth2j1";
	 
	 public static final String WLT_INTERVAL_TIME_H1_J2 = "wlth1j2";
	 

	 public static final String WLT_INTERVAL_TIME_H1_J3 = "wlth1j3";
	 
	 public static final String WLT_INTERVAL_TIME_H2_J3 = "wlth2j3";

	 public static final String WLT_INTERVAL_TIME_H1_H2   = "wlth1h2";
	 
	 public static final String WLT_INTERVAL_TIME_H3_J1   = "wlth3j1";
	 
	 public static final String WLT_INTERVAL_TIME_H3_J2   = "wlth3j2"; 
	 
	 public static final String WLT_INTERVAL_TIME_H4_J1 = "wlth4j1";
	 
 
	 /**
	  * Prefix "slt" plus leg. These values differ from the WLT keys above only in their first
	  * letter.
	  */
	 public static final String SLT_INTERVAL_TIME_H2_J1 = "slth2j1";
	 
	 public static final String SLT_INTERVAL_TIME_H1_J2 = "slth1j2";
	 

	 public static final String SLT_INTERVAL_TIME_H1_J3 = "slth1j3";
	 
	 public static final String SLT_INTERVAL_TIME_H2_J3 = "slth2j3";

	 public static final String SLT_INTERVAL_TIME_H1_H2   = "slth1h2";
	 
	 public static final String SLT_INTERVAL_TIME_H3_J1   = "slth3j1";
	 
	 public static final String SLT_INTERVAL_TIME_H3_J2   = "slth3j2"; 
	 
	 public static final String SLT_INTERVAL_TIME_H4_J1 = "slth4j1";
	
	 /**
	  * Prefix "drainTime" plus leg, e.g. "drainTimeh3j2".
	  */
	 public static final String DRAIN_TIME_H2_J1 = "drainTimeh2j1";
	 
	 public static final String DRAIN_TIME_H1_J2 = "drainTimeh1j2";
	 

	 public static final String DRAIN_TIME_H1_J3 = "drainTimeh1j3";
	 
	 public static final String DRAIN_TIME_H2_J3 = "drainTimeh2j3";
	
	 public static final String DRAIN_TIME_H3_J1   = "drainTimeh3j1";
	 
	 public static final String DRAIN_TIME_H3_J2   = "drainTimeh3j2"; 
	 
	 public static final String DRAIN_TIME_H4_J1 = "drainTimeh4j1";
	 

	 /**
	  * Prefix "cInterval" plus leg, e.g. "cIntervalh4j1".
	  */
	 public static final String C_INTERVAL_H2_J1 = "cIntervalh2j1";
	 
	 public static final String C_INTERVAL_H1_J2 = "cIntervalh1j2";
	 

	 public static final String C_INTERVAL_H1_J3 = "cIntervalh1j3";
	 
	 public static final String C_INTERVAL_H2_J3 = "cIntervalh2j3";
 
	 public static final String C_INTERVAL_H3_J1   = "cIntervalh3j1";
	 
	 public static final String C_INTERVAL_H3_J2   = "cIntervalh3j2"; 
	 
	 public static final String C_INTERVAL_H4_J1 = "cIntervalh4j1";
	 
	 /**
	  * FlashCopy options
	  */
	 public static final String FC_INCREMENTAL = "incremental";
	 public static final String FC_PERSISTENT = "persistent";
	 public static final String FC_NBGC = "nbgc";
	 public static final String FC_FAIL = "failFC";
	 public static final String FC_ALLOW_PPRC = "allowPPRC";
	 public static final String FC_PMIR = "pmir";

	/* HyperSwap Capable */
	 public static final String HSIB_CAPABLE = "hsibCapable";
	 
	 /**
	  * The legs here have no underscore between sites, so HSIB_CAPABLE_H1H2 sends
	  * "hsibCapableh1h2".
	  */
	 public static final String HSIB_CAPABLE_H1H2 = "hsibCapableh1h2";

	 public static final String HSIB_CAPABLE_H1H3 = "hsibCapableh1h3";
	 
	 public static final String HSIB_CAPABLE_H2H3 = "hsibCapableh2h3";
	 /**
	  * HSIB Capable for z/OS session
	  */
	 public static final String HSIB_CAPABLE_H3H4 = "hsibCapableh3h4";
	 public static final String HSIB_CAPABLE_H1H4 = "hsibCapableh1h4";

	/* HyperSwap Enabled */
	 public static final String HSIB_ENABLED = "hsibEnabled";
	 
	 /**
	  * Same pattern as the capable keys, with "hsibEnabled" as the prefix.
	  */
	 public static final String HSIB_ENABLED_H1H2 = "hsibEnabledh1h2";

	 public static final String HSIB_ENABLED_H1H3 = "hsibEnabledh1h3";
	 
	 public static final String HSIB_ENABLED_H2H3 = "hsibEnabledh2h3";
	 /**
	  * HSIB Enabled for z/OS session
	  */
	 public static final String HSIB_ENABLED_H3H4 = "hsibEnabledh3h4";
	 public static final String HSIB_ENABLED_H1H4 = "hsibEnabledh1h4";

	 /**
	  * Check pair and recover using configured data
	  */
	 public final static String CONF_DATA_LOAD = "confDataLoad";
	 /**
	  * Initiate a planned HyperSwap Command
	  */
	 public final static String PLANNED_SWAP = "plannedSwap";
	 /**
	  * Initiate an unplanned HyperSwap Command
	  */
	 public final static String UNPLANNED_SWAP= "unplannedSwap";
	 /**
	  * Reset in-use secondaries
	  */
	 public final static String RESET_INUSE_SECONDARIES = "resetInUseSecondaries";
	 /**
	  * Unbox secondaries
	  */
	 public final static String UNBOX_SECONDARIES = "unboxSecondaries";
	 /**
	  * Manage OpenSwap
	  */
	 public final static String MANAGE_OPENSWAP = "manageOpenswap";
	 /**
	  * Manage OpenSwap enabled
	  */
	 public final static String OPENSWAP_ENABLED = "openswapEnabled";
	 /**
	  * Enable XIV HyperSwap technology
	  */
	 public final static String MANAGE_XIVHYPERSWAP = "manageXIVHyperswap";

	 /* Server Address */
	 public static final String SERVER_ADDRESS = "serverAd";

	 /* Command Text */
	 public static final String COMMAND_TEXT = "cmdText";
	 
	 /**
	  * The user location to set a session to
	  */
	 public final static String LOCATION  = "location";
	 
	 /**
	  * The location names in the CSM instance.
	  */
	 public static final String SESSION_SITES = "sites";
	 
	 /**
	  * The site name in the CSM setup
	  */
	 public static final String SITE_NAME = "site";
	 
	 /**
	  * Command to request messages from a session that have happened after the last messageId
	  */
	 public static final String LAST_MESSAGE_ID = "lastMessageId";
	 
	 /**
	  * Command for the H1H3 CS Resync command to reset the secondary reserve
	  */
	 public static final String RESET_SECONDARY_RESERVE = "resetReserve";
	 
	 /**
	  * Freeze and stop policy
	  */
	 public static final String FREEZE_STOP = "freezeStop";
	 
	 /**
	  * SVC FlashCopy policies
	  */
	 public static final String SVC_FC = "SVCFC";
	 /**
	  * The value "SVC_INCR" is not derived from SVC_FC's "SVCFC". Each SVC policy key is spelled
	  * out on its own.
	  */
	 public static final String SVC_FC_INCR = "SVC_INCR";
	 /**
	  * A separate policy is required to reset the SVCFC during a Sequence leg
	  */
	 public static final String SVC_FC_SEQ = "seqSVCFC";
	 
	 /**
	  * An SVC IP for when multiple SVC type connections
	  * exist for the same storage system on one CSM
	  */
	 
	 public static final String SVC_IP = "svcIP";
 
	 // Enable change volumes.
	 public static final String SVC_CV_ENABLE_CHANGE_VOLUME = "SVC_CHG_VOL";
	 /**
	  * The SVC keys here are upper case with underscores, unlike the camelCase keys elsewhere. For
	  * example, SVC_ENABLE_AUTO_RESTART sends "SVC_AUTO_RESTART".
	  */
	 public static final String SVC_ENABLE_AUTO_RESTART 	= "SVC_AUTO_RESTART";

	 // Delay before resuming replication after a change in cluster state that results in stopped replication.
	 public static final String SVC_RESTART_DELAY = "SVC_RESTART_DELAY";
	 
	 /**
	  * The value is "CYC_PERIOD", without the SVC prefix the other change-volume keys carry.
	  */
	 public static final String SVC_CV_CYCLE_PERIOD = "CYC_PERIOD";
	 
	 /**
	  * Fail if the target is online
	  */
	 public static final String FAIL_IF_TGT_ONLINE = "failTgtOnline";
	 /**
	  * "key" is a request parameter and distinct from the UPDATE_KEY command "updateKey".
	  * TRY_BUY_KEY and KEY_FILE are further separate parameters.
	  */
	 public static final String KEY = "key";
	 public static final String TRY_BUY_KEY = "tryAndBuyKey";
	 public static final String KEY_FILE = "keyFile";
	 
	 //Identifier
	 public static final String ID = "id";
	 
	 public static final String SNAP_GROUP_ARG = "snapGroup";
	 /**
	  * "snapGroup" and "snapGroups" differ only by the trailing "s". Both values must be kept
	  * exactly.
	  */
	 public static final String SNAP_GROUPS_ARG = "snapGroups";

	 public static final String SNAP_PRIORITY = "snapPriority";
	 
	 //Command for modifying main page session options
	 public static final String OPTIONS_ARG = "options";
	 /**
	  * "rpo" is one key; RPO_CONSTRAINTS and the RPO_H1_H3 style leg keys are separate strings.
	  */
	 public static final String RPO = "rpo";
	 public static final String SCHEDULE = "schedule";
	 public static final String SCHEDULE_H1H3 = "scheduleh1h3";
	 public static final String SCHEDULE_H2H3 = "scheduleh2h3";
	 
	 /**
	  * applies to a z/Global session specifying if this secondary leg will or won't reflash upon a system initiated recover
	  */
	 public static final String REFLASH_AFTER_RECOVER  = "rfjar";
	 
	 /**
	  * Do not go back to the last reflash for a system initiated recovery 
	  */
	 public static final String PREVENT_REFLASH = "prerf";
	 /**
	  * This is used to give commands to enable and disable hardware reserves
	  */
	 public static final String ENABLE_HARDWARE_RESERVES = "enableHardwareReserves";
	 
	 /**
	  * Enables or disables hardened freeze
	  */
	 public static final String ENABLE_HARDENED_FREEZE = "enableHardenedFreeze";
	 
	 /**
	  * These are for the z/OS session where there are 4 sites instead of 3
	  */
	 public static final String ENABLE_HARDENED_FREEZE_H1H2 = "enableHardenedFreezeh1h2";
	 public static final String ENABLE_HARDENED_FREEZE_H1H3 = "enableHardenedFreezeh1h3";
	 public static final String ENABLE_HARDENED_FREEZE_H2H3 = "enableHardenedFreezeh2h3";
	 public static final String ENABLE_HARDENED_FREEZE_H3H4 = "enableHardenedFreezeh3h4";
	 public static final String ENABLE_HARDENED_FREEZE_H1H4 = "enableHardenedFreezeh1h4";

	 /**
	  * For specifying the tag for the RPO constraints
	  */
	 public static final String RPO_CONSTRAINTS = "rpoConstraints";
	 /**
	  * "seq" is only this key. SVC_FC_SEQ sends the unrelated string "seqSVCFC".
	  */
	 public static final String RPO_SEQUENCE = "seq";
	 public static final String RPO_DATA_TYPE = "dataType";
	 /**
	  * "start" equals PAIR_START. Both constants read one request parameter.
	  */
	 public static final String RPO_START = "start";
	 public static final String RPO_END = "end";
	 public static final String ENABLED = "enabled";
	 public static final String ZOS_SESSION_ASSOCIATION = "zosAssociation";
	 /**
	  * Unlike the h1h2-style keys above, these legs are upper case: "zosAssociationH1H2".
	  */
	 public static final String ZOS_SESSION_ASSOCIATION_H1H2 = "zosAssociationH1H2";
	 public static final String ZOS_SESSION_ASSOCIATION_H3H4 = "zosAssociationH3H4";


	 /**
	  * The value is "hyperswapPriorityOption", not a string built from the constant name.
	  */
	 public static final String HYPERSWAP_PRIORITY_AUTO = "hyperswapPriorityOption";
	 public static final String HYPERSWAP_PRIORITY = "hyperswapPriority";
	 
	 //A specific backup identifier
	 public static final String BACKUP_ARG = "backupID";
	 
	//This tag is for the creation of a backup
	 public static final String BACKUP_FREQUENCY = "frequency";
	 /**
	  * "frequency" and "retention" are short, generic keys. Any other constant given the same
	  * string would read the same parameter.
	  */
	 public static final String BACKUP_RETENTION = "retention";
	 
	 
	 //This specifies what type of recovery to use after a backup is restored
	 public static final String BACKUP_RECOVERY = "backupRecovery";

	 //this states if the recovery point will be persistent on XIV or not
	 public static final String RECOVERY_PERSISTENT = "backupRecoveryPersistent";
	 
	 //This field specifies if the recovery point will expire if it is auto rolled
	 public static final String BACKUP_AUTOROLL = "backupExpireOnAutoRoll";
}
