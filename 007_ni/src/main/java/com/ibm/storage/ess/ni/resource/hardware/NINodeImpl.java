package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NINode;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NINodeID;
import com.ibm.storage.ess.ni.util.NIHardwareStateCombineUtil;
import com.ibm.storage.ess.ni.util.NIMtmsParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Node resource implementation
 * 
 */
public class NINodeImpl extends NIAbstractHardwareResource implements
		NINode {

	/**
	 * Serial form version; change it only when the serialized form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	private String licRelease; // LIC release.
	private String licBundle; // LIC bundle.
	private int memory; // Total memory.
	private int nodeNum; // Node number.
	private int procNum; // Number of Processor.
	private int procType; // CPU model.
	private int procCoreCount; // CPU core count.
	private String nodeName;

	/* CEC attributes */
	private String cecRefCode;
	/**
	 * Set from the "CEC State " attribute, whose key ends in a space, so the incoming key must
	 * match it exactly, trailing space included. Holds a localStrToInt code, or -1 when the text
	 * is not in the table.
	 */
	private int cecState;
	private String essServerState;
	/* CEC attributes end */

	/* Partition attributes */
	private String partitionRefCode;
	private int partitionState;
	/**
	 * Read from the same "ESS Server State" key that also fills essServerState, so one attribute
	 * gives both the raw text and this code. Online is 0, Offline 1, Quiescing 2, and anything
	 * else -1.
	 */
	private int lparState;
	/* Partition attributes end */

	private static final String NODE_ATTR_LIC_BUNDLE = "LIC Bundle"; // Partition
																	 // attribute,
																	 // ESS GUI
																	 // Node
																	 // LIC
																	 // Bundle
																	 // value
	private static final String NODE_ATTR_MEMORY = "Memory"; // Resource
															  // attribute,
															  // ESS GUI Node
															  // Memory value
	private static final String NODE_ATTR_NUM_OF_PROC = "Number of Processors"; // Resource
																			    // attribute,
																			    // ESS
																			    // GUI
																			    // Node
																			    // Number
																			    // of
																			    // Processors
																			    // value
	private static final String NODE_ATTR_NODE_NUM = "Node ID"; // Resource
																 // attribute,
																 // ESS GUI
																 // Node ID
																 // value
	private static final String NODE_ATTR_CEC_REF_CODE = "CEC Refcode"; // Resource
																		// attribute,
																		// ESS
																		// GUI
																		// Node
																		// CEC
																		// Refcode
																		// value
	private static final String NODE_ATTR_CEC_STATE = "CEC State "; // Resource
																	 // attribute,
																	 // ESS GUI
																	 // Node CEC
																	 // State
																	 // value
	private static final String NODE_ATTR_ESS_SERVER_STATE = "ESS Server State"; // Resource
																				  // attribute,
																				  // ESS
																				  // GUI
																				  // Node
																				  // ESS
																				  // Server
																				  // State
																				  // value
	private static final String NODE_ATTR_PART_REF_CODE = "Partition Refcode"; // Resource
																			   // attribute,
																			   // ESS
																			   // GUI
																			   // Node
																			   // partition
																			   // Refcode
																			   // value
	private static final String NODE_ATTR_PART_STATE = "Partition State"; // Resource
																		  // attribute,
																		  // ESS
																		  // GUI
																		  // Node
																		  // partition
																		  // State
																		  // value
	private static final String NODE_ATTR_LPAR_STATE = "ESS Server State"; // Resource
																		   // attribute,
																		   // ESS
																		   // GUI
																		   // Node
																		   // ESS
																		   // Server
																		   // State
																		   // value

	private static final String PROC_TYPE_POWER7_IDENTITY = "8205-E6C";
	/**
	 * The processor type is matched against "type-model" built from the node MTMS, ignoring case.
	 * A POWER7 node gives procType 1, POWER7+ gives 0, all three POWER8 identities give 4, and any
	 * other model gives -1.
	 */
	private static final String PROC_TYPE_POWER7_PLUS_IDENTITY = "8205-E6D";
	private static final String PROC_TYPE_POWER8_ENT_CLASS = "8286-42A";
	private static final String PROC_TYPE_POWER8_BUSINESS_CLASS = "8284-22A";
	private static final String PROC_TYPE_POWER8_ALL_FLASH = "8408-E8E";

	/**
	 * Read on every call whether or not the key is present, unlike the other node attributes.
	 */
	private static final String NODE_NAME = "Node Name";

	private static final String SF_CONSTANT_CEC_STATE_OPERATING = "Operating"; // Storage
																			   // Facility
																			   // constant
																			   // value,
																			   // system
																			   // operational
																			   // value
	private static final String SF_CONSTANT_CEC_STATE_POWER_OFF = "Power Off"; // Storage
																			   // Facility
																			   // constant
																			   // value,
																			   // system
																			   // powered
																			   // off
	private static final String SF_CONSTANT_CEC_STATE_INITIALIZING = "Initializing"; // Storage
																					 // Facility
																					 // constant
																					 // value,
																					 // system
																					 // initializing
	private static final String SF_CONSTANT_CEC_STATE_PENDING_AUTH = "Pending authentication"; // Storage
																								// Facility
																								// constant
																								// value,
																								// system
																								// pending
																								// authentication
	private static final String SF_CONSTANT_CEC_STATE_FAILED_AUTH = "Failed authentication"; // Storage
																							 // Facility
																							 // constant
																							 // value,
																							 // system
																							 // failed
																							 // authentication
	private static final String SF_CONSTANT_CEC_STATE_ERROR = "Error"; // Storage
																	   // Facility
																	   // constant
																	   // value,
																	   // system
																	   // error
	private static final String SF_CONSTANT_CEC_STATE_ERROR_DUMP_PROGRESS = "Error - Dump in Progress"; // Storage
																										// Facility
																										// constant
																										// value,
																										// system
																										// error,
																										// dump
																										// in
																										// progress
	private static final String SF_CONSTANT_CEC_STATE_ERROR_TERMINATED = "Error - Terminated"; // Storage
																								// Facility
																								// constant
																								// value,
																								// system
																								// error,
																								// terminated
	private static final String SF_CONSTANT_CEC_STATE_ON_DEMAND_RECOVERY = "On Demand Recovery"; // Storage
																								 // Facility
																								 // constant
																								 // value,
																								 // system
																								 // on
																								 // demand
																								 // recovery
	private static final String SF_CONSTANT_CEC_STATE_POWERING_OFF = "Powering Off"; // Storage
																					  // Facility
																					  // constant
																					  // value,
																					  // system
																					  // powering
																					  // off
	private static final String SF_CONSTANT_CEC_STATE_STANDBY = "Standby"; // Storage
																		   // Facility
																		   // constant
																		   // value,
																		   // system
																		   // standby
	private static final String SF_CONSTANT_CEC_STATE_INCOMPLETE = "Incomplete"; // Storage
																				 // Facility
																				 // constant
																				 // value,
																				 // system
																				 // incomplete
	private static final String SF_CONSTANT_CEC_STATE_NO_CONNECTION = "No Connection"; // Storage
																						// Facility
																						// constant
																						// value,
																						// system
																						// no
																						// connection
	private static final String SF_CONSTANT_CEC_STATE_RECOVERY = "Recovery"; // Storage
																			 // Facility
																			 // constant
																			 // value,
																			 // system
																			 // recovery
	private static final String SF_CONSTANT_CEC_STATE_SERVICE_PROC_FAIL_IN_PROG = "Service Processor Failover in Progress"; // Storage
																															// Facility
																															// constant
																															// value,
																															// system
																															// service
																															// processor
																															// failover
																															// in
																															// progress
	private static final String SF_CONSTANT_CEC_STATE_VERSION_MISMATCH = "Version Mismatch"; // Storage
																					// Facility
																					// constant
																					// value,
																					// system
																					// version
																					// mismatch
	private static final String SF_CONSTANT_PARTITION_STATUS_RUNNING = "Running"; // Storage
																				   // Facility
																				   // constant
																				   // value,
																				   // paritition
																				   // running
	private static final String SF_CONSTANT_PARTITION_STATUS_STARTING = "Starting"; // Storage
																					 // Facility
																					 // constant
																					 // value,
																					 // paritition
																					 // starting
	private static final String SF_CONSTANT_PARTITION_STATUS_OPEN_FIRMWARE = "Open Firmware"; // Storage
																							   // Facility
																							   // constant
																							   // value,
																							   // paritition
																							   // open
																							   // firmware
	private static final String SF_CONSTANT_PARTITION_STATUS_NOT_ACTIVATED = "Not Activated"; // Storage
																							   // Facility
																							   // constant
																							   // value,
																							   // paritition
																							   // not
																							   // activated
	private static final String SF_CONSTANT_PARTITION_STATUS_NOT_AVAILABLE = "Not Available"; // Storage
																							   // Facility
																							   // constant
																							   // value,
																							   // paritition
																							   // not
																							   // available
	private static final String SF_CONSTANT_PARTITION_STATUS_SHUTTING_DOWN = "Shutting Down"; // Storage
																							   // Facility
																							   // constant
																							   // value,
																							   // paritition
																							   // shutting
																							   // down
	private static final String SF_CONSTANT_PARTITION_STATUS_ERROR = "Error"; // Storage
																			  // Facility
																			  // constant
																			  // value,
																			  // paritition
																			  // error
	private static final String SF_CONSTANT_PARTITION_STATUS_HARDWARE_DISCOVERY = "Hardware Discovery"; // Storage
																										// Facility
																										// constant
																										// value,
																										// paritition
																										// hardware
																										// discovery
	private static final String SF_CONSTANT_PARTITION_STATUS_MIGRATING_RUNNING = "Migrating - Running"; // Storage
																										// Facility
																										// constant
																										// value,
																										// paritition
																										// migrating
																										// -
																										// running
	private static final String SF_CONSTANT_PARTITION_STATUS_MIGRATING_NOT_ACTIVATED = "Migrating - Not Activated"; // Storage
																													// Facility
																													// constant
																													// value,
																													// paritition
																													// migrating
																													// -
																													// not
																													// activated
	private static final String SF_CONSTANT_LPAR_STATE_ONLINE = "Online"; // Storage
																		  // Facility
																		  // constant
																		  // value,
																		  // paritition
																		  // node
																		  // sate
																		  // online
	private static final String SF_CONSTANT_LPAR_STATE_OFFLINE = "Offline"; // Storage
																			 // Facility
																			 // constant
																			 // value,
																			 // paritition
																			 // node
																			 // sate
																			 // offline
	private static final String SF_CONSTANT_LPAR_STATE_QUIESCING = "Quiescing"; // Storage
																				 // Facility
																				 // constant
																				 // value,
																				 // paritition
																				 // node
																				 // sate
																				 // quiescing

	public static Hashtable localStrToInt = new Hashtable();

	static {
		// Keys are stored lower-cased so lookups ignore case. CEC, partition and LPAR codes share
		// one table, so their numbers overlap: 1 means Operating for a CEC and Running for a
		// partition.
		localStrToInt.put(SF_CONSTANT_CEC_STATE_OPERATING.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_POWER_OFF.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_INITIALIZING.toLowerCase(), new Integer(3));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_PENDING_AUTH.toLowerCase(), new Integer(4));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_FAILED_AUTH.toLowerCase(), new Integer(5));
		// CEC "Error" and partition "Error" lower-case to the same key. The partition entry is put
		// later and replaces this one, so "error" maps to 7 for both CEC and partition state.
		localStrToInt.put(SF_CONSTANT_CEC_STATE_ERROR.toLowerCase(), new Integer(6));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_ERROR_DUMP_PROGRESS.toLowerCase(), new Integer(7));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_ERROR_TERMINATED.toLowerCase(), new Integer(8));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_ON_DEMAND_RECOVERY.toLowerCase(), new Integer(9));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_POWERING_OFF.toLowerCase(), new Integer(10));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_STANDBY.toLowerCase(), new Integer(11));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_INCOMPLETE.toLowerCase(), new Integer(12));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_NO_CONNECTION.toLowerCase(), new Integer(13));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_RECOVERY.toLowerCase(), new Integer(14));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_SERVICE_PROC_FAIL_IN_PROG.toLowerCase(), new Integer(15));
		localStrToInt.put(SF_CONSTANT_CEC_STATE_VERSION_MISMATCH.toLowerCase(), new Integer(16));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_RUNNING.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_STARTING.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_OPEN_FIRMWARE.toLowerCase(), new Integer(3));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_NOT_ACTIVATED.toLowerCase(), new Integer(4));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_NOT_AVAILABLE.toLowerCase(), new Integer(5));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_SHUTTING_DOWN.toLowerCase(), new Integer(6));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_ERROR.toLowerCase(), new Integer(7));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_HARDWARE_DISCOVERY.toLowerCase(), new Integer(8));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_MIGRATING_RUNNING.toLowerCase(), new Integer(9));
		localStrToInt.put(SF_CONSTANT_PARTITION_STATUS_MIGRATING_NOT_ACTIVATED.toLowerCase(), new Integer(10));
		// LPAR codes start at 0, while the CEC and partition codes above start at 1.
		localStrToInt.put(SF_CONSTANT_LPAR_STATE_ONLINE.toLowerCase(), new Integer(0));
		localStrToInt.put(SF_CONSTANT_LPAR_STATE_OFFLINE.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_LPAR_STATE_QUIESCING.toLowerCase(), new Integer(2));

	}

	/**
	 * The attribute table and warning messages are handed straight to the base resource. This
	 * class adds only the node-specific fields.
	 */
	public NINodeImpl(NIStorageFacilityID sfID,
			NIHardwareResource owningResource, boolean cmdProcessed,
			String cmdOut, Hashtable attributes, String[] warningMsgArr,
			boolean isTopLevelResource) {
		super(sfID, owningResource, cmdProcessed, cmdOut, attributes,
				warningMsgArr, isTopLevelResource);
	}

	public int getProcessorConfig() {
		return procNum;
	}

	public int getProcessorType() {
		return this.procType;
	}

	public String getLICBundle() {
		return this.licBundle;
	}

	public String getLICRelease() {
		return this.licRelease;
	}

	public int getTotalMemory() {
		return this.memory;
	}

	protected void buildID() {
		this.rsrcID = new NINodeID(sfID, this.displayID);
	}

	/**
	 * Get CEC reference code.
	 * 
	 * @return String.
	 */
	public String getCECRefCode() {
		return this.cecRefCode;
	}

	/**
	 * Get CEC state.
	 * 
	 * @return Integer constant.
	 */
	public int getCECState() {
		return this.cecState;
	}

	/**
	 * Get server state.
	 * 
	 * @return String.
	 */
	public String getServerState() {
		return this.essServerState;
	}

	/**
	 * Get partition reference code.
	 * 
	 * @return String.
	 */
	public String getPartitionRefCode() {
		return this.partitionRefCode;
	}

	/**
	 * Get partition state.
	 * 
	 * @return Integer constant.
	 */
	public int getPartitionState() {
		return this.partitionState;
	}

	/**
	 * Get LPAR state.
	 * 
	 * @return Integer constant.
	 */
	public int getLPARState() {
		return this.lparState;
	}

	public void setSpecialAttrs(Hashtable attributes) {
		// The LIC release is always set to this value, whatever the attributes contain.
		this.licRelease = "R7.4"; // Fixed LIC release value.
		// Set common attributes.
		setCommonAttrs(attributes);
		// Set LIC Bundle.
		if (attributes.containsKey(NODE_ATTR_LIC_BUNDLE))
			this.licBundle = getAttrVal(attributes, NODE_ATTR_LIC_BUNDLE);
		// Set Memory.
		if (attributes.containsKey(NODE_ATTR_MEMORY))
			this.memory = Integer.parseInt(getAttrVal(attributes,
					NODE_ATTR_MEMORY).replaceAll("MB", "").trim());
		// Set Processor configuration and core count.
		this.procCoreCount = 0;
		// Only the known core counts give a processor configuration: 2 gives 1, 4 gives 2, 8 gives
		// 3, 16 gives 4, and anything else gives 0. If the key is absent, procCoreCount is reset
		// to 0 above but procNum keeps whatever value it already had.
		if (attributes.containsKey(NODE_ATTR_NUM_OF_PROC)) {
			int coreCount;
			// A value that is not a plain integer throws NumberFormatException, and the attributes
			// after it are then not set.
			coreCount = Integer.parseInt(getAttrVal(attributes,
					NODE_ATTR_NUM_OF_PROC));
			this.procCoreCount = coreCount;
			switch (coreCount) {
			case 2:
				this.procNum = 1;
				break;
			case 4:
				this.procNum = 2;
				break;
			case 8:
				this.procNum = 3;
				break;
			case 16:
				this.procNum = 4;
				break;
			default:
				this.procNum = 0;
			}
		}
		// Set Node ID.
		if (attributes.containsKey(NODE_ATTR_NODE_NUM))
			this.nodeNum = Integer.parseInt(getAttrVal(attributes,
					NODE_ATTR_NODE_NUM));
		// Set Processor type.
		if (this.mtms != null) {
			// For example, an MTMS whose type is 8286 and whose model is 42A gives "8286-42A",
			// which yields procType 4.
			NIMtmsParser mtmsParser = new NIMtmsParser(this.mtms);
			String cpuType = mtmsParser.getType() + "-" + mtmsParser.getModel();
			if (PROC_TYPE_POWER7_IDENTITY.equalsIgnoreCase(cpuType))
				this.procType = 1;
			else if (PROC_TYPE_POWER7_PLUS_IDENTITY.equalsIgnoreCase(cpuType))
				this.procType = 0;
			else if (PROC_TYPE_POWER8_ENT_CLASS.equalsIgnoreCase(cpuType)
					|| PROC_TYPE_POWER8_BUSINESS_CLASS.equalsIgnoreCase(cpuType)
					|| PROC_TYPE_POWER8_ALL_FLASH.equalsIgnoreCase(cpuType))
				this.procType = 4;
			else
				this.procType = -1;
		} else {
			// A node with no MTMS is treated the same as an unrecognised model.
			this.procType = -1;
		}

		this.nodeName = getAttrVal(attributes, NODE_NAME);

		/* CEC attributes */
		// Set CEC reference code.
		if (attributes.containsKey(NODE_ATTR_CEC_REF_CODE))
			this.cecRefCode = getAttrVal(attributes, NODE_ATTR_CEC_REF_CODE);
		// Set CEC state.
		if (attributes.containsKey(NODE_ATTR_CEC_STATE)) {
			// Unknown or missing state text gives -1 through getLocalEnumVal, not an exception.
			String state = getAttrVal(attributes, NODE_ATTR_CEC_STATE);
			this.cecState = getLocalEnumVal(state);
		}

		// Set server state.
		if (attributes.containsKey(NODE_ATTR_ESS_SERVER_STATE))
			this.essServerState = getAttrVal(attributes,
					NODE_ATTR_ESS_SERVER_STATE);
		/* CEC attributes end */
		/* Partition attributes */
		// Set partition reference code.
		if (attributes.containsKey(NODE_ATTR_PART_REF_CODE))
			this.partitionRefCode = getAttrVal(attributes,
					NODE_ATTR_PART_REF_CODE);
		// Set partition state.
		if (attributes.containsKey(NODE_ATTR_PART_STATE)) {
			String state = getAttrVal(attributes, NODE_ATTR_PART_STATE);
			this.partitionState = getLocalEnumVal(state);
		}

		// Set LPAR state.
		if (attributes.containsKey(NODE_ATTR_LPAR_STATE)) {
			// The key is the same as NODE_ATTR_ESS_SERVER_STATE. Texts such as "Online" give 0–2,
			// while server-state text that is not in the table gives -1.
			String state = getAttrVal(attributes, NODE_ATTR_LPAR_STATE);
			this.lparState = getLocalEnumVal(state);
		}
		/* Partition attributes end */
	}

	public int getNodeNum() {
		return this.nodeNum;
	}

	/**
	 * Combine the node drive states with the node state to obtain the combined hardware state of node.
	 */
	public NIHardwareResource[] getCombinedHardwareResource() {
		// Selects children whose path is word characters, then "-CEC", digits, one word character,
		// "HD" and digits, such as "X-CEC0AHD1". Only these drives take part in the combined
		// state.
		String nodeDrivePath = "^\\w+-CEC\\d+\\wHD\\d+$";
		// The state is read before setState below overwrites it. Each call therefore combines from
		// the current state, including one already combined by an earlier call.
		int orgNodeState = getState();
		List nodeDriveStateList = new ArrayList();
		NIHardwareStateCombineUtil.queryChildrenListByChildExp(
				nodeDriveStateList, nodeDrivePath, this);
		int nodeDriveRelatedState = NIHardwareStateCombineUtil
				.combineNodeDriveState(nodeDriveStateList);
		int combinedNodeState = NIHardwareStateCombineUtil
				.combineRelatedToNodeState(orgNodeState, nodeDriveRelatedState);
		// This mutates this node, so callers see the combined state on the node itself and not
		// just in the returned array.
		setState(combinedNodeState);
		setCombined(true);
		// The result is always exactly one element, this node.
		NIHardwareResource[] nodeArr = new NIHardwareResource[1];
		nodeArr[0] = this;
		return nodeArr;
	}

	public int getProcessorCoreCount() {
		return this.procCoreCount;
	}

	public String getNodeName(){
		return this.nodeName;
	}

	/**
	 * Lookup lower-cases the input to match the lower-cased keys, so "RUNNING" and "running" give
	 * the same code. Null or unlisted text gives -1.
	 */
	protected int getLocalEnumVal(String pIntVal) {
		int retVal = -1;
		Integer locInt = null;
		if (pIntVal != null && localStrToInt.containsKey(pIntVal.toLowerCase())) {
			locInt = (Integer) localStrToInt.get(pIntVal.toLowerCase());
			retVal = locInt.intValue();
		}
		return retVal;
	}
}
