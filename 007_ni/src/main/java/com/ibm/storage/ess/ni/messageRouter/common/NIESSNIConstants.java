package com.ibm.storage.ess.ni.messageRouter.common;

/**
 * Constants common to all NI processes.
 */
public interface NIESSNIConstants
{

	/**
	 * Used in initial config to identify LPARs to the MR in the MRHeartBeat channel.
	 */
	int CHANNEL_LPAR = 1;
	/**
	 * Used in initial config to identify ESS-NI Server manager to the MR in the MRHeartBeat channel.
	 */
	int CHANNEL_ESSNI_SERVER_MANAGER = 2;
	/**
	 * Used in initial config to identify ESS-NI Server Receiver to the MR in the MRHeartBeat channel.
	 */
	int CHANNEL_ESSNI_SERVER_RECEIVER = 4;
	/**
	 * Used to identify the domain name for all HMCs and means that he vast majority of messages from the user interface
	 * will go to one of them, assuming they are operating.
	 */
	String HMC_DOMAIN_NAME = "HMC";
	/**
	 * One of the HMCs
	 */
	String HMC2_SERVER_NAME = "HMC2";
	/**
	 * One of the HMCs
	 */
	int HMC2_ID = 2;
	/**
	 * Model attribute
	 */
	String HMC2_DISPLAY_ID = "-R1FHMC2";
	/**
	 * One of the HMCs
	 */
	String HMC1_SERVER_NAME = "HMC1";
	/**
	 * One of the HMCs
	 */
	int HMC1_ID = 1;
	/**
	 * Model attribute
	 */
	String HMC1_DISPLAY_ID = "-R1FHMC1";
	/**
	 * Server name for Management Node 1
	 */
	String MN1_SERVER_NAME = "MN1";
	/**
	 * One of the MNs
	 */
	String MN0_SERVER_NAME = "MN0";
	/**
	 * Model attribute
	 */
	String MN_DOMAIN_NAME = "MN";
	/**
	 * Used when the MR has no better port/channel number for an HMC and when it's likely to be the Command Agent.
	 */
	int COMMAND_AGENT_HMC_PROCESS_CHANNEL_ID = 2;
	/**
	 * Used in initial connection to identify the CommandAgentMonitor channel from CommandAgent to the MR.
	 */
	int CHANNEL_COMMAND_AGENT_MONITOR = 5;
	/**
	 * Used in initial connection to identify the SecurityAgent channel from CommandAgent to the MR.
	 */
	int CHANNEL_ESSNI_SECURITY_AGENT = 6;
	/**
	 * Used in initial connection to identify the ESS-NI Resync Object channel from CommandAgent to the MR.
	 */
	int CHANNEL_ESSNI_RESYNC_OBJECT = 7;
	/**
	 * Used to identify the connection to the set up between the MR and the PeerExchange process. Connection from MR to
	 * PeerExchange.
	 */
	int SET_PEER_CHANNEL_ID = 8;
	/**
	 * Used to identify the initial connection type for the MR heartbeat on the HMCs.
	 */
	int CHANNEL_MR_HEARTBEAT = 9;
	/**
	 * Used by the InitialConfig class to send initial configuration info from the HMCs to the MR for peer side of the
	 * HMC/MR link.
	 */
	int CHANNEL_INITIAL_CONFIG = 10;
	/**
	 * Identifies the Key Manager's announcement of the a peer EKM process thus establishing a connection between the
	 * MR/EKM on each HMC.
	 */
	int CHANNEL_EKM_RESPONSE = 11;
	/**
	 * Used to identify the initial connection type for the MR/EKM heartbeat on the HMCs.
	 */
	int CHANNEL_HMC_EKM_HEARTBEAT = 12;
	/**
	 * Used by the HMCEventOut class to send communication between HMCs.
	 */
	int CHANNEL_PEER_CMD_MANAGER = 13;
	/**
	 * RN sends every device change that is commanded by DCR/ESSNI Server Manager to Resyc Object.
	 */
	int CHANNEL_CEC_RESPONSE_ACK = 14;
	/**
	 * Listen for communications from the HP environment.
	 */
	int CHANNEL_MRPD_RESPONSE = 15;
	/**
	 * Connection from MR to SEA.
	 */
	int SYSTEM_EVENT_AGENT_CHANNEL_ID = 16;
	/**
	 * Connection from MR to SEM.
	 */
	int SYSTEM_EVENT_MANAGER_CHANNEL_ID = 17;
	/**
	 * Used by MR to PE to exchange system event info.
	 */
	int SYSTEM_EVENT_PEER_EXCHANGE_CHANNEL_ID = 18;
	/**
	 * Used by MR to DB to exchange system event info.
	 */
	int SYSTEM_EVENT_DATABASE_MANAGER_CHANNEL_ID = 19;
	/**
	 * Reply from the HMC to the MR.
	 */
	int CHANNEL_HMC_RESPONSE = 20;
	/**
	 * Message from ECRCV on one HMC to the MR on the other HMC.
	 */
	int CHANNEL_PEER_HMC_RESPONSE = 21;
	/**
	 * Id for the performance query response channel.
	 */
	int CHANNAL_PERFORMANCE_QUERY_RESPONSE = 22;
	/**
	 * Identify this channel as the MR connection to the KMIP agent.
	 */
	int CHANNEL_KMIP_RESPONSE = 23;
	/**
	 * Connection from MR to EV.
	 */
	int CHANNEL_ESSNI_EVENT_VALIDATOR_RECEIVER = 24;
	/**
	 * Reply from the HMC to the MR to create and set an auth key for subsequent exchanges between the EKM and peer on
	 * the same HMC.
	 */
	int CHANNEL_HMC_KEY_RESPONSE = 25;
	/**
	 * Channel for the LPAR response receiver.
	 */
	int CHANNEL_LPAR_RESPONSE_RECEIVER = 26;
	/**
	 * Channel for the remote server receiver.
	 */
	int CHANNEL_REMOTE_SERVER_RECEIVER = 27;
	/**
	 * Used by SecurityAgent to talk to peer nodes for LPARs
	 */
	int CHANNEL_PEER_LPAR_RESPONSE = 28;
	/**
	 * Used in initial connection to identify the Message Router internal channel. This is only intended to be used to
	 * display the data in the NI GUI.
	 */
	int CHANNEL_MESSAGE_ROUTER_ID = 666;
	/**
	 * Lists the ports used to send and receive data from the HMCs from the ESS to the MR, ports that require socket
	 * streams
	 */
	int ESS_SERVER_PORT1 = 1720;
	/**
	 * See name
	 */
	int ESS_SERVER_PORT2 = 1732;
	/**
	 * Lists the ports used to send and receive data from the HMCs from the ESS to the MR, ports that get broadcasts
	 */
	int ESS_BROADCAST_PORT1 = 1730;
	/**
	 * See name
	 */
	int ESS_BROADCAST_PORT2 = 1731;
	/**
	 * See name
	 */
	int ESS_BROADCAST_PORT3 = 1721;
	/**
	 * Arbitrary maximum of outbound ports.
	 */
	int MAX_OUTBOUND_PORTS = 35;
	/**
	 * The base outbound port value.
	 */
	int BASE_OUTBOUND_PORT_VALUE = 1760;
	/**
	 * Used to identify the connection to the set up between the MR and the EventAgent process. Connection from MR to
	 * EA.
	 */
	int EVENT_AGENT_CHANNEL_ID = 1711;
	/**
	 * Used to identify the connection to the set up between the MR and the EventManager process. Connection from MR to
	 * EM.
	 */
	int EVENT_MANAGER_CHANNEL_ID = 1710;
	/**
	 * Timeout value for the socket connection. 5 seconds.
	 */
	int SOCKET_CONNECTION_TIMEOUT = 5000;
	/**
	 * Channel for the call home server.
	 */
	int CALL_HOME_SERVER_CHANNEL_ID = 911;
	/**
	 * Channel for the call home agent.
	 */
	int CALL_HOME_AGENT_CHANNEL_ID = 119;
	/**
	 * The message router will wait for 30 seconds for an acknowledgment from the peer hmc.
	 */
	int NI_ACK_TIMEOUT = 30000;
	/**
	 * Identifies that there was not an object associated with the channel before it was run through a method that
	 * ifentifies the object's channel.
	 */
	int CHANNEL_INVALID = -1;
	/**
	 * Port used by the BoxInfo servers to listen for connections.
	 */
	int BOX_INFO_SERVER_PORT = 1794;
	/**
	 * The name of the property used to set the debug output file.
	 */
	String DEBUG_PROPERTY_FILE = "essni.debug.file";
}
