/*
 * Reads IBM.EssSegmentPool attributes into an NIExtentPoolImpl and its NIExtentPoolID, writes a
 * pool's settable values for create and modify, and builds the inputs and reads the outputs of the
 * pool actions. table() flattens each attribute array into a name-to-value map. toResource calls
 * toResourceID on the same array, so the pool and its encryption group share one image. Limits and
 * percentages travel as text in both directions: toFloat parses them on the way in and
 * Float.toString formats them on the way out. Create delegates to modify, so both send the same
 * attribute set.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIExtentPoolImpl;
import com.ibm.storage.ess.ni.results.NIExtentAvailabilityResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryConfigActionsResultImpl;

import java.util.Hashtable;

/**
 * Converts extent pools between NI objects and the attribute arrays, select strings and action
 * data used for the IBM.EssSegmentPool resource class: a pool's extent type, rank group, capacity
 * figures and limits, and its encryption group.
 */
public class NIExtentPoolConverter implements NIResourceCreationConverter, NIResourceModificationConverter,
        NIResourceQueryActionConverter {

    /**
     * Only table() writes to this logger, and only when the attribute array is null.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIExtentPoolConverter.class);

    /**
     * A null array is logged and thrown with code 1. A repeated name keeps its last value because
     * Hashtable.put overwrites.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIExtentPool.");
            throw new NIServerException(1, "Attributes were null while querying the NIExtentPool.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    /**
     * Surrounding blanks are trimmed and blank text reads as 0; for example, " 85.5 " gives 85.5f
     * and "  " gives 0f. Text that is not a number makes parseFloat throw NumberFormatException.
     */
    private static float toFloat(CtDataType value) {
        String text = NIfromMcConverter.toString(value).trim();
        return text.isEmpty() ? 0f : Float.parseFloat(text);
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> a = table(returnedAttributes);
        NIExtentPoolID id = (NIExtentPoolID) toResourceID(returnedAttributes);
        // A missing encryptionGroup reads as -1, and -1, whether read or defaulted, means no
        // group. The write side sends -1 for a null group, so the value round-trips.
        int group = a.containsKey(Constants.Attr.ENCRYPTION_GROUP)
                ? NIfromMcConverter.toInteger(a.get(Constants.Attr.ENCRYPTION_GROUP)) : -1;
        // The arguments are positional and must keep the constructor's order. The extent type
        // arrives as an integer and is mapped to its option by NIOptionConverter. Of all these
        // attributes, only the encryption group is checked for presence before it is read.
        NIExtentPoolImpl pool = new NIExtentPoolImpl(id, NIfromMcConverter.toInteger(a.get(Constants.Attr.CODE)),
                NIOptionConverter.toNIExtentType(NIfromMcConverter.toInteger(a.get(Constants.Attr.EXTENT_TYPE))),
                NIfromMcConverter.toString(a.get(Constants.Attr.USER_NAME)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.ALLOCATED_CAPACITY)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.CAPACITY_LIMIT)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.ALLOCATION_LIMIT)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.SEGMENT_SIZE_FLAGS)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.RANK_GROUP)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.POOL_ATTRIBUTE)),
                NIfromMcConverter.toBoolean(a.get(Constants.Attr.EXTENT_LIMIT_ENABLED)),
                NIfromMcConverter.toBoolean(a.get(Constants.Attr.ESE_LIMIT_ENABLED)),
                toFloat(a.get(Constants.Attr.EXTENT_LIMIT)), toFloat(a.get(Constants.Attr.USED_CAPACITY_PERCENT)),
                toFloat(a.get(Constants.Attr.ESE_MAX_LIMIT)), toFloat(a.get(Constants.Attr.USED_STORAGE_PERCENT)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.FIRST_EXTENT_COUNT)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.SECOND_EXTENT_COUNT)),
                group == -1 ? null : new NIEncryptionGroupID(id.getESS(), group),
                toFloat(a.get(Constants.Attr.DATA_EXTENT_USAGE)), toFloat(a.get(Constants.Attr.SPACE_EFFICIENT_ALLOCATED)),
                toFloat(a.get(Constants.Attr.LICENSED_ALLOCATED_PERCENT)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.FREE_LOGICAL_EXTENTS)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.EXTENTS_IN_DYNAMIC_POOL)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.POOL_INFO)));
        // The constructor does not take the minimum limit, so it is set afterwards.
        pool.setEseMinLimit(toFloat(a.get(Constants.Attr.ESE_MIN_LIMIT)));
        return pool;
    }

    /**
     * The pool number is read from segmentPool, and the image from its string attribute.
     */
    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> a = table(returnedAttributes);
        return new NIExtentPoolID(new NIESSID(NIfromMcConverter.toString(a.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.POOL_NUMBER)));
    }

    /** A new pool: the settings a change sets too (the pool interface gives no more). */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // The ID is not in the shared list, so no pool number is sent from here for a new pool.
        return toMcAttributes_forModify(nir);
    }

    /** The pool's settings that a client may set: extent type, limits, threshold, encryption group. */
    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // The resource must be an NIExtentPool. Every value is read through that interface, so any
        // implementation of it works.
        NIExtentPool pool = (NIExtentPool) nir;
        // A null extent type is sent as a null string, and the limit flag is sent as 1 or 0. The
        // three limits go as text; for example, 80.0f becomes "80.0", which toFloat reads back as
        // 80.0f. A null encryption group is sent as -1.
        return new McAttribute[] {
                new McAttribute(Constants.Attr.EXTENT_TYPE, 0, NItoMcConverter.fromString(pool.getExtentType() == null
                        ? null : pool.getExtentType().getValue())),
                new McAttribute(Constants.Attr.SEGMENT_SIZE_FLAGS, 0, NItoMcConverter.fromInt(pool.getSegmentSizeFlags())),
                new McAttribute(Constants.Attr.EXTENT_LIMIT_ENABLED, 0, NItoMcConverter.fromInt(pool.isExtentLimitEnabled() ? 1 : 0)),
                new McAttribute(Constants.Attr.EXTENT_LIMIT, 0, new CtString(Float.toString(pool.getExtentLimit()))),
                new McAttribute(Constants.Attr.ESE_MAX_LIMIT, 0, new CtString(Float.toString(pool.getEseMaxLimit()))),
                new McAttribute(Constants.Attr.ESE_MIN_LIMIT, 0, new CtString(Float.toString(pool.getEseMinLimit()))),
                new McAttribute(Constants.Attr.OP_RATIO_THRESHOLD, 0, NItoMcConverter.fromInt(pool.getPoolOpRatioThreshold())),
                new McAttribute(Constants.Attr.ENCRYPTION_GROUP, 0, NItoMcConverter.fromInt(
                        pool.getEncryptionGroupID() == null ? -1 : pool.getEncryptionGroupID().getID())) };
    }

    /**
     * Any other ID type is rejected with code 2, and so is null; for example, pool 2 gives
     * segmentPool==2, whatever the image.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIExtentPoolID)) {
            throw new NIServerException(2, "Not an extent pool ID: " + id);
        }
        return Constants.Attr.POOL_NUMBER + "==" + ((NIExtentPoolID) id).getExtentPoolNumber();
    }

    public CtStructuredData toMergeExtentPoolAction(NIExtentPoolID source, NIExtentPoolID target) {
        // The fields are positional: the source pool number comes first, then the target.
        return new CtStructuredData(new CtDataType[] { NItoMcConverter.fromInt(source.getExtentPoolNumber()),
                NItoMcConverter.fromInt(target.getExtentPoolNumber()) });
    }

    public CtStructuredData toQueryConfigActionsAction(long lowestChangeTime, long largestChangeTime) {
        // Both bounds are sent as decimal strings rather than integers, lowest first; for example,
        // 1000 becomes "1000".
        return new CtStructuredData(new CtDataType[] { new CtString(Long.toString(lowestChangeTime)),
                new CtString(Long.toString(largestChangeTime)) });
    }

    public CtStructuredData toQueryExtentAvailabilityAction() {
        // The availability query takes no input, so it sends an empty structure.
        return new CtStructuredData(new CtDataType[0]);
    }

    /**
     * The output of the pool's query actions, which tell whether the pool has configuration actions
     * pending in the time span asked, and extents available; the result names the pool. Any other
     * action name returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID destESSID)
            throws NIServerException {
        // Only the first record of the first response is read. With no responses or no records,
        // the pool stays null but a result is still returned for either known action.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        NIExtentPoolID pool = records.length == 0 ? null
                : new NIExtentPoolID(destESSID, NIfromMcConverter.toInteger(records[0].getData(0)));
        if (actionName.equals(Constants.RsrcAct.QUERY_CONFIGURATION_ACTIONS)) {
            // Only the pool ID comes from the response, and the other constructor arguments are
            // fixed.
            return new NIQueryConfigActionsResultImpl(pool, true, 0);
        }
        if (actionName.equals(Constants.RsrcAct.QUERY_EXTENT_AVAILABILITY)) {
            return new NIExtentAvailabilityResultImpl(pool, true, 0);
        }
        // RECONFIGURE_POOLS and any unknown name fall through to null.
        return null;
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssSegmentPool";

        public interface RsrcAct {
            public static final String QUERY_CONFIGURATION_ACTIONS = "queryConfigurationActions";
            public static final String QUERY_EXTENT_AVAILABILITY = "queryExtentAvailability";
            /**
             * convertQueryAction does not handle this action and returns null for it.
             */
            public static final String RECONFIGURE_POOLS = "reconfigurePools";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            /**
             * This name is shared with the auxiliary volume's pool attribute.
             */
            public static final String POOL_NUMBER = "segmentPool";
            public static final String CODE = "code";
            public static final String EXTENT_TYPE = "extentType";
            public static final String USER_NAME = "userName";
            public static final String ALLOCATED_CAPACITY = "allocatedCapacity";
            public static final String CAPACITY_LIMIT = "capacityLimit";
            public static final String ALLOCATION_LIMIT = "allocationLimit";
            public static final String SEGMENT_SIZE_FLAGS = "segmentSizeFlags";
            public static final String RANK_GROUP = "rankGroup";
            public static final String POOL_ATTRIBUTE = "poolAttribute";
            public static final String EXTENT_LIMIT_ENABLED = "extentLimitEnabled";
            /**
             * toResource reads this flag, but create and modify do not write it.
             */
            public static final String ESE_LIMIT_ENABLED = "eseLimitEnabled";
            public static final String EXTENT_LIMIT = "extentLimit";
            public static final String USED_CAPACITY_PERCENT = "usedCapacityPercent";
            public static final String ESE_MAX_LIMIT = "eseMaxLimit";
            public static final String ESE_MIN_LIMIT = "eseMinLimit";
            public static final String USED_STORAGE_PERCENT = "usedStoragePercent";
            public static final String FIRST_EXTENT_COUNT = "firstExtentCount";
            public static final String SECOND_EXTENT_COUNT = "secondExtentCount";
            public static final String ENCRYPTION_GROUP = "encryptionGroup";
            public static final String DATA_EXTENT_USAGE = "dataExtentUsage";
            public static final String SPACE_EFFICIENT_ALLOCATED = "spaceEfficientAllocated";
            public static final String LICENSED_ALLOCATED_PERCENT = "licensedAllocatedPercent";
            public static final String FREE_LOGICAL_EXTENTS = "freeLogicalExtents";
            public static final String EXTENTS_IN_DYNAMIC_POOL = "extentsInDynamicPool";
            public static final String POOL_INFO = "poolInfo";
            /**
             * Create and modify write this value, but toResource does not read it back.
             */
            public static final String OP_RATIO_THRESHOLD = "poolOpRatioThreshold";
        }
    }
}
