/*
 * Turns the attributes a rank query returns into NIRankImpl objects and rank IDs, and builds the
 * creation attributes, the select string and the inputs of the rank actions; it also reads the
 * outputs of the three query actions. Each reader first copies the McAttribute array into a
 * name-keyed table with table(), so toResource builds that table twice, once itself and once
 * through toResourceID. The pool given to the constructor only affects creation, and
 * convertQueryAction reads nothing but the first action response.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIReserveRankOption;
import com.ibm.storage.ess.ni.option.config.NIUnassignRankOption;
import com.ibm.storage.ess.ni.resource.NIRankImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentUsageResultImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts ranks between NI objects and the attribute arrays, select strings and action data used
 * for the IBM.EssRank resource class: a rank is made of arrays, may belong to an extent pool
 * (segment pool) and to an encryption group, and has its extents. A rank created for a pool is
 * assigned to it at once.
 */
public class NIRankConverter implements NIResourceCreationConverter, NIResourceQueryActionConverter {

    /**
     * Used only by table() to log a null attribute array before throwing.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIRankConverter.class);

    /** The pool a new rank is assigned to, null for none. */
    private final NIExtentPool pool;

    /**
     * Converter for reading, selecting and actions; the creation attributes it builds carry no
     * segmentPool attribute.
     */
    public NIRankConverter() {
        this(null);
    }

    /**
     * The pool, if not null, is written as segmentPool by toMcAttributes_forCreate; no other
     * method reads it.
     */
    public NIRankConverter(NIExtentPool pool) {
        this.pool = pool;
    }

    /**
     * Maps each attribute name to its value. A null array throws NIServerException with code 1; an
     * empty array gives an empty table, so every later lookup returns null. When two attributes
     * share a name the later one wins, and since Hashtable takes no null keys or values, a null
     * name or value throws NullPointerException.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIRank.");
            throw new NIServerException(1, "Attributes were null while querying the NIRank.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        // The rank's ESS is reused for every array, group and pool ID built below, so all of them
        // belong to the same storage facility image as the rank.
        NIRankID id = (NIRankID) toResourceID(returnedAttributes);
        NIESSID ess = id.getESS();
        // The arrays attribute must be a CtArray; any other value type fails the cast with
        // ClassCastException.
        int[] arrays = NIfromMcConverter.toIntegerArray((CtArray) attrs.get(Constants.Attr.ARRAYS));
        NIArrayID[] arrayIDs = new NIArrayID[arrays.length];
        // Order is kept: arrays {3, 7} give NIArrayID(ess, 3) then NIArrayID(ess, 7).
        for (int i = 0; i < arrays.length; i++) {
            arrayIDs[i] = new NIArrayID(ess, arrays[i]);
        }
        // -1 stands for an absent attribute, and for both numbers it becomes a null ID below; a
        // present value of -1 is read the same way, e.g. segmentPool = -1 gives no pool.
        int poolNumber = attrs.containsKey(Constants.Attr.EXTENT_POOL)
                ? NIfromMcConverter.toInteger(attrs.get(Constants.Attr.EXTENT_POOL)) : -1;
        int groupNumber = attrs.containsKey(Constants.Attr.ENCRYPTION_GROUP)
                ? NIfromMcConverter.toInteger(attrs.get(Constants.Attr.ENCRYPTION_GROUP)) : -1;
        // The constructor takes the encryption group before the pool; the extent type number is
        // mapped to its NI type by NIOptionConverter.
        return new NIRankImpl(id, arrayIDs, NIfromMcConverter.toInteger(attrs.get(Constants.Attr.CONFIG_STATE)),
                groupNumber == -1 ? null : new NIEncryptionGroupID(ess, groupNumber),
                poolNumber == -1 ? null : new NIExtentPoolID(ess, poolNumber),
                NIOptionConverter.toNIExtentType(NIfromMcConverter.toInteger(attrs.get(Constants.Attr.EXTENT_TYPE))),
                NIfromMcConverter.toLong(attrs.get(Constants.Attr.NUM_EXTENTS)),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.SATURATION)),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.SEGMENT_SIZE_FLAGS)));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        // The ID needs only the SFI MTMS string and the rank number; the other attributes read by
        // toResource are not used here.
        return new NIRankID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.RANK_NUMBER)));
    }

    /** A new rank: its arrays and the pool it is assigned to, if any. */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // A resource that is not an NIRank fails with ClassCastException.
        NIRank rank = (NIRank) nir;
        List<McAttribute> attrs = new ArrayList<McAttribute>();
        NIArrayID[] arrays = rank.getArrayIDs();
        // A null array list gives an empty CtArray, so the arrays attribute is sent in every case.
        CtDataType[] numbers = new CtDataType[arrays == null ? 0 : arrays.length];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = new CtInt32(arrays[i].getArrayNumber());
        }
        attrs.add(new McAttribute(Constants.Attr.ARRAYS, 0, new CtArray(numbers)));
        // With a pool the result has two attributes, without one just the arrays; the pool's ID
        // must be an NIExtentPoolID or the cast fails.
        if (pool != null) {
            attrs.add(new McAttribute(Constants.Attr.EXTENT_POOL, 0,
                    NItoMcConverter.fromInt(((NIExtentPoolID) pool.getID()).getExtentPoolNumber())));
        }
        return attrs.toArray(new McAttribute[attrs.size()]);
    }

    /**
     * Only the rank number is selected, not the ESS: rank 5 gives "rankNumber==5". Any other ID
     * type, null included, throws NIServerException with code 2.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIRankID)) {
            throw new NIServerException(2, "Not a rank ID: " + id);
        }
        return Constants.Attr.RANK_NUMBER + "==" + ((NIRankID) id).getRankNumber();
    }

    public CtStructuredData toReserveAction(NIReserveRankOption option) {
        // The reserve input has one field, the option's value, or null when no option is given.
        return new CtStructuredData(new CtDataType[] { NItoMcConverter.fromString(option == null ? null : option.getValue()) });
    }

    /**
     * Release, and the three query actions below, take no input, so each gets an empty structured
     * data.
     */
    public CtStructuredData toReleaseAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toAssignAction(NIExtentPool extentPool) {
        // The assign input is the pool's number from its NIExtentPoolID; a null pool throws
        // NullPointerException.
        return new CtStructuredData(new CtDataType[] {
                NItoMcConverter.fromInt(((NIExtentPoolID) extentPool.getID()).getExtentPoolNumber()) });
    }

    public CtStructuredData toUnassignAction(NIUnassignRankOption option) {
        // Built like the reserve input: the option's value, or null without an option.
        return new CtStructuredData(new CtDataType[] { NItoMcConverter.fromString(option == null ? null : option.getValue()) });
    }

    public CtStructuredData toQueryVolumesAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toQueryExtentUsageAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toQueryAuxVolumesAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    /**
     * The output of the rank's query actions: the volumes (or auxiliary volumes) with extents on
     * the rank, one number each, and the rank's extent usage (the number of extents and of those
     * used). Any other action name returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID destESSID)
            throws NIServerException {
        // Only the first response's records are read; an empty response array gives no records, so
        // the volume queries then return empty lists.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        if (actionName.equals(Constants.RsrcAct.QUERY_LOGICAL_VOLUMES)) {
            // Each record's first field is a volume number read as a string.
            List volumes = new ArrayList();
            for (int i = 0; i < records.length; i++) {
                volumes.add(new NIVolumeID(destESSID, NIfromMcConverter.toString(records[i].getData(0))));
            }
            return new NIConfigQueryResultImpl(volumes, true, 0);
        }
        if (actionName.equals(Constants.RsrcAct.QUERY_AUXILIARY_VOLUMES)) {
            List volumes = new ArrayList();
            for (int i = 0; i < records.length; i++) {
                // Here the first field is read as an integer auxiliary volume number instead.
                volumes.add(new NIAuxVolumeID(destESSID, NIfromMcConverter.toInteger(records[i].getData(0))));
            }
            return new NIConfigQueryResultImpl(volumes, true, 0);
        }
        // Usage needs a record: field 0 is the rank number, which sets the result's rank ID rather
        // than any queried ID, and fields 1 and 2 are read as longs. With no records this case
        // falls through to null.
        if (actionName.equals(Constants.RsrcAct.QUERY_EXTENT_USAGE) && records.length > 0) {
            return new NIExtentUsageResultImpl(new NIRankID(destESSID, NIfromMcConverter.toInteger(records[0].getData(0))),
                    NIfromMcConverter.toLong(records[0].getData(1)), NIfromMcConverter.toLong(records[0].getData(2)), true, 0);
        }
        // Reached for any other action name, and for extent usage with no records.
        return null;
    }

    /**
     * The resource class, action and attribute names the converter uses; the pool attribute is
     * named segmentPool.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssRank";

        public interface RsrcAct {
            public static final String RESERVE = "reserve";
            public static final String RELEASE = "release";
            public static final String ASSIGN = "assign";
            public static final String UNASSIGN = "unassign";
            public static final String QUERY_LOGICAL_VOLUMES = "queryLogicalVolumes";
            public static final String QUERY_EXTENT_USAGE = "queryExtentUsage";
            public static final String QUERY_AUXILIARY_VOLUMES = "queryAuxiliaryVolumes";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String RANK_NUMBER = "rankNumber";
            public static final String ARRAYS = "arrays";
            public static final String CONFIG_STATE = "configurationState";
            public static final String ENCRYPTION_GROUP = "encryptionGroup";
            public static final String EXTENT_POOL = "segmentPool";
            public static final String EXTENT_TYPE = "extentType";
            public static final String NUM_EXTENTS = "numberOfExtents";
            public static final String SATURATION = "rankSaturation";
            public static final String SEGMENT_SIZE_FLAGS = "segmentSizeFlags";
        }
    }
}
