/*
 * Turns the attributes of an IBM.EssArray query into an NIArrayImpl and its NIArrayID, and turns
 * an NIArray back into the attributes that create one, plus a select string that picks an array by
 * number. Every read first flattens the attribute array into a name-to-value table through
 * table(). toResource calls toResourceID on the same array, so the ID and its storage facility
 * image come from one place; the array site IDs and the rank ID are then built on that same image.
 * No state is kept between calls except the shared logger.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIRaidType;
import com.ibm.storage.ess.ni.option.config.NIRaidType5;
import com.ibm.storage.ess.ni.resource.NIArrayImpl;

import java.util.Hashtable;

/**
 * Converts arrays between NI objects and the attributes and select strings of the IBM.EssArray
 * resource class: an array is made of array sites with a RAID type and may belong to a rank.
 * RAID 5 is the one RAID type the files name; other values read as an array without a type.
 */
public class NIArrayConverter implements NIResourceCreationConverter {

    /**
     * Only table() writes to this logger, and only when the attribute array is null.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIArrayConverter.class);

    /**
     * Maps each attribute name to its value, so a repeated name keeps its last value because put
     * overwrites. A null array is logged and thrown as an NIServerException with code 1, so both
     * readers fail the same way. A null name or value would make Hashtable.put throw
     * NullPointerException.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIArray.");
            throw new NIServerException(1, "Attributes were null while querying the NIArray.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        NIArrayID id = (NIArrayID) toResourceID(returnedAttributes);
        NIESSID ess = id.getESS();
        // Each number in the arraySites list becomes a site ID on the array's own image, in list
        // order; for example, sites {3, 7} give two site IDs numbered 3 and 7.
        int[] sites = NIfromMcConverter.toIntegerArray((CtArray) attrs.get(Constants.Attr.ARRAY_SITES));
        NIArraySiteID[] siteIDs = new NIArraySiteID[sites.length];
        for (int i = 0; i < sites.length; i++) {
            siteIDs[i] = new NIArraySiteID(ess, sites[i]);
        }
        // A missing rank attribute reads as -1, and a rank of -1, whether read or defaulted, gives
        // no rank ID below.
        int rank = attrs.containsKey(Constants.Attr.RANK) ? NIfromMcConverter.toInteger(attrs.get(Constants.Attr.RANK)) : -1;
        String raid = NIfromMcConverter.toString(attrs.get(Constants.Attr.RAID_TYPE));
        // The RAID type is matched against the RAID 5 option's value string. The rank ID is built
        // only for a rank other than -1 and on the array's image, and the disk class is passed
        // through as an integer.
        return new NIArrayImpl(id, NIRaidType5.Option.getValue().equals(raid) ? NIRaidType5.Option : null, siteIDs,
                rank == -1 ? null : new NIRankID(ess, rank),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.DISK_CLASS)));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        // The identity pairs the image, read from its string attribute, with the array number.
        return new NIArrayID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.ARRAY_NUMBER)));
    }

    /** A new array: its ID, array sites and RAID type. */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // The resource must be an NIArray and its ID an NIArrayID, or a cast throws
        // ClassCastException.
        NIArray array = (NIArray) nir;
        NIArraySiteID[] sites = array.getArraySites();
        // A null site list is sent as an empty CtArray, so the arraySites attribute is still sent;
        // for example, sites 3 and 7 become CtInt32 values 3 and 7.
        CtDataType[] numbers = new CtDataType[sites == null ? 0 : sites.length];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = new CtInt32(sites[i].getArraySiteNumber());
        }
        NIRaidType raid = array.getRaidType();
        // Neither rank nor disk class is sent, and a missing RAID type is passed on as a null
        // string rather than leaving the attribute out.
        return new McAttribute[] { new McAttribute(Constants.Attr.SFI_MTMS, 0, NItoMcConverter.fromString(array.getID().getESS().toString())),
                new McAttribute(Constants.Attr.ARRAY_NUMBER, 0, NItoMcConverter.fromInt(((NIArrayID) array.getID()).getArrayNumber())),
                new McAttribute(Constants.Attr.ARRAY_SITES, 0, new CtArray(numbers)),
                new McAttribute(Constants.Attr.RAID_TYPE, 0, NItoMcConverter.fromString(raid == null ? null : raid.getValue())) };
    }

    /**
     * Any other ID type is rejected with code 2, and so is null because it fails the instanceof
     * test.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIArrayID)) {
            throw new NIServerException(2, "Not an array ID: " + id);
        }
        // For example, array 5 gives arrayNumber==5; the image is not part of the selection.
        return Constants.Attr.ARRAY_NUMBER + "==" + ((NIArrayID) id).getArrayNumber();
    }

    /**
     * Names as the resource class spells them; storageFacilityImageMTMS is spelled the same way in
     * the other converters here.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssArray";

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String ARRAY_NUMBER = "arrayNumber";
            public static final String ARRAY_SITES = "arraySites";
            public static final String RAID_TYPE = "raidType";
            public static final String RANK = "rank";
            public static final String DISK_CLASS = "diskClass";
        }
    }
}
