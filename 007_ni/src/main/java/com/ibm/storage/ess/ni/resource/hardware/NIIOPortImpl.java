/*
 * Models an I/O port as a hardware resource, holding its interface identifier, WWPN, topology and
 * port type parsed from an attribute table keyed by name. setSpecialAttrs first applies the base
 * class's common attributes. It then parses the numeric attributes with Integer.parseInt or
 * Long.parseLong and maps the port type string to a code. getTopologyOption converts the stored
 * topology int into an option object through NIOptionConverter.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIIOPort;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIIOPortID;
import com.ibm.storage.ess.ni.option.config.NIFabricTopology;

import java.util.Hashtable;

public class NIIOPortImpl
        extends NIAbstractHardwareResource
        implements NIIOPort {
    private static final long serialVersionUID = 1L;
    private int interfaceID;
    private long wwpn;
    private int topology;
    private int portType;

    private static final String ATTR_INTERFACE_ID = "Interface Identifier";
    private static final String ATTR_WWPN = "WWPN";
    private static final String ATTR_TOPOLOGY = "Topology";
    private static final String ATTR_PORT_TYPE = "Port Type";
    private static final String PORT_TYPE_VALUE_LONG_WAVE = "long wave";
    private static final String PORT_TYPE_VALUE_SHORT_WAVE = "short wave";
    /**
     * Holds only the long wave entry, mapped to 20. Short wave is handled by a direct comparison
     * in setSpecialAttrs instead.
     */
    public static Hashtable localStrToInt = new Hashtable();

    static {
        localStrToInt.put(PORT_TYPE_VALUE_LONG_WAVE.toLowerCase(),
                new Integer(20));
    }

    public NIIOPortImpl(NIStorageFacilityID storageFacilityID, NIHardwareResource parentResource,
            boolean cimTargetFlag, String underlyingReferenceFacilityID, Hashtable cimAttributes,
            String[] cimErrors, boolean parseAllCimErrors) {
        super(storageFacilityID, parentResource, cimTargetFlag, underlyingReferenceFacilityID, cimAttributes,
                cimErrors, parseAllCimErrors);
    }

    public int getTopology() {
        return topology;
    }

    @Override
    public NIFabricTopology getTopologyOption() {
        return NIOptionConverter.toNIFabricTopology(topology);
    }

    /**
     * Get the WWPN of this IO port.
     *
     * @return World wide port name (WWPN)
     */
    public long getWWPN() {
        return wwpn;
    }

    protected void buildID() {
        rsrcID = new NIIOPortID(this.sfID, this.displayID);
    }

    public void setSpecialAttrs(Hashtable cimAttributes) {
        setCommonAttrs(cimAttributes);

        if (cimAttributes.containsKey(ATTR_INTERFACE_ID)) {
            // Integer.parseInt throws NumberFormatException on a non-decimal string, and
            // setSpecialAttrs does not catch it, so the attributes after this one stay unset.
            interfaceID = Integer.parseInt(getAttrVal(cimAttributes, ATTR_INTERFACE_ID));
        }

        if (cimAttributes.containsKey(ATTR_WWPN)) {
            // Parsed as base 16, so "ff" gives 255. A value above 7fffffffffffffff exceeds a
            // signed long, and Long.parseLong throws NumberFormatException.
            wwpn = Long.parseLong(getAttrVal(cimAttributes, ATTR_WWPN), 16);
        }
        if (cimAttributes.containsKey(ATTR_TOPOLOGY)) {
            topology = Integer.parseInt(getAttrVal(cimAttributes, ATTR_TOPOLOGY));
        }
        if (cimAttributes.containsKey(ATTR_PORT_TYPE)) {
            // Short wave stores 21. Any other string goes to the table, so "LONG WAVE" stores 20
            // and an unknown type stores -1.
            if (PORT_TYPE_VALUE_SHORT_WAVE.equalsIgnoreCase(getAttrVal(cimAttributes, ATTR_PORT_TYPE))) {
                portType = 21;
            } else {
                portType = getLocalEnumVal(getAttrVal(cimAttributes, ATTR_PORT_TYPE));
            }
        }
    }

    /**
     * Get the interface identifier.
     *
     * @return interface identifier
     */
    public int getInterfaceID() {
        return interfaceID;
    }

    public int getPortType() {
        return portType;
    }

    /**
     * Matching ignores case because both the stored keys and the input are lowercased. Null
     * returns -1.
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
