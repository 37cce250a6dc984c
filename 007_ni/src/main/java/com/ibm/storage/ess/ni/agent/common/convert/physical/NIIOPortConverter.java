/*
 * Turns one queried IBM.EssHAPort resource into a port object. table indexes the attributes by
 * name, and toResource picks a fibre channel port or a plain port from the port type.
 * toSelectString builds the RMC selection that finds a port again by its number, and
 * toChangeTopologyAction packs a fibre channel port's topology as action input. table is static
 * and package-visible, so it can be called without an instance.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIFibreChannelPortImpl;
import com.ibm.storage.ess.ni.resource.NIPortImpl;

import java.util.Hashtable;

/**
 * Converts host adapter ports between NI objects and the attributes, select strings and action
 * data of the IBM.EssHAPort resource class. The port types 20, 21 and 22 are fibre channel ports,
 * whose topology the action changeTopology sets; 10 (ESCON) and 1 (network) are other ports.
 */
public class NIIOPortConverter implements NIResourceConverter {
    private static final Logger logger = NILoggerFactory.getLogger(NIIOPortConverter.class);

    /**
     * Null input is logged and rejected with code 1. A repeated attribute name keeps its last
     * value, and Hashtable throws NullPointerException on a null name or value.
     */
    static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIIOPort.");
            throw new NIServerException(1, "Attributes were null while querying the NIIOPort.");
        }
        Hashtable<String, CtDataType> a = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            a.put(attributes[i].getName(), attributes[i].getValue());
        }
        return a;
    }

    public NIResource toResource(McAttribute[] attributes) throws NIServerException {
        Hashtable<String, CtDataType> a = table(attributes);
        // The port ID needs only the storage image MTMS and the port number. The location,
        // interface ID and state are copied into either kind of port.
        NIIOPortID id = new NIIOPortID(new NIESSID(NIfromMcConverter.toString(a.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.PORT_NUMBER)));
        String location = NIfromMcConverter.toString(a.get(Constants.Attr.LOCATION));
        int interfaceId = NIfromMcConverter.toInteger(a.get(Constants.Attr.INTERFACE_ID));
        int state = NIfromMcConverter.toInteger(a.get(Constants.Attr.STATE));
        int type = NIfromMcConverter.toInteger(a.get(Constants.Attr.PORT_TYPE));
        // Types 20 to 22 inclusive choose the fibre channel class, whose topology code
        // NIOptionConverter maps. For example, type 21 gives an NIFibreChannelPortImpl, while type
        // 10 or 1 falls through and keeps the raw type in an NIPortImpl.
        if (type >= 20 && type <= 22) {
            return new NIFibreChannelPortImpl(id, location, interfaceId, state,
                    NIOptionConverter.toNIFabricTopology(NIfromMcConverter.toInteger(a.get(Constants.Attr.TOPOLOGY))));
        }
        return new NIPortImpl(id, location, interfaceId, state, type);
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIIOPortID)) {
            throw new NIServerException(2, "Not an I/O port ID: " + id);
        }
        // Port numbers are compared unquoted, as integers, so port 5 gives portNumber==5. Any
        // other kind of ID is rejected with code 2.
        return Constants.Attr.PORT_NUMBER + "==" + ((NIIOPortID) id).getPortNumber();
    }

    /** The input of changeTopology: the code of the topology the port is to have, as toResource reads it. */
    public CtStructuredData toChangeTopologyAction(NIFibreChannelPortImpl port) {
        // The topology travels as the only element of the structured action data, converted by
        // NItoMcConverter.
        return new CtStructuredData(new CtDataType[] {
                NItoMcConverter.fromTopology(port.getTopology()) });
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssHAPort";

        /**
         * These are RMC attribute names, and each must match the resource class exactly, because
         * toResource looks every value up by these strings.
         */
        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String PORT_NUMBER = "portNumber";
            public static final String LOCATION = "locationCode";
            public static final String INTERFACE_ID = "interfaceIdentifier";
            public static final String STATE = "state";
            public static final String PORT_TYPE = "portType";
            public static final String TOPOLOGY = "topology";
        }
    }
}
