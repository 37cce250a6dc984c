/*
 * Turns resource group attributes into NIResourceGroupImpl objects and IDs, and builds the
 * attributes for creating a group and for changing its label, plus the select string. The readers
 * copy the attribute array into a name-keyed table with table(), which toResource does twice, once
 * for the label and once through toResourceID. Creation sends the ESS, number and label;
 * modification sends the label only, the group being picked by the select string.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIResourceGroupImpl;

import java.util.Hashtable;

/**
 * Converts resource groups between NI objects and the attributes and select strings of the
 * IBM.EssResourceGroup resource class: a resource group has a number and a label, which is
 * given at creation and may change.
 */
public class NIResourceGroupConverter implements NIResourceCreationConverter, NIResourceModificationConverter {

    /**
     * Used only by table() to log a null attribute array before throwing.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIResourceGroupConverter.class);

    /**
     * Maps each attribute name to its value; null throws NIServerException with code 1, an empty
     * array gives an empty table, a repeated name keeps the later value, and a null name or value
     * makes Hashtable throw NullPointerException.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIResourceGroup.");
            throw new NIServerException(1, "Attributes were null while querying the NIResourceGroup.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        return new NIResourceGroupImpl((NIResourceGroupID) toResourceID(returnedAttributes),
                NIfromMcConverter.toString(table(returnedAttributes).get(Constants.Attr.LABEL)));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        return new NIResourceGroupID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.RESOURCE_GROUP_NUMBER)));
    }

    /** A new resource group: its ID and label. */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // The cast is to NIResourceGroupImpl, not an interface, so any other NIResource
        // implementation fails with ClassCastException.
        NIResourceGroupImpl group = (NIResourceGroupImpl) nir;
        return new McAttribute[] {
                new McAttribute(Constants.Attr.SFI_MTMS, 0, NItoMcConverter.fromString(group.getID().getESS().toString())),
                new McAttribute(Constants.Attr.RESOURCE_GROUP_NUMBER, 0,
                        NItoMcConverter.fromInt(group.getID().getResourceGroupNumber())),
                new McAttribute(Constants.Attr.LABEL, 0, NItoMcConverter.fromString(group.getLabel())) };
    }

    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // Only the label can change; the ESS and number are not sent.
        return new McAttribute[] { new McAttribute(Constants.Attr.LABEL, 0,
                NItoMcConverter.fromString(((NIResourceGroupImpl) nir).getLabel())) };
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIResourceGroupID)) {
            throw new NIServerException(2, "Not a resource group ID: " + id);
        }
        // Example: group 12 gives "resourceGroupNumber==12"; the ESS is not part of the selection,
        // and a non-group or null ID throws code 2.
        return Constants.Attr.RESOURCE_GROUP_NUMBER + "==" + ((NIResourceGroupID) id).getResourceGroupNumber();
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssResourceGroup";

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String RESOURCE_GROUP_NUMBER = "resourceGroupNumber";
            public static final String LABEL = "label";
        }
    }
}
