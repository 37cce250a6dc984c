/*
 * Turns the attribute list of one queried FRU resource into an NIFRUImpl, and builds the RMC
 * selection that finds a FRU again. toResource first indexes the attributes by name. It then reads
 * every value through the attribute names kept in NIDDMConverter.Constants.Attr, so every subclass
 * here shares one attribute layout. toSelectString matches on the location code alone.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIFRU;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIFRUImpl;

import java.util.Hashtable;

/**
 * Builds an NIFRU from the RMC attributes of one FRU resource (a device or host adapter, an
 * interface card, a storage enclosure), with the attribute names of the DDMs; a FRU is selected
 * by its location code.
 */
public abstract class NIFRUConverter implements NIResourceConverter {
    private static final Logger logger = NILoggerFactory.getLogger(NIFRUConverter.class);

    /**
     * A null array is logged and rejected with code 1. An empty array passes this check, and every
     * lookup below then finds nothing.
     */
    public NIResource toResource(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIFRU.");
            throw new NIServerException(1, "Attributes were null while querying the NIFRU.");
        }
        // Indexes the attributes by name. If a name repeats, the later attribute's value replaces
        // the earlier one, and Hashtable throws NullPointerException on a null name or value.
        Hashtable<String, CtDataType> a = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            a.put(attributes[i].getName(), attributes[i].getValue());
        }
        // The enclosure ID joins the storage image ID, built from the image MTMS, with the
        // enclosure MTMS.
        NIEnclosureID enclosure = new NIEnclosureID(new NIESSID(NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.ENCLOSURE_MTMS)));
        return new NIFRUImpl(new NIFRUID(enclosure, NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.SERIAL_NUMBER)),
                NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.PART_NUMBER)),
                NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.LOCATION_CODE)), NIFRU.class),
                NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.EC_LEVEL)),
                NIfromMcConverter.toString(a.get(NIDDMConverter.Constants.Attr.FIRMWARE_LEVEL)),
                NIfromMcConverter.toInteger(a.get(NIDDMConverter.Constants.Attr.STATE)));
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIFRUID)) {
            throw new NIServerException(2, "Not a FRU ID: " + id);
        }
        // The location code goes between double quotes without any escaping, so a code X1 gives a
        // string that ends in =="X1".
        return NIDDMConverter.Constants.Attr.LOCATION_CODE + "==\"" + ((NIFRUID) id).getLocationCode() + "\"";
    }
}
