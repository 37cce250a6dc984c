/*
 * Models a host adapter card as a hardware resource, reading its port count, port speed and port
 * type from a table of attribute strings keyed by attribute name. setSpecialAttrs first applies
 * the shared attributes through the base class. It then converts each card-specific value it finds
 * into an int field, using the static lookup table for speed and string comparisons for type. The
 * getters return those fields. A key absent from the table leaves its field unchanged, which is 0
 * before any call.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHACard;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHACardID;

import java.util.Hashtable;

public class NIHACardImpl
        extends NIAbstractHardwareResource
        implements NIHACard {
    private static final long serialVersionUID = 1L;
    private static final String ATTR_NUM_OF_PORT = "Number Of IO Ports";

    private static final String ATTR_PORT_SPEED = "Port Speed";
    private static final String ATTR_TYPE = "Port Type";
    private int portNum;
    private int type;
    private int portSpeed;

    private static final String ATTR_VAL_TYPE_FC_SW = "short wave";
    private static final String ATTR_VAL_TYPE_FC_LW_4KM = "long wave";
    private static final String ATTR_VAL_TYPE_FC_LW_10KM = "short wave lw 10km";
    private static final String ATTR_VAL_SPEED_4G = "4 Gb/s";
    private static final String ATTR_VAL_SPEED_8G = "8 Gb/s";
    private static final String ATTR_VAL_SPEED_16G = "16 Gb/s";

    /**
     * Maps lowercased speed strings to codes: "4 gb/s" to 1, "8 gb/s" to 2 and "16 gb/s" to 3.
     * Keys are stored lowercased so that getLocalEnumVal can match them regardless of case.
     */
    public static Hashtable localStrToInt = new Hashtable();

    static {
        localStrToInt.put(ATTR_VAL_SPEED_4G.toLowerCase(), new Integer(1));
        localStrToInt.put(ATTR_VAL_SPEED_8G.toLowerCase(), new Integer(2));
        localStrToInt.put(ATTR_VAL_SPEED_16G.toLowerCase(), new Integer(3));

    }

    public NIHACardImpl(NIStorageFacilityID storageFacilityID, NIHardwareResource parentResource,
            boolean cimTargetFlag, String underlyingReferenceFacilityID, Hashtable cimAttributes,
            String[] cimErrors, boolean parseAllCimErrors) {
        super(storageFacilityID, parentResource, cimTargetFlag, underlyingReferenceFacilityID, cimAttributes,
                cimErrors, parseAllCimErrors);
    }

    public int getType() {
        return type;
    }

    public int getNumPorts() {
        return portNum;
    }

    public int getPortSpeed() {
        return portSpeed;
    }

    protected void buildID() {
        rsrcID = new NIHACardID(this.sfID, this.displayID);
    }

    public void setSpecialAttrs(Hashtable cimAttributes) {
        setCommonAttrs(cimAttributes);

        if (cimAttributes.containsKey(ATTR_NUM_OF_PORT)) {
            portNum = getAttrIntVal(cimAttributes, ATTR_NUM_OF_PORT);
        }

        if (cimAttributes.containsKey(ATTR_PORT_SPEED)) {
            // An unrecognised speed string, such as "2 Gb/s", stores -1 rather than leaving the
            // previous value.
            portSpeed = getLocalEnumVal(getAttrVal(cimAttributes, ATTR_PORT_SPEED));
        }

        // A type string that matches none of the three constants leaves type at its earlier value.
        if (cimAttributes.containsKey(ATTR_TYPE)) {
            // card type codes: 0 short wave, 1 long wave 4 km, 2 long wave 10 km
            if (ATTR_VAL_TYPE_FC_SW.equalsIgnoreCase(getAttrVal(cimAttributes, ATTR_TYPE))) {
                type = 0;
            } else if (ATTR_VAL_TYPE_FC_LW_4KM.equalsIgnoreCase(getAttrVal(cimAttributes, ATTR_TYPE))) {
                type = 1;
            } else if (ATTR_VAL_TYPE_FC_LW_10KM.equalsIgnoreCase(getAttrVal(cimAttributes, ATTR_TYPE))) {
                type = 2;
            }

        }
    }

    /**
     * Lowercases the input before the lookup, so "8 GB/S" returns 2. Null, or any string not in
     * the table, returns -1.
     */
    protected int getLocalEnumVal(String a_strVal) {
        if (a_strVal != null) {
            if (localStrToInt.containsKey(a_strVal.toLowerCase())) {
                return ((Integer) localStrToInt.get(a_strVal.toLowerCase())).intValue();
            }
        }

        return -1;
    }

}
