/*
 * Builds an address group from the attributes RMC returns for it, keyed by name: the storage image
 * from the MTMS attribute and the group number from its own attribute. The select string picks a
 * group by number alone, so the image in the ID does not reach RMC through it.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIAddressGroupImpl;

import java.util.Hashtable;

/**
 * Converts address groups between NI objects and the attributes and select strings of the
 * IBM.EssAddressGroup resource class; an address group is known by its number.
 */
public class NIAddressGroupConverter implements NIResourceConverter {

    private static final Logger logger = NILoggerFactory.getLogger(NIAddressGroupConverter.class);

    /**
     * Fails with code 1 when RMC returned no attribute array; a missing number reads as 0 and a
     * missing MTMS as an empty string.
     */
    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the NIAddressGroup.");
            throw new NIServerException(1, "Attributes were null while querying the NIAddressGroup.");
        }
        // A repeated name keeps its last value; Hashtable throws NullPointerException for a null
        // name or value.
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            attrs.put(returnedAttributes[i].getName(), returnedAttributes[i].getValue());
        }
        return new NIAddressGroupImpl(new NIAddressGroupID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.ADDRESS_GROUP_NUMBER))));
    }

    /**
     * Any other ID type fails with code 2, unlike the image converter, which maps IDs to their
     * owner.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIAddressGroupID)) {
            throw new NIServerException(2, "Not an address group ID: " + id);
        }
        // For group number 3 this gives addressGroupNumber==3, with no quotes because the value is
        // numeric.
        return Constants.Attr.ADDRESS_GROUP_NUMBER + "==" + ((NIAddressGroupID) id).getAddressGroupNumber();
    }

    /**
     * Names the RMC class and the two attributes this converter reads.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssAddressGroup";

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String ADDRESS_GROUP_NUMBER = "addressGroupNumber";
        }
    }
}
