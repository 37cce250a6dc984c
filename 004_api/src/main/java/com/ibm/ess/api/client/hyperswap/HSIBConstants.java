/*
 * Defines numeric HyperSwap message codes, each paired with a same-named _STR label, plus an
 * EBCDIC charset name and two LSS accessibility codes. Being interface fields, all are implicitly
 * public, static and final, and implementing classes can use them without qualification.
 */
package com.ibm.ess.api.client.hyperswap;

public interface HSIBConstants {

	/**
	 * The first three codes are written in hex and the rest in decimal; all of these are int
	 * values.
	 */
	public static final int HSRP_RESPONSE_CODE_LOAD_STATUS = 0x01;
	public static final String HSRP_RESPONSE_CODE_LOAD_STATUS_STR = "Load status";
	
	public static final int HSRP_RESPONSE_CODE_SWAP_STATUS = 0x03;
	public static final String HSRP_RESPONSE_CODE_SWAP_STATUS_STR = "Swap status";
	
	public static final int HSRP_RESPONSE_CODE_PURGE_STATUS = 0x04;
	public static final String HSRP_RESPONSE_CODE_PURGE_STATUS_STR = "Purge status";

	public static final int HSRP_RESPONSE_CODE_ENABLE = 21;
	public static final String HSRP_RESPONSE_CODE_ENABLE_STR = "HyperSwap Enabled status";

	public static final int HSRP_RESPONSE_CODE_DISABLE = 20;
	public static final String HSRP_RESPONSE_CODE_DISABLE_STR = "HyperSwap Disabled status";
	
	public static final int HSRP_RESPONSE_CODE_PING = 22;
	public static final String HSRP_RESPONSE_CODE_PING_STR = "Ping response status";
	
	public static final int HSRP_RESPONSE_CODE_LOAD = 23;
	public static final String HSRP_RESPONSE_CODE_LOAD_STR = "Load";
	
	public static final int HSRP_RESPONSE_CODE_PING_RESPONSE = 33;
	public static final String HSRP_RESPONSE_CODE_PING_RESPONSE_STR = "ping response csm initiated";
	
	/**
	 * This label has no numeric constant of its own beside it, unlike the other _STR entries.
	 */
	public static final String HSRP_RESPONSE_CODE_PING_UNSOLICITED_RESPONSE_STR = "ping response ios initiated";

	public static final int HSRP_RESPONSE_CODE_LOAD_TEST = 34;
	public static final String HSRP_RESPONSE_CODE_LOAD_TEST_STR = "load test";

	public static final int HSRP_RESPONSE_CODE_SUSPEND_STATUS = 35;
	public static final String HSRP_RESPONSE_CODE_SUSPEND_STATUS_STR = "IOS suspend response";
			
	/**
	 * Declared as byte rather than int, so it widens to int when compared with an int code; 44
	 * lies within the signed byte range of -128 to 127.
	 */
	public static final byte HSRP_RESPONSE_CODE_LINK_STATUS = 44;
	public static final String HSRP_RESPONSE_CODE_LINK_STATUS_STR = "IOS Link Status";

	public static final int HSRP_RESPONSE_CODE_POLICY_UPDATE = 53;
	public static final String HSRP_RESPONSE_CODE_POLICY_UPDATE_STR = "Policy Update";

	public static final int ZOS_LOAD_CONFIGURATION_CODE = 100;	
	public static final String ZOS_LOAD_CONFIGURATION_CODE_STR = "Load Configuration";
	
	public static final int ZOS_SWAP_CONFIGURATION_CODE = 110;
	public static final String ZOS_SWAP_CONFIGURATION_CODE_STR = "Swap Configuration";
	
	public static final int ZOS_PURGE_CONFIGURATION_CODE = 120;
	public static final String ZOS_PURGE_CONFIGURATION_CODE_STR = "Purge Configuration";
	
	public static final int ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE = 130;
	public static final String ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE_STR = "Disable HyperSwap";
	
	public static final int ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE = 140;
	public static final String ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE_STR = "Enable HyperSwap";
	
	public static final int ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE = 170;
	public static final String ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE_STR = "IOS Suspend";
	
	/**
	 * Listed ahead of 150 and 160 rather than in numeric order; declaration order does not affect
	 * the values.
	 */
	public static final int ZOS_FICON_HDS_DISCOVER_QUERY = 191;
	public static final String ZOS_FICON_HDS_DISCOVER_QUERY_STR = "Device Connection Status";
	
	public static final int ZOS_PING_CODE = 150;
	public static final String ZOS_PING_CODE_STR = "Ping";
	
	public static final int ZOS_HSIB_GET_DIRECTION = 160;
	public static final String ZOS_HSIB_GET_DIRECTION_STR = "Get Direction";
	
	/**
	 * Cp1047 is the Java charset name for EBCDIC code page 1047. HSRPPathElement passes it to new
	 * String(...) to decode NED fields, which throws UnsupportedEncodingException if the runtime
	 * lacks this charset.
	 */
	public static final String EBCDIC_ENCODING = "Cp1047";

	/**
	 * Two adjacent codes for LSS access state; unlike the codes above, they have no _STR labels.
	 */
	public static final int HSRP_LSS_NOT_ACCESSIBLE = 9;
	public static final int HSRP_LSS_NOW_ACCESSIBLE = 10;
	
}
