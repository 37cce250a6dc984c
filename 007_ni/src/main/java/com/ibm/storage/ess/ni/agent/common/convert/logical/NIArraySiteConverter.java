/*
 * Builds an NIArraySiteImpl from the attributes of an IBM.EssArraySite query, identified by the
 * image string and the site number, and turns an array site ID back into a select string. The
 * attributes are first put into a name-to-value table, and the resulting site carries only its ID.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIArraySiteImpl;

import java.util.Hashtable;

/**
 * Converts array sites between NI objects and the attributes and select strings of the
 * IBM.EssArraySite resource class; an array site is known by its number (its dual loop comes
 * from its DDMs).
 */
public class NIArraySiteConverter implements NIResourceConverter {

    private static final Logger logger = NILoggerFactory.getLogger(NIArraySiteConverter.class);

    /**
     * A null array is logged and thrown with code 1, which matches the other converters' readers.
     */
    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the NIArraySite.");
            throw new NIServerException(1, "Attributes were null while querying the NIArraySite.");
        }
        // A repeated attribute name keeps its last value because put overwrites.
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            attrs.put(returnedAttributes[i].getName(), returnedAttributes[i].getValue());
        }
        // Only the image and the site number are read, and all other attributes in the array are
        // ignored.
        return new NIArraySiteImpl(new NIArraySiteID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.ARRAY_SITE_NUMBER))));
    }

    /**
     * Any other ID type is rejected with code 2, and so is null because it fails the instanceof
     * test; for example, site 12 gives arraySite==12, whatever the image.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIArraySiteID)) {
            throw new NIServerException(2, "Not an array site ID: " + id);
        }
        return Constants.Attr.ARRAY_SITE_NUMBER + "==" + ((NIArraySiteID) id).getArraySiteNumber();
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssArraySite";

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            /**
             * The site number is stored under the attribute name arraySite.
             */
            public static final String ARRAY_SITE_NUMBER = "arraySite";
        }
    }
}
