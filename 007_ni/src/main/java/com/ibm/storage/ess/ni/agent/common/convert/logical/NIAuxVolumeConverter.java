/*
 * Reads IBM.EssAuxiliaryVolume attributes into an NIAuxVolumeImpl and its NIAuxVolumeID, writes a
 * volume back as create or modify attributes, and builds the structured inputs for the volume's
 * actions. table() flattens each attribute array first. toResource calls toResourceID on the same
 * array, so the ID's image also qualifies the extent pool ID. The action builders are independent
 * of one another. convertQueryAction reads only the first record of the first response and picks
 * the result type by action name.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIAuxVolumeImpl;
import com.ibm.storage.ess.ni.results.NIExtentSummaryAuxVolResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsAuxVolResultImpl;

import java.util.Hashtable;

/**
 * Converts auxiliary volumes between NI objects and the attributes, select strings and action
 * data of the IBM.EssAuxiliaryVolume resource class: an auxiliary volume lies in an extent pool
 * and has a capacity, which is given at creation and may change. The class action "validate"
 * checks the capacities of a pool; the query actions give the rank extents and extent summary of
 * a volume.
 */
public class NIAuxVolumeConverter implements NIResourceCreationConverter, NIResourceModificationConverter,
        NIResourceQueryActionConverter {

    /**
     * Only table() writes to this logger, and only when the attribute array is null.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIAuxVolumeConverter.class);

    /**
     * Both readers share this name-to-value map. A null array is logged and thrown with code 1,
     * and a repeated name keeps its last value.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIAuxVolume.");
            throw new NIServerException(1, "Attributes were null while querying the NIAuxVolume.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        NIAuxVolumeID id = (NIAuxVolumeID) toResourceID(returnedAttributes);
        // The pool number, read from segmentPool, is tied to the volume's own image. The capacity
        // is read as a long, while the volume and pool numbers are read as integers.
        return new NIAuxVolumeImpl(id,
                new NIExtentPoolID(id.getESS(), NIfromMcConverter.toInteger(attrs.get(Constants.Attr.EXTENT_POOL))),
                NIfromMcConverter.toLong(attrs.get(Constants.Attr.CAPACITY)));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        return new NIAuxVolumeID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.AUX_VOLUME_NUMBER)));
    }

    /** A new auxiliary volume: its ID, pool and capacity. */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // The resource must be an NIAuxVolumeImpl, or the cast throws ClassCastException.
        NIAuxVolumeImpl volume = (NIAuxVolumeImpl) nir;
        // Capacity goes through fromRequestedCapacity here, in modify and in validate, so all
        // three write capacities the same way.
        return new McAttribute[] {
                new McAttribute(Constants.Attr.SFI_MTMS, 0, NItoMcConverter.fromString(volume.getID().getESS().toString())),
                new McAttribute(Constants.Attr.AUX_VOLUME_NUMBER, 0, NItoMcConverter.fromInt(volume.getID().getAuxVolumeNumber())),
                new McAttribute(Constants.Attr.EXTENT_POOL, 0,
                        NItoMcConverter.fromInt(volume.getExtentPool().getExtentPoolNumber())),
                new McAttribute(Constants.Attr.CAPACITY, 0, NItoMcConverter.fromRequestedCapacity(volume.getCapacity())) };
    }

    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // A change sends the capacity alone, taken from the resource, which must be an
        // NIAuxVolumeImpl; the ID and pool are not sent.
        return new McAttribute[] { new McAttribute(Constants.Attr.CAPACITY, 0,
                NItoMcConverter.fromRequestedCapacity(((NIAuxVolumeImpl) nir).getCapacity())) };
    }

    /**
     * Any other ID type is rejected with code 2, and so is null; for example, volume 4 gives
     * auxVolumeNumber==4, whatever the image.
     */
    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIAuxVolumeID)) {
            throw new NIServerException(2, "Not an auxiliary volume ID: " + id);
        }
        return Constants.Attr.AUX_VOLUME_NUMBER + "==" + ((NIAuxVolumeID) id).getAuxVolumeNumber();
    }

    /** The input of the class action "validate": the pool, its usable and its standard volume capacity. */
    public CtStructuredData toValidateAction(NIExtentPoolID pool, long usableCapacity, long standardVolumeCapacity) {
        // The fields are positional: the pool number comes first, then usable capacity, then
        // standard volume capacity, and both capacities use the requested-capacity form.
        return new CtStructuredData(new CtDataType[] { NItoMcConverter.fromInt(pool.getExtentPoolNumber()),
                NItoMcConverter.fromRequestedCapacity(usableCapacity),
                NItoMcConverter.fromRequestedCapacity(standardVolumeCapacity) });
    }

    /**
     * Neither query action takes input, so each one sends an empty structure.
     */
    public CtStructuredData toQueryRankExtentsAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toQueryExtentSummaryAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    /**
     * The output of the volume's query actions, each naming the auxiliary volume in its first
     * field: its rank extents and its extent summary. Any other action name returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID essID)
            throws NIServerException {
        // If there are no responses, or the first response has no records, the method returns null
        // before it looks at the action name.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        if (records.length == 0) {
            return null;
        }
        // The first field of the first record is the volume number, tied to the caller's image;
        // for example, a first field of 9 names volume 9 of essID.
        NIAuxVolumeID id = new NIAuxVolumeID(essID, NIfromMcConverter.toInteger(records[0].getData(0)));
        if (actionName.equals(Constants.RsrcAct.QUERY_RANK_EXTENTS)) {
            // Only the volume ID is taken from the response, and the other constructor arguments
            // are fixed.
            return new NIQueryRankExtentsAuxVolResultImpl(id, true, 0);
        }
        if (actionName.equals(Constants.RsrcAct.QUERY_EXTENT_SUMMARY)) {
            return new NIExtentSummaryAuxVolResultImpl(id, true, 0);
        }
        // VALIDATE and any unknown name end here with null.
        return null;
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssAuxiliaryVolume";

        public interface RsrcAct {
            public static final String VALIDATE = "validate";
            public static final String QUERY_RANK_EXTENTS = "queryRankExtents";
            public static final String QUERY_EXTENT_SUMMARY = "queryExtentSummary";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String AUX_VOLUME_NUMBER = "auxVolumeNumber";
            /**
             * On this class the pool attribute is named segmentPool, the same name the extent pool
             * class uses for its pool number.
             */
            public static final String EXTENT_POOL = "segmentPool";
            public static final String CAPACITY = "capacity";
        }
    }
}
