/*
 * Turns CEC network port attributes into NICECNetworkPortImpl objects keyed by an NIIOPortID,
 * builds the one attribute sent when a port's IP address changes, and builds the select string.
 * The name-to-value table comes from NIIOPortConverter.table rather than a helper of its own.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.resource.NICECNetworkPortImpl;

import java.util.Hashtable;

/**
 * Converts the network ports of the CECs between NI objects and the attributes and select
 * strings of the IBM.EssCECNetworkPort resource class; a port's IP address may change.
 */
public class NICECNetworkPortConverter implements NIResourceModificationConverter {

    public NIResource toResource(McAttribute[] attributes) throws NIServerException {
        // Port number and IP address are read as given; no attribute is checked for presence here.
        Hashtable<String, CtDataType> a = NIIOPortConverter.table(attributes);
        return new NICECNetworkPortImpl(new NIIOPortID(new NIESSID(NIfromMcConverter.toString(a.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.PORT_NUMBER))),
                NIfromMcConverter.toString(a.get(Constants.Attr.IP_ADDRESS)));
    }

    public McAttribute[] toMcAttributes_forModify(NIResource resource) throws NIServerException {
        // Only the IP address is sent; the port is picked by the select string, and a resource
        // that is not an NICECNetworkPortImpl fails the cast.
        return new McAttribute[] { new McAttribute(Constants.Attr.IP_ADDRESS, 0,
                NItoMcConverter.fromString(((NICECNetworkPortImpl) resource).getIPAddress())) };
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIIOPortID)) {
            throw new NIServerException(2, "Not a port ID: " + id);
        }
        // Example: port 3 gives "portNumber==3"; the ESS is not selected, and any other ID type,
        // null included, throws code 2.
        return Constants.Attr.PORT_NUMBER + "==" + ((NIIOPortID) id).getPortNumber();
    }

    /**
     * The resource class and attribute names for CEC network ports.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssCECNetworkPort";

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String PORT_NUMBER = "portNumber";
            public static final String IP_ADDRESS = "ipAddress";
        }
    }
}
