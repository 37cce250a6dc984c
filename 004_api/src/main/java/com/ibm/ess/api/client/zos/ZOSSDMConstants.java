package com.ibm.ess.api.client.zos;

/**
 * This interface is used for holding any return codes/function ints/constants for the API between the client and the SDM. 
 * This is to separate out constants from the main ZOS Client class without creating a separate "constants" class. 
 *
 */
public interface ZOSSDMConstants {
	//region #### FUNCTION CODE ####
	/** function code to initialize the SDM, connect to Callable Service, and register for events */
	public static final int FC_INITIALIZE = 0;	
	/** function code to issue CCW work on device */
	public static final int FC_ISSUE_CCW = 1;	// PIT CCW
	/** function code to query CCW results */
	public static final int FC_GET_CCW_RESULTS = 2;	// PIT STATS
	/** function code to determine if device is attached to z/OS host */
	public static final int FC_IS_ZATTACHED = 3;
	/** function code to restart the SDM, reregister shutdown service, reregister, and delete any queued CCWs.*/
	public static final int FC_RESTART = 4;
	/** function code to request device statistics */
	public static final int FC_GET_DEVICE_STATS = 5;
	/** function code to request offline discovery */
	public static final int FC_OFFLINE_DISCOVERY = 6;
	/** function code to initialize and perform OEM device discovery */
	public static final int FC_OEM_DISCOVERY = 11;
	/** function code to retrieve OEM device discovery results */
	public static final int FC_OEM_DISCOVERY_RESULTS = 12;
	/** function code to register for SCSI events */
	public static final int FC_EVENT_REGISTER = 20;
	/** function code to deregister for SCSI events */
	public static final int FC_EVENT_DEREGISTER = 21;
	/** function code to stop registered events for a device POE */
	public static final int FC_EVENT_PAUSE = 22;
	/** function code to resume registered events for a device POE */
	public static final int FC_EVENT_RESUME = 23;
	/** function code to purge all current events for a registered connection */
	public static final int FC_EVENT_PURGE = 24;
	/** function code to grab all unsolicited messages out of SDM for a connection */
	public static final int FC_GET_EVENTS = 25;
	/** function code to grab all messages and status out of SDM for a connection */
	public static final int FC_EVENT_STATUS = 26;
	/** function code to freeze/thaw a PiT Copy group */
	public static final int FC_PITCOPY_FREEZE_THAW = 50;
	/** function code to query the status of one or more PiT Copy groups */
	public static final int FC_SGC_QUERY = 51;
	/** function code to issue first failure data capture collection */
	public static final int FC_DIAG_REQUEST = 98;
	/** function code to shutdown the SDM */
	public static final int FC_SHUTDOWN = 99;
	/** function code to load the HyperSwap configuration. */
	public static final int FC_HS_LOAD_CONFIGURATION = 100;
	/** function code to perform a HyperSwap. */
	public static final int FC_HS_SWAP = 110;
	/** function code to purge the HyperSwap configuration. */
	public static final int FC_HS_PURGE = 120;
	/** function code to disable HyperSwap management. */
	public static final int FC_HS_DISABLE = 130;
	/** function code to enable HyperSwap management. */
	public static final int FC_HS_ENABLE = 140;
	/** function code to perform a HyperSwap ping. */
	public static final int FC_HS_PING = 150;
	/** function code to invoke the HyperSwap load test support. */
	public static final int FC_HS_LOAD_TEST = 160;
	/** function code to suspend HyperSwap management. */
	public static final int FC_HS_SUSPEND = 170;
	/** function code to set HyperSwap global options. */
	public static final int FC_HS_GLOBAL_OPTIONS = 180;
	/** function code to get HyperSwap status. */
	public static final int FC_HS_GET_RESULTS = 199;
	/** function code to login and send password for SGC device */
	public static final int FC_LOGIN_REQUEST = 200;
	//endregion

	// initialization return codes -- see returnStatus
	// note: 0K status does not have a separate rc defined
	
	//region #### RETURN CODES #### (matching POI by description)
	public static final int RC_SUCCESSFUL = 0;	// Successful processing
	/**
	 * These values are compared directly with what sendzOSCommand returns, so each must equal the
	 * code the SDM sends. All of them are zero or positive, so they never collide with the
	 * negative transient codes in ZOSInitRoutine. Codes 100 to 111 report work still running
	 * rather than a failure.
	 */
	public static final int RC_IN_PROGRESS_CCW = 100;	// Asynchronous Request in progress
	public static final int RC_RESULTS_IN_PROGRESS_CCW = 101;	// No CCW Results available
	public static final int RC_IN_PROGRESS_OEM = 110;	// Asynchronous OEM Discovery Processing in Progress
	public static final int RC_RESULTS_IN_PROGRESS_OEM = 111;	// No OEM Discovery Results Available
	// Internal codes for SDM Initialization problems
	//  Overall the Trusted Task (SDM) in not active within the Sysplex
	//  When it happens, the standard error RC and REASON pass the result back to calling code.
	public static final int RC_SDM_NOT_ACTIVE = 900;	// Trusted Task not yet initialized
	public static final int RC_LSS_NOT_FOUND = 901;	// INTERNAL ERROR.  UNABLE TO FIND SDM Subsystem
	public static final int RC_TOKEN_NOT_FOUND = 902;	// INTERNAL ERROR.  UNABLE TO FIND SDM Message Token
	public static final int RC_UNABLE_TO_LOAD_IEANTRT = 903;	// INTERNAL ERROR.  UNABLE TO LOAD IEANTRT!
	/**
	 * 900, 904 and 911 all describe the trusted task as not yet initialized but are distinct
	 * values, so a check for one does not catch the others.
	 */
	public static final int RC_SDM_NOT_YET_INITIALIZED = 904;	// Trusted Task not yet initialized
	// internal errors
	public static final int RC_DEVICE_NOT_FOUND = 905;	// ANTLSS_DEVNOTFOUND "saved path for device is non-zero (for pitstats)"
	public static final int RC_INVALID_FC_RECEIVED = 906;	// ANTSDMSS_INVALFUNCTCODE "Invalid function code received"
	public static final int RC_IOSOFLD_BAD_RC = 907;	// ANTSDMSS_IOSOFLD_BADRC "IOS OFFLINE DISCOVERY error"
	public static final int RC_LOAD_FAILED_CONT = 908;	// ANTSDMSS_LOADFAIL_CONT "Could not load continuation module"
	public static final int RC_INVALID_GSDEVICESTAT_PERM_LIST = 909;	// ANTSDMSS_PMBADLIST "invalid perm list (for pitstats)"
	public static final int RC_CCW_NOT_SUPPORTED = 910;	// ANTSDMSS_CCW_NOT_SUPPORTED "CCW not supported"
	public static final int RC_NOT_YET_INITIALIZED = 911;	// ANTSDMSS_NOT_YET_INIT "Trusted Task not yet initialized"
	public static final int RC_SAF_RACF_NOT_AVAIL = 912;	// "OuterCallable:  SAF (RACF) not available!" but truncated t "SAF (RACF) not available!"
	/**
	 * This is the only code ZOSInitRoutine retries after FC_INITIALIZE. Every other nonzero result
	 * there marks the PLX as absent.
	 */
	public static final int RC_ASCB_TRY_RECONN = 913;	// "Trusted Task not active in Sysplex - ASCBLSEQ pointer is 0" - "Trusted Task not active in Sysplex - Try reconnect"
	public static final int RC_ANTKING_INIT_FAILED = 914;	// "initStatics() ANTKINUI > 4" init statics failed (ANTKINUI > 4)
	public static final int RC_ANTKING_ATTACH_FAILED_KINIT = 915;	// antKING_attach() failed in initStates()
	public static final int RC_ECBLIST_OBTAIN_FAILED_KINIT = 916;	// ECB List get failed in initStatics() 
	public static final int RC_KELEMENT_OBTAIN_FAILED_KINIT = 917;	// Anchor list get failed in initStatics()
	public static final int RC_KING_REATTACH_FAILED_KINIT = 918;	// Reattach failed in initStatics()
	/**
	 * 919 and 922 are placeholders with no assigned meaning.
	 */
	public static final int RC_RESERVED_AVAILABLE_NA = 919;	// N/A Available 
	public static final int RC_IOSCDR_FAILED_KQRY = 920;	// IOS CDR (IOSCDR.obj)
	public static final int RC_INPUTBUF_OBTAIN_FAILED_KINIT = 921;	// inputBufElementToPUT was null
	public static final int RC_RESERVED_AVAILABLE_N_A = 922;	// N/A Available 
	public static final int RC_NO_DISCOVERY_WORK = 923;	// No CCW work for AI Client
	public static final int RC_OEM_DEVICE_LIST_IS_FULL_KINIT = 924;	// OEM device list is full
	public static final int RC_NO_PATH_TO_DEVICE_KQRY = 925;	// no path discovered within a timeout of 120% of X(sec)
	/**
	 * Both shutdown codes count as a failed initialization in ZOSInitRoutine, which marks the PLX
	 * absent for them.
	 */
	public static final int RC_ALREADY_SHUTDOWN = 926;	// message: shutdown has been issued
	public static final int RC_INACTIVE_SHUTDOWN_ACTIVE = 927;	// message: inactive!
	/**
	 * 928 and 929 are not defined. The HyperSwap codes run from 930 to 947 with 931 to 934 and 936
	 * to 939 unassigned.
	 */
	public static final int RC_INVALID_HYPERSWAP_REQUEST_KHSIB = 930;	// Invalid HyperSwap Request
	// Inability to load
	public static final int RC_UNABLE_TO_LOAD_ANTKHSX_KHSIB = 935;	// Unable to Load ANTKHSX
	// HyperSwap specific
	public static final int RC_HYPERSWAP_LOAD_FAILED_KHSIB = 940;	// Load Failed
	public static final int RC_HYPERSWAP_SWAP_FAILED_KHSIB = 941;	// Swap Failed
	public static final int RC_HYPERSWAP_PURGE_FAILED_KHSIB = 942;	// Purge Failed
	public static final int RC_HYPERSWAP_TERMINATE_FAIL_KHSIB = 943;	// Terminate failed
	public static final int RC_HYPERSWAP_START_FAILED_KHSIB = 944;	// Start failed
	public static final int RC_INSUFFICIENT_BYTES = 945;	// Insufficient Bytes
	public static final int RC_HSIB_NOT_RUNNING = 946;	// HSIB is not running
	public static final int RC_HYPERSWAP_FREEZE_FAILED_KHSIB = 947;	//  Freeze failed
	public static final int RC_GLOBAL_POLICY_FUNCTION_CODE_FAILED = 948;
	// No work to process on FC_ISSUE_CCW; this is not treated as an error
	public static final int RC_NO_CCW_WORK = 950;
	/**
	 * 950 is not treated as an error, but 951 next to it is.
	 */
	public static final int RC_INVALID_KPKG_REQUEST = 951;	// Invalid KPKG request
	
	// Device Not found in PCI Device List.  Will be 0's if device not found or active.
	public static final int RC_PCI_DEVICE_NOT_IN_DEVICE_LIST = 970;
	public static final int RC_SEVERE_ERROR_OCCURRED = 971;
	// PCI Specific
	public static final int RC_RELEASE_REQD = 972;
	/**
	 * The PCI codes run from 972 to 989, with 974 and 976 to 979 unassigned.
	 */
	public static final int RC_MEMORY_NOT_FREED = 973;
	public static final int RC_DISCOVERY_INVALID_BITS = 975;
	public static final int RC_DCE_COUNT_EQ0_PCI = 980;
	public static final int RC_PCI_NOT_AVAILABLE_PCI = 981;
	public static final int RC_NO_PCI_ELEMENTS_TO_RETURN_PCI = 982;
	public static final int RC_PCI_LOST_EVENT_OCCURRED_PCI = 983;
	public static final int RC_PCI_RELEASE_REQUESTED_FUNCTION_WAS_NOT_HELD = 984;
	public static final int RC_PCI_HOLD_REQUESTED_FUNCTION_WAS_ALREADY_BEING_HELD = 985;
	public static final int RC_NO_MORE_ROOM_IN_PCI_DEVICE_LIST = 986;
	public static final int RC_DEVICE_ALREADY_IN_LIST = 987;
	public static final int RC_STORAGE_NOT_AVAILABLE = 988;
	public static final int RC_INVLID_PARM_LIST_DIMEQ0 = 989;
	//  PUT specific
	public static final int RC_NO_TCB_FOR_TASKNUM_KPUT = 990;

	//error values
	public static final int RC_UNACCOUNTED_ERROR = 998;	// unknown/error occurred
	/**
	 * 998 and 999 are the catch-all codes; per its note, 999 also means the address space is
	 * restarting.
	 */
	public static final int RC_ABEND_OCCURRED = 999;	// unknown/error occurred...Addresspace restarting
	/**
	 * 1024 lies outside the 9xx block; per its note it reports a fault in the JNI parameters
	 * rather than an SDM outcome.
	 */
	public static final int RC_PARMLIST_ERROR = 1024;	// problem with JNI parms 
	//endregion

}
