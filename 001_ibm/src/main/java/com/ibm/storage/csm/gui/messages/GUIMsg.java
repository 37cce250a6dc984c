/*
 * Defines the GUI's message codes as string constants. Each code is the prefix "IWN" plus "G", a
 * four-digit number, and a severity letter; for example, INVALID_CREDENTIALS becomes "IWNG0001E".
 * The numbers are grouped into ranges by service: 0xxx administrative, 1xxx authentication, 2xxx
 * communication, 3xxx session, 4xxx path, 5xxx remote command, 6xxx user and other services, and
 * 9994–9999 generic errors. Every field is a compile-time constant built by concatenation, so its
 * value is inlined into the classes that use it. Changing a value therefore means recompiling
 * those callers.
 */
package com.ibm.storage.csm.gui.messages;

/**
 * Defines UI message and error code constants.
 * 
 */
public abstract class GUIMsg {
	/**
	 * This is the only field that takes no part in building the codes; its value stands alone.
	 */
	public static final String GUI_MSG_FILE = "CGMessages"; // NLS //$NLS$
	public static final String PRODUCT_ID = "IWN"; // NLS //$NLS$
	public static final String COMPONENT_ID = "G"; // NLS //$NLS$
	/**
	 * ID is the shared prefix "IWNG" that starts every code below.
	 */
	public static final String ID = PRODUCT_ID + COMPONENT_ID; // NLS //$NLS$
	public static final String ERROR = "E"; // NLS //$NLS$
	public static final String INFO = "I"; // NLS //$NLS$
	public static final String WARNING = "W"; // NLS //$NLS$
	//administrative 
	public static final String INVALID_CREDENTIALS = ID + "0001" + ERROR;
	/**
	 * Tracing the construction gives "IWNG" + "0002" + "I" = "IWNG0002I".
	 */
	public static final String LOGGED_OUT = ID + "0002" + INFO;
	public static final String NO_SERVER_CONTACT = ID + "0003" + ERROR;
	// authentication service
	public static final String USER_SUCCESSFULLY_AUTHENTICATED = ID + "1000"
			+ INFO;
	/**
	 * The code "IWNG1001E" differs from INVALID_CREDENTIALS ("IWNG0001E"), so the two constants
	 * cannot be swapped even though their names suggest the same meaning.
	 */
	public static final String USER_CREDENTIALS_INVALID = ID + "1001" + ERROR;
	public static final String USER_LOGGED_OUT = ID + "1002" + INFO;
	// communication client
	public static final String CLIENT_CANT_CONNECT = ID + "2004" + ERROR;
	/**
	 * The communication block uses only 2004 and 2005, which give "IWNG2004E" and "IWNG2005E".
	 */
	public static final String CLIENT_CONFIGURATION_ERROR = ID + "2005" + ERROR;
	// session service
	public static final String SESSION_QUERY_SUCCESS = ID + "3000" + INFO;
	public static final String SESSION_NOT_FOUND = ID + "3001" + ERROR;
	public static final String TASK_NOT_FOUND = ID + "3002" + ERROR;
	public static final String DEVICE_NOT_FOUND = ID + "3003" + ERROR;
	public static final String CONNECTION_NOT_FOUND = ID + "3004" + ERROR;
	public static final String NO_AVAILABLE_SESSIONS = ID + "3005" + ERROR;
	/**
	 * Copy-set matching uses a 35xx sub-range inside the session block; 3502 ends in W, making it
	 * the only warning in that sub-range.
	 */
	public static final String COPYSET_MATCH_SUCCESSFUL = ID + "3500" + INFO;
	public static final String COPYSET_MATCH_TYPES_INCOMPATIBLE = ID + "3501" + ERROR;
	public static final String PROTECTING_ZERO_VOLUMES = ID + "3502" + WARNING;
	// path service
	public static final String PATH_QUERY_SUCCESS = ID + "4000" + INFO;
	public static final String PATH_ERROR = ID + "4001" + ERROR;
	public static final String PATH_TARGET_NO_WWNN = ID + "4002" + ERROR;
	public static final String PATH_COMMAND_SUCCEEDED = ID + "4003" + INFO;
	public static final String PATH_COMMAND_FAILED = ID + "4004" + ERROR;
	public static final String PATH_COMMAND_NO_CHANGE = ID + "4005" + WARNING;
	/**
	 * The path block continues at 4010–4014, and within it 4012–4014 cover one operation with an
	 * info, an error and a warning code.
	 */
	public static final String SET_LOCATIONS_SUCCEEDED = ID + "4010" + INFO;
	public static final String SET_LOCATIONS_FAILED = ID + "4011" + ERROR;
	public static final String ADD_Z_CANDIDATE_SUCCESS = ID + "4012" + INFO;
	public static final String ADD_Z_CANDIDATE_FAILED = ID + "4013" + ERROR;
	public static final String ADD_Z_CANDIDATE_WARNING = ID + "4014" + WARNING;
	// remote command service
	public static final String NULL_MAP = ID + "5000" + ERROR;
	/**
	 * Numbers 5000 through 5031 are contiguous in this block, and every one of them is an error.
	 */
	public static final String NULL_REQEST = ID + "5001" + ERROR;
	public static final String NULL_DEVICE_NAME = ID + "5002" + ERROR;
	public static final String NULL_SESSION_NAME = ID + "5003" + ERROR;
	public static final String NULL_ROLE_PAIR_NAME = ID + "5004" + ERROR;
	public static final String NULL_TASK_ID = ID + "5005" + ERROR;
	public static final String UNRECOGNIZED_REQUEST = ID + "5006" + ERROR;
	public static final String NULL_WIZARD_REQUEST = ID + "5007" + ERROR;
	public static final String UNRECOGNIZED_WIZARD_REQEUST = ID + "5008" + ERROR;
	public static final String NULL_WIZARD_PAGE_NAME = ID + "5009" + ERROR;
	public static final String UNRECOGNIZED_WIZARD_PAGE_NAME = ID + "5010" + ERROR;
	public static final String NULL_COMMAND = ID + "5011" + ERROR;
	public static final String NULL_COMMAND_SESSION_NAME = ID + "5012" + ERROR;
	public static final String NULL_COMMAND_DEVICE_NAME = ID + "5013" + ERROR;
	public static final String INADEQUATE_ADD_ESS_INFO = ID + "5014" + ERROR;
	public static final String INADEQUATE_ADD_SVC_INFO = ID + "5015" + ERROR;
	public static final String INADEQUATE_MODIFY_ESS_INFO = ID + "5016" + ERROR;
	public static final String INADEQUATE_MODIFY_SVC_INFO = ID + "5017" + ERROR;
	public static final String UNRECOGNIZED_COMMAND = ID + "5018" + ERROR;
	public static final String NULL_COMMAND_SESSION_TYPE = ID + "5019" + ERROR;
	public static final String NULL_COPY_SETS = ID + "5020" + ERROR;
	public static final String NULL_VOLUME_NAME = ID + "5021" + ERROR;
	public static final String NULL_FORCE_ARG = ID + "5022" + ERROR;
	public static final String NULL_FILTER = ID + "5023" + ERROR;
	public static final String INVALID_DEVICE_TYPE = ID + "5024" + ERROR;
	public static final String NULL_SOURCE_LSS = ID + "5025" + ERROR;
	public static final String NULL_TARGET_LSS = ID + "5026" + ERROR;
	public static final String NULL_PAGE_FACTORY_RESPONSE = ID + "5027" + ERROR;
	public static final String NULL_LSS_PARAMETER = ID + "5028" + ERROR;
	public static final String INADEQUATE_COMMAND_ARGS = ID + "5029" + ERROR;
	public static final String NON_NUMERIC_MAX = ID + "5030" + ERROR;
	public static final String INVALID_LSS_PARAMETER = ID + "5031" + ERROR;	
	
	// user service
	public static final String USER_QUERY_ERROR = ID + "6000" + ERROR;
	/**
	 * User-service codes run from 6000 to 6017. The 6xxx range is also shared by export, dialog,
	 * host, server-properties, SNMP and port-pairing codes defined further down, up to 6030.
	 */
	public static final String USER_QUERY_SUCCESS = ID + "6001" + INFO;
	public static final String NO_USERS_OR_GROUPS_FOUND = ID + "6002" + ERROR;
	public static final String USER_CONTROL_LIST_ERROR = ID + "6003" + ERROR;
	public static final String SET_ACCESS_ERROR = ID + "6004" + ERROR;
	public static final String SET_ACCESS_WARNING = ID + "6005" + WARNING;
	public static final String SET_ACCESS_SUCCESS = ID + "6006" + INFO;
	public static final String NULL_USER_NAME = ID + "6007" + ERROR;
	public static final String NULL_GROUP = ID + "6008" + ERROR;
	public static final String NULL_SESSION_TABLE_KEY = ID + "6009" + ERROR;
	public static final String NULL_USER_TABLE_KEY = ID + "6010" + ERROR;
	public static final String NULL_ACCESS_LEVEL = ID + "6011" + ERROR;
	public static final String INSUFFICIENT_PERMISSIONS = ID + "6012" + ERROR;
	public static final String ALLOW_FC_TO_PPRC_PROMPT = ID + "6013" + WARNING;
	public static final String NO_TABLE_EXISTS = ID + "6014" + ERROR;
	public static final String NON_INTEGER_PARAMETER = ID + "6015" + ERROR;
	public static final String NULL_PASSWORD = ID + "6016" + ERROR;
	public static final String INVALID_ACCESS_LEVEL = ID + "6017" + ERROR;
	/* export user service */
	public static final String EXPORT_CS_CSM_EXCEPTION = ID + "6020" + ERROR;
	/**
	 * This pair, 6020 and 6021, is the export block, and both are errors: "IWNG6020E" and
	 * "IWNG6021E".
	 */
	public static final String EXPORT_CS_IOEXCEPTION = ID + "6021" + ERROR;
	
	// dialog service
	public static final String LENGTH_EXCEEDED = ID + "6022" + ERROR;
	// host service
	public static final String INVALID_HOST_TYPE = ID + "6023" + ERROR;
	public static final String HOST_QUERY_SUCCESS = ID + "6024" + INFO;
	
	// server properties servlet
	public static final String LDAP_CONFIG_SUCCESS = ID +"6025" + INFO;
	/**
	 * The server-properties codes take 6025 (info) and 6026 (error), and the SNMP code that
	 * follows takes 6028.
	 */
	public static final String LDAP_CONFIG_ERROR = ID + "6026" + ERROR;
	// SNMP configuration
	public static final String SNMP_CONFIG_ERROR = ID + "6028" + ERROR;

	// generic errors
	public static final String SERVLET_ERROR = ID + "9994" + ERROR;
	/**
	 * The generic errors fill the top of the number range, from 9994 up to 9999 ("IWNG9999E").
	 */
	public static final String NETWORK_ERROR = ID + "9995" + ERROR;
	public static final String SERVER_ERROR = ID + "9996" + ERROR;
	public static final String SERVER_INVALID_DATA = ID + "9997" + ERROR;
	public static final String INTERNAL_ERROR = ID + "9998" + ERROR;
	public static final String UNKNOWN_ERROR = ID + "9999" + ERROR;

	/*
	 * Port Pairing
	 */
	public static final String PORT_PAIRING_CONFIG_ERROR = ID + "6029" + ERROR;
	
	/**
	 * Codes 6029 and 6030 appear after the 9xxx block, so the order of fields in the class does
	 * not follow numeric order. Each number is used only once in this class, so search the whole
	 * class before assigning a new one.
	 */
	public static final String SERVER_PROPERTIES_CONFIG_ERROR = ID + "6030" + ERROR;
}
