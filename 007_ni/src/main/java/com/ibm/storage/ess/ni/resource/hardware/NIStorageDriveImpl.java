/*
 * Represents one storage drive as a hardware resource whose drive-specific properties come from a
 * table of named attributes. The constructor only hands its arguments to the parent class, so the
 * drive fields keep their defaults until setSpecialAttrs runs. That method applies the common
 * attributes and then converts each drive attribute it finds into a field: enumerated text becomes
 * a code through localStrToInt, and numbers, endurance and install time are parsed. Each field is
 * set only when its key is present, so repeated calls update the drive piece by piece. getArray
 * and getDAPair wrap the stored numbers in identifier objects.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive;
import com.ibm.storage.ess.ni.identifiers.NIDeviceAdapterPairID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIDriveID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements <code>NIStorageDrive</code> interface
 * 
 */
public class NIStorageDriveImpl
	extends NIAbstractHardwareResource
	implements NIStorageDrive {

	private static final long	serialVersionUID				= 1L;
	/**
	 * Holds a code from localStrToInt, or -1 for unknown text, or 10 or 11 when setSpecialAttrs
	 * refines the plain SSD code 4.
	 */
	private int					diskClass;
	private int					formFactor;
	private int					diskCapacity;
	private int					rpm;
	private int					interfaceType;
	private int					interfaceRate;
	private int					arraySiteID;
	private Calendar			installTime;
	private String				fwLevel;
	private int					usage;
	private int					daPair;
	/**
	 * Holds ten times the rated writes per day, or -1 for N/A and -2 for any other text; see
	 * setSpecialAttrs.
	 */
	private int					enduranceValue;

	private static final String ATTR_FW_LEVEL = "Firmware Level";
	private static final String ATTR_DISK_CLASS 			= "Disk Class";
	private static final String ATTR_DISK_CAPACITY 			= "Disk Capacity";
	private static final String ATTR_FORM_FACTOR 			= "Disk Form Factor";
	private static final String ATTR_INTERFACE_TYPE 		= "Disk Interface Type";
	private static final String ATTR_INTERFACE_RATE 		= "Disk Interface Rate";
	private static final String ATTR_INSTALL_TIME	 		= "Install Time";
	private static final String ATTR_RPM 					= "Disk RPM";
	private static final String ATTR_ARRAY_SITE 			= "Array Site";
	private static final String ATTR_DISK_USAGE				= "Disk Usage";
	private static final String ATTR_DA_PAIR				= "DA Pair";

	private static final String ATTR_VAL_DISK_INTERFACE_TYPE_SAS = "SAS";
	private static final String ATTR_VAL_DISK_INTERFACE_TYPE_FCAL= "FCAL";
	private static final String ATTR_VAL_DISK_CLASS_ENTERPRISE   ="ENTERPRISE";
	private static final String ATTR_VAL_DISK_CLASS_ENTERPRISE_4K   ="ENTERPRISE (4kB)";
	private static final String ATTR_VAL_DISK_CLASS_NEARLINE     ="NEARLINE";
	private static final String ATTR_VAL_DISK_CLASS_NEARLINE_4K     ="NEARLINE (4kB)";
	private static final String ATTR_VAL_DISK_CLASS_SSD          ="SSD";
	private static final String ATTR_VAL_DISK_CLASS_HIGH_CAPACITY_FLASH          ="SSD HIGH CAPACITY";
	private static final String ATTR_VAL_DISK_CLASS_SATA  = "SATA";
	private static final String ATTR_VAL_DISK_FORM_FACTOR_3_5_INCH = "3.5 in";
	private static final String ATTR_VAL_DISK_FORM_FACTOR_2_5_INCH = "2.5 in";
	private static final String ATTR_VAL_DISK_FORM_FACTOR_1_8_INCH = "1.8 in";
	
	
	private static final String ATTR_VAL_DISK_USAGE_UNASSIGNED     ="Unassigned";
	private static final String ATTR_VAL_DISK_USAGE_UNCONFIGED     ="Unconfiged";
	private static final String ATTR_VAL_DISK_USAGE_SPARE_REQUIRED ="Required spare";
	private static final String ATTR_VAL_DISK_USAGE_SPARE_NOT_REQUIRED= "Not required spare";
	private static final String ATTR_VAL_DISK_USAGE_ARRAY_MEMBER   ="Member";
	/**
	 * Although named like a value, this string is used as an attribute key in setSpecialAttrs.
	 */
	private static final String ATTR_VAL_DISK_ENDURANCE_VALUE   ="Disk Endurance";
	
	/**
	 * Keys are lowercased so that lookups ignore case. Codes repeat across categories; for example
	 * 1 means FCAL, ENTERPRISE, 2.5 in or Unconfiged, so a code means something only together with
	 * the attribute it came from. The table is public and static, so every drive shares the one
	 * instance.
	 */
	public static Hashtable localStrToInt = new Hashtable();
	static {
		localStrToInt.put(ATTR_VAL_DISK_INTERFACE_TYPE_SAS.toLowerCase(),
							new Integer(0));
		localStrToInt.put(ATTR_VAL_DISK_INTERFACE_TYPE_FCAL.toLowerCase(),
							new Integer(1));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_ENTERPRISE.toLowerCase(),
							new Integer(1));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_ENTERPRISE_4K.toLowerCase(),
							new Integer(6));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_NEARLINE.toLowerCase(),
							new Integer(2));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_NEARLINE_4K.toLowerCase(),
							new Integer(7));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_SSD.toLowerCase(),
							new Integer(4));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_HIGH_CAPACITY_FLASH.toLowerCase(),
							new Integer(8));
		localStrToInt.put(ATTR_VAL_DISK_CLASS_SATA.toLowerCase(),
							new Integer(5));
		localStrToInt.put(ATTR_VAL_DISK_FORM_FACTOR_3_5_INCH.toLowerCase(),
							new Integer(0));
		localStrToInt.put(ATTR_VAL_DISK_FORM_FACTOR_2_5_INCH.toLowerCase(),
							new Integer(1));
		localStrToInt.put(ATTR_VAL_DISK_FORM_FACTOR_1_8_INCH.toLowerCase(),
							new Integer(2));
		localStrToInt.put(ATTR_VAL_DISK_USAGE_UNASSIGNED.toLowerCase(),
							new Integer(0));
		localStrToInt.put(ATTR_VAL_DISK_USAGE_UNCONFIGED.toLowerCase(),
							new Integer(1));
		localStrToInt.put(ATTR_VAL_DISK_USAGE_SPARE_REQUIRED.toLowerCase(),
							new Integer(2));
		localStrToInt.put(ATTR_VAL_DISK_USAGE_SPARE_NOT_REQUIRED.toLowerCase(),
							new Integer(3));
		localStrToInt.put(ATTR_VAL_DISK_USAGE_ARRAY_MEMBER.toLowerCase(),
							new Integer(4));
		
	}

	/**
	 * Constructs a <code>NIStorageDriveImpl</code> object
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive
	 * @param sfID
	 * @param parent
	 * @param children
	 * @param name
	 * @param attrs
	 * @param displayIDArray
	 * @param isVisible
	 */
	public NIStorageDriveImpl(NIStorageFacilityID sfID,
							NIHardwareResource parent,
							boolean children,
							String name,
							Hashtable attrs,
							String[] displayIDArray,
							boolean isVisible) {
		// Only passes the arguments on; no drive-specific field is set here.
		super(sfID, parent, children, name, attrs, displayIDArray, isVisible);

	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getArray()
	 */
	public NIMArrayID getArray() {
		// The array ID carries no facility, only the array site number, which stays 0 until an
		// Array Site attribute has been applied.
		return new NIMArrayID(null, arraySiteID);
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getDAPair()
	 */
	public NIDeviceAdapterPairID getDAPair() {

		// Pairs the ESS part of this drive's facility ID with the DA pair number, which stays 0
		// until a DA Pair attribute has been applied.
		return new NIDeviceAdapterPairID(sfID.getESS(), daPair);
	}
	
	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getDiskCapacity()
	 */
	public int getDiskCapacity() {
		return diskCapacity;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getDiskClass()
	 */
	public int getDiskClass() {
		return diskClass;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getFirmwareLevel()
	 */
	public String getFirmwareLevel() {
		return fwLevel;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getFormFactor()
	 */
	public int getFormFactor() {
		return formFactor;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getInstallTime()
	 */
	public Calendar getInstallTime() {
		return installTime;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getInterfaceType()
	 */
	public int getInterfaceType() {
		return interfaceType;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getRPM()
	 */
	public int getRPM() {
		return rpm;
	}

	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getUsage()
	 */
	public int getUsage() {
		return usage;
	}
	
	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource#buildID()
	 */
	protected void buildID() {
		// The drive ID is formed from the facility and this resource's display ID.
		this.rsrcID = new NIDriveID(sfID, this.displayID);

	}
	
	/**
	 * Check if this drive was a BH solid state drive
	 */
	private boolean isBHSSD() {
		boolean bRet = false;
		try {
			// look for R#FBH#FSD#
			String patternStr = "R[0-9]+FBH[0-9]+FSD[0-9]+"; 
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(this.displayID);
			bRet = matcher.find();
		} catch (Exception ex) {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Check if this drive is a TP SSD
	 */
	private boolean isTPDrive() {
		boolean bRet = false;
		String componentName = super.getComponentName();
		// The comparison is exact and case-sensitive, and a null component name gives false.
		bRet = "Flash Disk".equals(componentName);
		return bRet;
	}
		
	/**
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource#setSpecialAttrs(java.util.Hashtable)
	 */
	public void setSpecialAttrs(Hashtable attr) {

		setCommonAttrs(attr); 
				
		// Every key below is optional. A missing key leaves its field as it was, and unrecognised
		// enumerated text sets the field to -1.
		if (attr.containsKey(ATTR_INTERFACE_TYPE)) {
			interfaceType = getLocalEnumVal(getAttrVal(attr, ATTR_INTERFACE_TYPE));
		}
		if (attr.containsKey(ATTR_DISK_CLASS)) {
			diskClass = getLocalEnumVal(getAttrVal(attr, ATTR_DISK_CLASS));
			// A plain SSD code of 4 is refined. A display ID that matches the BH pattern gives 10;
			// otherwise a component name of Flash Disk gives 11; otherwise the code stays 4. When
			// both tests would pass, the BH check wins.
			if (diskClass == 4) {
				if ( isBHSSD() ) {
					diskClass = 10;
				} else {
					if ( isTPDrive() ) {
						diskClass = 11;
					}
				}
			}
		}
		if (attr.containsKey(ATTR_FORM_FACTOR)) {
			formFactor = getLocalEnumVal(getAttrVal(attr, ATTR_FORM_FACTOR));
		}
		if (attr.containsKey(ATTR_DISK_USAGE)) {
			usage = getLocalEnumVal(getAttrVal(attr, ATTR_DISK_USAGE));
		}
		// Numeric attributes go through Integer.parseInt, so non-numeric text throws
		// NumberFormatException out of this method. Fields assigned before that point are already
		// updated, and later ones are left untouched.
		if (attr.containsKey(ATTR_INTERFACE_RATE)) {
			interfaceRate = Integer.parseInt( getAttrVal(attr, ATTR_INTERFACE_RATE));
		}
		if (attr.containsKey(ATTR_FW_LEVEL)) {
			fwLevel = getAttrVal(attr, ATTR_FW_LEVEL);
		}
		
		if (attr.containsKey(ATTR_DA_PAIR)) {
			daPair = Integer.parseInt( getAttrVal(attr, ATTR_DA_PAIR));
		}

		if (attr.containsKey(ATTR_RPM)) {
			rpm = Integer.parseInt( getAttrVal(attr, ATTR_RPM));
		}
		if (attr.containsKey(ATTR_ARRAY_SITE)) {
			arraySiteID = Integer.parseInt(getAttrVal(attr, ATTR_ARRAY_SITE));
		}
		if (attr.containsKey(ATTR_DISK_CAPACITY)) {
			diskCapacity = Integer.parseInt(getAttrVal(attr, ATTR_DISK_CAPACITY));
		}
		if (attr.containsKey(ATTR_VAL_DISK_ENDURANCE_VALUE)) {
			String valStr = getAttrVal(attr, ATTR_VAL_DISK_ENDURANCE_VALUE);
			// remove the 'write/day' suffix
			valStr = valStr.replace("write/day", "");
			valStr = valStr.trim();
			
			// The match is on exact text. For example, 3 write/day becomes 3 after the suffix is
			// removed and the text is trimmed, which gives 30, while 1.0 or 3.5 fall through to
			// -2.
			if (valStr.compareTo("N/A") == 0) {
			   enduranceValue = -1 ;
			} else if (valStr.compareTo("0.1") == 0) {
			   enduranceValue = 1 ;
			} else if (valStr.compareTo("1") == 0) {
			   enduranceValue = 10 ;
			} else if (valStr.compareTo("3") == 0) {
			   enduranceValue = 30 ;
			} else if (valStr.compareTo("10") == 0) {
			   enduranceValue = 100 ;
			} else {
			   enduranceValue = -2 ;
			}
		}

		// Only ParseException is caught. The expected pattern is a four-digit year, month and day,
		// then a hyphen, then a 24-hour time with seconds.
		try {
			if (getAttrVal(attr, ATTR_INSTALL_TIME) != null) {
			    DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
				// The calendar is replaced only after parsing, so an unparseable install time keeps
				// the earlier value. Without the attribute, installTime
				// is unchanged.
				java.util.Date parsedTime = formatter.parse(getAttrVal(attr, ATTR_INSTALL_TIME));
				installTime = Calendar.getInstance();
				installTime.setTime(parsedTime);
			}
		} catch (ParseException pe) {
			logger.debug_general("Invalid install time");
		}
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getInterfaceRate()
	 */	public int getInterfaceRate() {

		return interfaceRate;
	}
	
	
	/**
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive#getEnduranceValue()
	 */
	public int getEnduranceValue() {
		return enduranceValue;
	}
	
	/**
	 * Looks the value up lowercased in localStrToInt and returns -1 for null or unknown text; for
	 * example Sas gives 0 and ssd high capacity gives 8.
	 */
	protected int getLocalEnumVal(String attrVal) {
		if( attrVal != null &&
				localStrToInt.containsKey(attrVal.toLowerCase())) {
			return ((Integer)localStrToInt.get(attrVal.toLowerCase())).intValue();
		}
		return -1;
	}
	
}
