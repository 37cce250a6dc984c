/*
 * Models an I/O group enclosure as a hardware resource, holding its connection type, two logical
 * bay numbers, I/O module count and several location and identity strings read from an attribute
 * table keyed by name. setSpecialAttrs first applies the base class's common attributes. It then
 * copies string values directly and turns the three numeric attributes into ints through
 * getLocalEnumVal and the static table. The getters only return the stored fields, so they reflect
 * whichever setSpecialAttrs call ran last. A key absent from the table leaves its field as it was,
 * which is null or 0 before any call.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIIOGroupEnclosure;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIIOGroupEnclosureID;

import java.util.Hashtable;

public class NIIOGroupEnclosureImpl
		extends NIAbstractHardwareResource
		implements NIIOGroupEnclosure {

	private static final long serialVersionUID = 1L;
	
	/*
	 * Connection type. 
	 */
	private String connectionType;
	
	/*
	 * The first logical bay number.
	 */
	private int logicalBayOneNumber;
	
	/*
	 * The second logical bay number.
	 */
	private int logicalBayTwoNumber;
	
	/*
	 * Number of IO modules.
	 */
	private int numberIOModules;
	
	/*
	 * The machine type and model and serial number of the rack into which this enclosure is installed. 
	 */
	private String owningRackMTMs;
	
	/*
	 * Indicate the installation location of the enclosure.
	 */
	private String locationInstalled;
	
	/*
	 *  The machine type and model and serial number of the storage facility
	 */
	private String sfMTMS;
	
	/*
	 * Parent identifier.
	 */
	private String parentID;
	

	public NIIOGroupEnclosureImpl(NIStorageFacilityID storageFacilityID,
			NIHardwareResource parentResource, boolean cimTargetFlag,
			String underlyingReferenceFacilityID, Hashtable cimAttributes,
			String[] cimErrors, boolean parseAllCimErrors) {
		super(storageFacilityID, parentResource, cimTargetFlag,
				underlyingReferenceFacilityID, cimAttributes, cimErrors,
				parseAllCimErrors);
	}

	@Override
	protected void buildID() {
		// Composes the resource identifier from the inherited facility ID and display ID fields.
		rsrcID = new NIIOGroupEnclosureID(sfID, displayID);

	}

	@Override
	public void setSpecialAttrs(Hashtable cimAttributes) {
        setCommonAttrs(cimAttributes);

        if (cimAttributes.containsKey(SF_ATTR_CONNECTION_TYPE )) {
        	connectionType = getAttrVal(cimAttributes, SF_ATTR_CONNECTION_TYPE );
        }
        
        if (cimAttributes.containsKey(SF_ATTR_LOCATION_BAY_ONE_NUMBER )) {
        	// Bay numbers go through the lookup table rather than Integer.parseInt. Only the
        	// strings "0" to "7" give their own value; anything else, such as "8" or "02", stores
        	// -1 instead of throwing.
        	logicalBayOneNumber = getLocalEnumVal(getAttrVal(cimAttributes, SF_ATTR_LOCATION_BAY_ONE_NUMBER ));
        }
        
        if (cimAttributes.containsKey(SF_ATTR_LOCATION_BAY_TWO_NUMBER )) {
        	// The table does not record which bay a value belongs to, so an even string such as
        	// "2" is accepted here and stores 2, just as it would for bay one.
        	logicalBayTwoNumber = getLocalEnumVal(getAttrVal(cimAttributes, SF_ATTR_LOCATION_BAY_TWO_NUMBER ));
        }
        
        if (cimAttributes.containsKey(SF_ATTR_NUMBER_IO_MODULES)) {
        	// Module counts share the same table, so any of "0" to "7" is accepted: "4" stores 4
        	// and "3" stores 3. Any other string stores -1.
        	numberIOModules = getLocalEnumVal(getAttrVal(cimAttributes, SF_ATTR_NUMBER_IO_MODULES));
        }
        
        if (cimAttributes.containsKey(SF_ATTR_OWNING_RACK_MTMS)) {
        	// The rack, location, facility and parent strings are stored as given, with no parsing
        	// or validation.
        	owningRackMTMs = getAttrVal(cimAttributes, SF_ATTR_OWNING_RACK_MTMS);
        }
        
        if (cimAttributes.containsKey(SF_ATTR_LOCATION_INSTALLED)) {
        	locationInstalled = getAttrVal(cimAttributes, SF_ATTR_LOCATION_INSTALLED);
        }
        
        if (cimAttributes.containsKey(SF_ATTR_SF_MTMS)) {
        	sfMTMS = getAttrVal(cimAttributes, SF_ATTR_SF_MTMS);
        }
        
        if (cimAttributes.containsKey(SF_ATTR_PARENT_ID)) {
        	parentID = getAttrVal(cimAttributes, SF_ATTR_PARENT_ID);
        }
	}
	
	 /**
	  * These are attribute keys. As compile-time constants they can be declared after
	  * setSpecialAttrs, which uses them.
	  */
	 private static final String SF_ATTR_CONNECTION_TYPE  = "Connection Type";
	 private static final String SF_ATTR_LOCATION_BAY_ONE_NUMBER = "Logical Bay1 Number";
	 private static final String SF_ATTR_LOCATION_BAY_TWO_NUMBER = "Logical Bay2 Number";
	 private static final String SF_ATTR_NUMBER_IO_MODULES = "Number IO Modules";
	 private static final String SF_ATTR_OWNING_RACK_MTMS = "Owning Rack MTMS";
	 private static final String SF_ATTR_LOCATION_INSTALLED = "Location Installed";
	 private static final String SF_ATTR_SF_MTMS = "Storage Facility MTMS";
	 private static final String SF_ATTR_PARENT_ID = "Parent Id";
     
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_ZERO = "0";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_TWO = "2";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_FOUR = "4";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_SIX = "6";
	
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_ONE = "1";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_THREE = "3";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_FIVE = "5";
	 private static final String SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_SEVEN = "7";
	 
	 private static final String SF_ATTR_VALUE_NUMBER_IO_MODULES_TWO = "2";
	 private static final String SF_ATTR_VALUE_NUMBER_IO_MODULES_FOUR  = "4";
	     
     /**
      * One table serves all three numeric attributes. It must stay declared above the static block
      * that fills it, because static initialisers run in textual order.
      */
     public static Hashtable localStrToInt = new Hashtable();

     static {
    	 
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_ZERO.toLowerCase(), new Integer(0));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_TWO.toLowerCase(), new Integer(2));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_FOUR.toLowerCase(), new Integer(4));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_ONE_NUMBER_SIX.toLowerCase(), new Integer(6));
       
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_ONE.toLowerCase(), new Integer(1));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_THREE.toLowerCase(), new Integer(3));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_FIVE.toLowerCase(), new Integer(5));
    	 localStrToInt.put(SF_ATTR_VALUE_LOCATION_BAY_TWO_NUMBER_SEVEN.toLowerCase(), new Integer(7));
 
    	 // These keys repeat "2" and "4" from the bay-one entries with equal values, so the puts
    	 // replace them and the table ends with eight keys, "0" to "7".
    	 localStrToInt.put(SF_ATTR_VALUE_NUMBER_IO_MODULES_TWO.toLowerCase(), new Integer(2));
    	 localStrToInt.put(SF_ATTR_VALUE_NUMBER_IO_MODULES_FOUR.toLowerCase(), new Integer(4));
    	
     }

    /**
	 * @return the connectionType
	 */
	public String getConnectionType() {
		return connectionType;
	}

	/**
	 * @return the logicalBayOneNumber
	 */
	public int getLogicalBayOneNumber() {
		return logicalBayOneNumber;
	}

	/**
	 * @return the logicalBayTwoNumber
	 */
	public int getLogicalBayTwoNumber() {
		return logicalBayTwoNumber;
	}

	/**
	 * @return the owningRackMTMs
	 */
	public String getOwningRackMTMS() {
		return owningRackMTMs;
	}

	/**
	 * @return the locationInstalled
	 */
	public String getLocationInstalled() {
		return locationInstalled;
	}

	/**
	 * @return the sfMTMS
	 */
	public String getStorageFacilityMTMS() {
		return sfMTMS;
	}

	/**
	 * @return the parentID
	 */
	public String getParentID() {
		return parentID;
	}

	/**
	 * @return the numberIOModules
	 */
	public int getNumberIOModules() {
		return numberIOModules;
	}

	/**
	 * Lowercasing has no effect on the digit keys, but it keeps the lookup consistent with how the
	 * table was filled. Null, or an unlisted string, returns -1.
	 */
	protected int getLocalEnumVal(String a_strVal) {
        if (a_strVal != null) {
            if (localStrToInt.containsKey(a_strVal.toLowerCase())) {
                return ((Integer) localStrToInt.get(a_strVal.toLowerCase()))
						.intValue();
			}
		}

		return -1;
	}

}
