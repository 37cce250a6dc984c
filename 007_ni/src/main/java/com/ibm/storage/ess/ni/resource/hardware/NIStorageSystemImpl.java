/*
 * Turns a storage system's raw attribute table into typed fields and exposes them through getters.
 * setSpecialAttrs reads each known key from the Hashtable. It keeps text as strings, parses
 * numbers and dates, and maps enumerated text to int codes through the shared static table
 * localStrToInt via getLocalEnumVal, which ignores case and yields -1 for anything unknown.
 * buildID splits the inherited mtms string into model, type and serial, then sets the resource ID
 * from sfID and displayID. Several getters return a fixed -1 or null rather than stored state.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIStorageSystem;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIStorageSystemID;
import com.ibm.storage.ess.ni.util.NIMtmsParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class NIStorageSystemImpl extends NIAbstractHardwareResource implements NIStorageSystem {
	private int memory;
	private int hardware;
	private int powerCtrlMode;
	private Calendar installTime;
	private Calendar lastPowerUpTime;
	private String orderedMTMS;
	private String peerSFMTMS;
	private String release;
	private String bundle;
	private String sfName;
	private String model;
	private String type;

	private long wwnn;
	private int cpuConfig;
	private int cpuType;
	private int inputPowerPhase;
	private int sfiState;
	private int powerState;
	private String powerControlSwitch;
	private int installState;
	private String harvestReady;

	private final static String SF_ATTR_HARDWARE_VERSION = "Hardware Version";  
	private final static String SF_ATTR_USER_NAME = "User Defined Name";
	private final static String ATTR_INSTALL_TIME = "Install Time";
	private final static String SF_ATTR_POWER_CONTROL_MODE = "Power Control Mode";
	private final static String SF_ATTR_WWNN = "WWNN";
	private final static String ATTR_LAST_POWER_UP_TIME = "Last Power Up Time";
	private final static String SF_ATTR_ORDERED_MTMS = "Ordered MTMS";
	private final static String SF_ATTR_TOTAL_MEMORY = "Total System Memory";
	private final static String SF_ATTR_PEER_SF = "Peer SF";
	//state related attributes
	//
	private final static String SF_ATTR_SFI_STATE = "SFI State";
	private final static String SF_ATTR_POWER_STATE = "Power State";
	private final static String SF_ATTR_POWER_CONTROL_SWITCH = "Power Control Switch";
	private final static String SF_ATTR_INSTALL_STATE = "Install State";


	//hardware version enums
	//
	private final static String SF_CONSTANT_HW_VERSION_DS8870 = "DS8870";
	private final static String SF_CONSTANT_HW_VERSION_DS8880 = "DS8880";
	private final static String SF_CONSTANT_HW_VERSION_DS8882 = "DS8882";
	private final static String SF_CONSTANT_HW_VERSION_DS8884 = "DS8884";
	private final static String SF_CONSTANT_HW_VERSION_DS8884v = "DS8884v";
	private final static String SF_CONSTANT_HW_VERSION_DS8886 = "DS8886";
	private final static String SF_CONSTANT_HW_VERSION_DS8888 = "DS8888";

	//power controle mode enums
	//
	private final static String SF_CONSTANT_PW_CTRL_MODE_MANUAL = "REMOTE MANUAL";
	private final static String SF_CONSTANT_PW_CTRL_MODE_AUTOMATIC = "AUTOMATIC";
	private final static String SF_CONSTANT_PW_CTRL_MODE_ZSERIES = "ZSERIES";
	private final static String SF_CONSTANT_PW_CTRL_MODE_LOCAL = "LOCAL";

	//input power phase
	//
	private final static String SF_ATTR_INPUT_POWER_PHASE = "Input Power Phase";
	private final static String SF_CONSTANT_INPUT_POWER_THREEE_PHASE = "3-phase";
	private final static String SF_CONSTANT_INPUT_POWER_SINGLE_PHASE = "single-phase";

	//power state vals
	//
	private final static String SF_CONSTANT_POWER_STATE_ON = "On";
	private final static String SF_CONSTANT_POWER_STATE_OFF = "Off";
	private final static String SF_CONSTANT_POWER_STATE_POWERING_ON = "Powering On";

	//sfi state vals
	//
	private final static String SF_CONSTANT_SFI_STATE_ONLINE = "Online";
	private final static String SF_CONSTANT_SFI_STATE_OFFLINE = "Offline";

	//install state vals
	//
	private final static String SF_CONSTANT_INSTALL_STATE_NEW = "New";
	private final static String SF_CONSTANT_INSTALL_STATE_PROFILE_READY = "Profile Ready";
	private final static String SF_CONSTANT_INSTALL_STATE_READY_FIELD_INSTALL = "Ready for Field Install";
	private final static String SF_CONSTANT_INSTALL_STATE_COMPLETED = "Install Complete";
	private final static String SF_CONSTANT_INSTALL_STATE_ERROR = "Error";

	//harvest key
	//
	private final static String SF_CONSTANT_HARVEST_READY = "isHarvestReady";

	private static final long serialVersionUID = 1L;

	//values for local enums for attrs
	public static Hashtable localStrToInt = new Hashtable();

	//local enums for attrs
	//
	static {
		//Install State
		//
		localStrToInt.put(SF_CONSTANT_INSTALL_STATE_NEW.toLowerCase(), new Integer(1));
		// Keys are stored lower-cased and getLocalEnumVal lower-cases its input, so lookups ignore
		// case: "PROFILE READY" finds 2. Codes repeat across categories: Offline and power On both
		// map to 1, and Online and 3-phase both map to 0. A code therefore means something only
		// next to the attribute it was read for.
		localStrToInt.put(SF_CONSTANT_INSTALL_STATE_PROFILE_READY.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_INSTALL_STATE_READY_FIELD_INSTALL.toLowerCase(), new Integer(3));
		localStrToInt.put(SF_CONSTANT_INSTALL_STATE_COMPLETED.toLowerCase(), new Integer(4));
		localStrToInt.put(SF_CONSTANT_INSTALL_STATE_ERROR.toLowerCase(), new Integer(5));

		//Power State
		//
		localStrToInt.put(SF_CONSTANT_POWER_STATE_ON.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_POWER_STATE_OFF.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_POWER_STATE_POWERING_ON.toLowerCase(), new Integer(3));

		//SFI State
		//
		localStrToInt.put(SF_CONSTANT_SFI_STATE_ONLINE.toLowerCase(), new Integer(0));
		localStrToInt.put(SF_CONSTANT_SFI_STATE_OFFLINE.toLowerCase(), new Integer(1));

		//HardwareVersion
		//
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8870.toLowerCase(), new Integer(0));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8880.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8882.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8884.toLowerCase(), new Integer(3));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8884v.toLowerCase(), new Integer(4));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8886.toLowerCase(), new Integer(5));
		localStrToInt.put(SF_CONSTANT_HW_VERSION_DS8888.toLowerCase(), new Integer(6));

		//Power Control Mode
		//
		localStrToInt.put(SF_CONSTANT_PW_CTRL_MODE_MANUAL.toLowerCase(), new Integer(0));
		localStrToInt.put(SF_CONSTANT_PW_CTRL_MODE_AUTOMATIC.toLowerCase(), new Integer(1));
		localStrToInt.put(SF_CONSTANT_PW_CTRL_MODE_ZSERIES.toLowerCase(), new Integer(2));
		localStrToInt.put(SF_CONSTANT_PW_CTRL_MODE_LOCAL.toLowerCase(), new Integer(3));

		//Input Power Phase
		//
		localStrToInt.put(SF_CONSTANT_INPUT_POWER_THREEE_PHASE.toLowerCase(), new Integer(0));
		localStrToInt.put(SF_CONSTANT_INPUT_POWER_SINGLE_PHASE.toLowerCase(), new Integer(1));

	}

	/**
	 * All arguments go unchanged to the superclass constructor; this class adds no setup of its
	 * own.
	 */
	public NIStorageSystemImpl(NIStorageFacilityID sfID, NIHardwareResource parent, boolean isContainer, String displayID, Hashtable attributes, String[] srcSFs, boolean realHW) {
		super(sfID, parent, isContainer, displayID, attributes, srcSFs, realHW);
	}

	public void setSpecialAttrs(Hashtable attrs) {
		// Common attributes are applied first. Each key below is then applied only when present,
		// so an absent key leaves its field as it was, which is 0 or null on a fresh object.
		setCommonAttrs(attrs);

		// An unrecognised version string, or a null value, stores -1 through getLocalEnumVal.
		if(attrs.containsKey(SF_ATTR_HARDWARE_VERSION))
			this.hardware = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_HARDWARE_VERSION));

		// "REMOTE MANUAL" maps to 0 and "LOCAL" maps to 3; any other text gives -1.
		if(attrs.containsKey(SF_ATTR_POWER_CONTROL_MODE))
			this.powerCtrlMode = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_POWER_CONTROL_MODE));

		if(attrs.containsKey(SF_ATTR_USER_NAME))
			this.sfName = getAttrVal(attrs, SF_ATTR_USER_NAME);

		// The value is read as base 16, so "1A" gives 26. Text that isn't hex, or 16 hex digits
		// starting 8 to F (above Long.MAX_VALUE), throws NumberFormatException and stops the rest
		// of this method.
		if(attrs.containsKey(SF_ATTR_WWNN))
			this.wwnn = Long.parseLong(getAttrVal(attrs, SF_ATTR_WWNN), 16);

		if(attrs.containsKey(SF_ATTR_ORDERED_MTMS))
			this.orderedMTMS = getAttrVal(attrs, SF_ATTR_ORDERED_MTMS);

		if(attrs.containsKey(SF_ATTR_PEER_SF))
			this.peerSFMTMS = getAttrVal(attrs, SF_ATTR_PEER_SF);

		// Must be plain decimal text; anything else throws NumberFormatException, and the
		// attributes after this one are then never applied.
		if(attrs.containsKey(SF_ATTR_TOTAL_MEMORY)){
			this.memory = Integer.parseInt(getAttrVal(attrs, SF_ATTR_TOTAL_MEMORY));
		}

		// Blank or whitespace-only times are skipped, so installTime keeps its previous value
		// instead of being parsed. The two time attributes use different patterns: a dash between
		// date and time here, and a '#' for the power-up time below.
		if(attrs.containsKey(ATTR_INSTALL_TIME) && !getAttrVal(attrs, ATTR_INSTALL_TIME).trim().equals(""))
			//date format: yyyyMMdd-HH:mm:ss
			this.installTime = getAttrDateVal(attrs, ATTR_INSTALL_TIME, new SimpleDateFormat("yyyyMMdd-HH:mm:ss"));
		if(attrs.containsKey(ATTR_LAST_POWER_UP_TIME) && !getAttrVal(attrs, ATTR_LAST_POWER_UP_TIME).trim().equals(""))
			//date format: yyyy-MM-dd#HH:mm:ss
			this.lastPowerUpTime = getAttrDateVal(attrs, ATTR_LAST_POWER_UP_TIME, new SimpleDateFormat("yyyy-MM-dd#HH:mm:ss"));


		// "3-phase" maps to 0 and "single-phase" to 1, in any case; other text gives -1.
		if(attrs.containsKey(SF_ATTR_INPUT_POWER_PHASE))
			this.inputPowerPhase = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_INPUT_POWER_PHASE));

		if(attrs.containsKey(SF_ATTR_SFI_STATE))
			this.sfiState = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_SFI_STATE));

		if(attrs.containsKey(SF_ATTR_POWER_STATE))
			this.powerState = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_POWER_STATE));

		if(attrs.containsKey(SF_ATTR_POWER_CONTROL_SWITCH))
			this.powerControlSwitch = getAttrVal(attrs, SF_ATTR_POWER_CONTROL_SWITCH);

		// "New" through "Error" map to 1 to 5 in the order declared above; any other text gives
		// -1.
		if(attrs.containsKey(SF_ATTR_INSTALL_STATE))
			this.installState = getLocalEnumVal(getAttrVal(attrs, SF_ATTR_INSTALL_STATE));

		// Stored as raw text with no parsing, unlike the state attributes above it.
		if(attrs.containsKey(SF_CONSTANT_HARVEST_READY))
			this.harvestReady = getAttrVal(attrs, SF_CONSTANT_HARVEST_READY);
	}

	public int getHardWare() {
		return this.hardware;     
	}
	public String getModel() {
		return this.model;
	}
	public String getName() {
		return this.sfName;
	}
	/**
	 * Processor config, processor type and storage capacity are not read from attributes; these
	 * three getters return the constant -1.
	 */
	public int getProcessorConfig() {
		return -1;
	}
	public int getProcessorType() {
		return -1;
	}
	public int getStorageCapacity() {
		return -1;
	}
	public String getType() {
		return this.type;
	}
	public long getWWNN() {
		return this.wwnn;
	}
	public  Calendar getInstallTime() {
		return this.installTime;
	}
	/**
	 * LIC bundle and release return null; the bundle and release fields are never assigned in this
	 * class.
	 */
	public String getLICBundle() {
		return null;
	}
	public String getLICRelease() {
		return null;
	}
	public Calendar getLastPowerUpTime() {
		return this.lastPowerUpTime;
	}
	/**
	 * Builds a new ID on each call from the stored peer MTMS text, paired with this system's own
	 * displayID.
	 */
	public NIStorageSystemID getPeer() {
		NIStorageFacilityID peerSF = new NIStorageFacilityID(peerSFMTMS);
		return new NIStorageSystemID(peerSF, displayID);
	}
	public int getPowerControlMode() {
		return this.powerCtrlMode;
	}
	public int getTotalMemory() {
		return this.memory;
	}

	public int getInputPowerPhase(){
		return this.inputPowerPhase;
	}
	public int getSfiState(){
		return this.sfiState;
	}
	public int getPowerState(){
		return this.powerState;
	}
	public String getPowerSwitch(){
		return this.powerControlSwitch;
	}
	public int getInstallState(){
		return this.installState; 
	}
	public String getHarvestValue(){
		return this.harvestReady;
	}

	/**
	 * Runs the MTMS parser only when mtms is set; otherwise model and type stay null and serial is
	 * left untouched. When it runs, serial is built from the manufacture plant followed by the
	 * sequence. The resource ID is set in both cases, from sfID and displayID alone.
	 */
	protected void buildID() {
		if(null != mtms){
			NIMtmsParser mtmp = new NIMtmsParser(mtms);
			model = mtmp.getModel();
			type = mtmp.getType();
			serial = mtmp.getManufacturePlant() + mtmp.getSequence();
		}
		rsrcID = new NIStorageSystemID(sfID, displayID); 

	}

	/**
	 * Lower-cases the input to match the lower-cased keys, so "online" and "ONLINE" both give 0.
	 * Null, or any string not in the table, gives -1.
	 */
	protected int getLocalEnumVal(String strEnum){
		int retVal = -1;

		if(null == strEnum)
			return -1;

		if(localStrToInt.containsKey(strEnum.toLowerCase())){
			retVal = ((Integer)localStrToInt.get(strEnum.toLowerCase())).intValue();
		}

		return retVal;
	}
}
