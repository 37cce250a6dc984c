package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Interface the applications should use when communicating with the API.
 *
 */
public interface IZOSHyperswapManager {

	/**
	 * Chooses which configurations a purge removes. DEFAULT means neither HS nor MM was given and
	 * all are purged.
	 */
	public enum PurgeType{
		/**
		 * Purge only the Hyperswap configurations
		 */
		HS,
		/**
		 * Purge only the Metro Mirror configurations
		 */
		MM,
		/**
		 * Purge all configurations, neither HS or MM specified.
		 */
		DEFAULT,
	}
	
	
	/**
	 * Indicates a successful result
	 */
	public static final int HSIB_JAVA_RETURN_CODE_SUCESSFUL = 0;
	/**
	 * Indicates an invalid session state.  E.g, unknown session name was specified.
	 */
	public static final int HSIB_JAVA_RETURN_CODE_INVALID_SESSION_STATE = -100;
	/**
	 * Indicates and exception occurred during process the hyperswap agent request.
	 */
	public static final int HSIB_JAVA_EXCEPTION = -101;

	/**
	 * Indicates NULL device configuration was returned from the agent
	 */
	public static final int HSIB_NULL_DEVICE_CONFIGURATION_STATE = -92;

	/**
	 * First bit on indicates an I/O Supervisor requested the load of configuration data and failed was Disabled
	 */
	public static final byte ConfigurationDataLoadFailedDisableHSIB = (byte) 0x80;

	/**
	 * First bit off indicates an I/O Supervisor requested the load of configuration data and failed was Partitioned
	 */
	public static final byte ConfigurationDataLoadFailedPartition = 0x00;
	
	/**
	 * Indicates there was a User Planned Recovery Request Disable HSIB
	 */
	public static final byte PlannedSwapRecoveryDisableHSIB = 0x00;
	
	/**
	 * Indicates an User Planned Recovery Request Partition
	 */
	public static final byte PlannedSwapRecoveryPartition = 0x40;


	/**
	 * Indicates an Unplanned Recover Request Disable HSIB
	 */
	public static final byte UnplannedSwapRecoveryDisableHSIB = 0x20;
	
	/**
	 * Indicates an Unplanned Recovery Request Partition
	 */
	public static final byte UnplannedSwapRecoveryPartition = 0x00;
	
	/**
	 * Means that our Ping should include a hyperswap name
	 */
	public static final byte USE_NAME_ON_PING = (byte) 0x80;

	/**
	 * Means that our Ping will NOT include a hyperswap name, indicating that we are not communicating via HyperSwap
	 */
	public static final byte IGNORE_NAME_ON_PING = 0x00;

	/**
	 * Indicates if there is need to freeze on swap and on offline
	 */
	public static final byte HSID_NO_FREEZE = (byte) 0x00;
	
	/**
	 * The freeze values 0x10, 0x08, 0x02 and 0x01 are separate bits and can be ORed into one
	 * policy byte. RUN and NO_FREEZE are 0x00, which means the bit is clear, so they cannot be
	 * tested with a mask.
	 */
	public static final byte HSID_FREEZE_ALL = (byte) 0x10;
	
	public static final byte HSID_FREEZE_RUN = (byte) 0x00;
	
	public static final byte HSID_FREEZE_STOP = (byte) 0x08;

	public static final byte HSID_HS_DISABLED_FREEZE_AND_RUN = (byte) 0x02;

	public static final byte HSID_HS_DISABLED_FREEZE_AND_STOP = (byte) 0x01;

	/**
	 * A configuration type value, not a bit flag. 0 is HyperSwap and 1 is freeze only.
	 */
	public static final byte HSID_CONFIG_TYPE_HS = 0x00;
	public static final byte HSID_CONFIG_TYPE_FREEZE_ONLY= 0x01;
	
	/**
	 * These reuse 0x20 and 0x10, which other constants here also use. They can only be told apart
	 * by the byte they are written to.
	 */
	public static final byte HSID_ResetUCBNALOC_Secondary = 0x20;
	public static final byte HSID_UnboxSecondary = 0x10;
	
	/**
	 * Connects to the local Agent
	 * @param sessionName
	 * @param policyBits
	 * @return ZOSHyperswapSessionConfiguration
	 */
	public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policyBits, String sequenceName);
	
	/**
	 * Connects to the agent specified using the ID.  Returns byte array from agent if configuration was returned.
	 * @return ZOSHyperswapSessionConfiguration 
	 */
	public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policyBits, boolean unsolicited, boolean queryForConfig, String sequenceName);
	
	
	/**
	 * Returns the device configuration for the specified devices
	 * @param devices  the devices
	 * @param policy single byte that has the backwards compatible requirements for HSIB
	 */
	ZOSHyperswapSessionConfiguration getDeviceConfiguration( String[] devices, byte policy );
	
	
	/**
	 * Byte array that will enable HS on the selected session
	 * @param sessionName
	 * @return byte[]
	 */
	public byte[] getEnableHyperswapBuffer( String sessionName, byte policy, String sequenceName );


	/**
	 * Byte array that will disable HS on the selected session
	 * @param sessionName
	 * @return byte[]
	 */
	public byte[] getDisableHyperswapBuffer( String sessionName, byte policy, String sequenceName );
		
	/**
	 * Return the buffer to the purge configuration command.
	 * @param shortSessionName
	 * @param type
	 */
	byte[] getPurgeConfigurationBuffer( String shortSessionName, byte policyByte, PurgeType type, String zosUser, boolean useShort );

	
	/**
	 * Return the buffer for the perform swap command.
	 * @param sessionName
	 * @param zosUser
	 * @return
	 */
	byte[] getPerformSwapBuffer( String sessionName, byte policyByte, String zosUser );
		
	
	/**
	 * Returns the default ping buffer that does NOT have a name.  
	 * @return byte[] that can be sent to the ZOS Agent.  For non-hyperswap communications, the hyperswap name is excluded. 
	 */
	public byte[] getPingHSIBBuffer();
	
	/**
	 * Builds a Ping byte array using a specific name.
	 * @param sessionName hyperswap name
	 * @return byte[] that can be sent to the ZOS Agent.  For non-hyperswap communications, the hyperswap name is excluded. 
	 */
	public byte[] getPingHSIBBuffer( String sessionName, String zosUserId );


	/**
	 * The contained API may convert and update short session names.  This method will return the matching session name
	 * @param shortName
	 * @return
	 */
	public String getSessionNameFromShortSessionName( String shortName, ZOSID zosID );
	
	/**
	 * Returns the sequence name for the specified short session name.
	 * @param 
	 * @return
	 */
	public String getSequenceNameFromShortSessionName( String shortName, String userName, ZOSID zosID );
	
	/**
	 * Returns the policy byte for a session and user. getPolicyBitDefaults gives the byte used
	 * when none is set for that session.
	 */
	public byte getPolicyBits(String shortName, String userName);
	public byte getPolicyBitDefaults();
	
	/**
	 * Declares encoding and argument failures, so callers must handle both.
	 */
	public void processLoadError( ZOSHyperswapSessionConfiguration sessionConfig, ZOSID zosID, HSIBCommandResult errorCode, String zosUserName ) throws UnsupportedEncodingException, IllegalArgumentException;
		
	/**
	 * The disable flag selects the event: true for disabled, false for enabled.
	 */
	public void processEnablementEvent(  String sessionName, boolean disable, String sequenceName );
	public void processSwapEvent(  String sessionName, String sequenceName );
	
	public byte[] getLoadTestBuffer( String sessionName, byte policyBits, boolean isForType100, String zosUserName, boolean isUnSolicited );
	
	/**
	 * Notification method that a load configuration call with the agent was successful
	 * @param sessionName
	 * @param deviceList
	 * @param fullPacketFromAgent
	 */
	public void configSucessfulEvent( String sessionName, List<?> deviceList, ZOSHyperswapResponsePacket fullPacketFromAgent, String userName );
	
	/**
	 * Some IOS messages get sent asynchronously 
	 * @param packet
	 */
	public void processLinkChangedEvent( ZOSHyperswapResponsePacket packet );

	
	/**
	 * Takes no policy byte or PurgeType, unlike getPurgeConfigurationBuffer, so the implementation
	 * must choose both.
	 */
	public void sendPurgeConfiguration(String sessionName, String userName);
	
	/**
	 * Checks the policy bits for the HSIB enable state. 
	 */
	public void determineHSIBEnablement( ZOSHyperswapResponsePacket packet, ZOSHyperswapHandler handler );

	/**
	 * Process the ping events from our threads or from IOS.
	 * @param packet
	 */
	public void processPingEvent(String sessionName, ZOSHyperswapResponsePacket packet, ZOSHyperswapHandler handler, String userId);

	/**
	 * Updates the supported functions for a given session
	 * @param packet
	 * @param handler
	 */
	public void updateSupportedFunctions( ZOSHyperswapResponsePacket packet, ZOSHyperswapHandler handler );

	/**
	 * @param zosIdString
	 * Will tell the pinger that we've reconnected to IOS
	 */
	public void iosReconnect( ZOSID zosIdString );


	/**
	 * @param zosIdString
	 * Will tell the pinger that we've disconnect from IOS
	 */
	public void iosDisconnect( ZOSID zosIdString );

	/**
	 * This method will ping all the sessions known to the API.  
	 */
	public void pingAllSessions();

	/**
	 * Returns the sequences for the sessions of the given context
	 * @return
	 */
	public String[] getSequencesForSessions(String contextId);


	/**
	 * Will trigger the pinger to ping all the sessions as quickly as possible.
	 */
	public void wakeUpPinger();
	
}
