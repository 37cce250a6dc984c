/*
 * Turns virtual rank attributes into NIVirtualRankImpl objects, builds the select string and the
 * empty inputs of the two query actions, and reads their outputs into results. There is no
 * creation or modification path; toResource builds its own name-to-value table rather than sharing
 * a helper, and convertQueryAction reads only the first action response.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIVirtualRankImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentUsageVRResultImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts virtual ranks (the ranks of auxiliary volumes) between NI objects and the attributes,
 * select strings and action data of the IBM.EssVirtualRank resource class; its query actions give
 * the volumes with extents on the virtual rank and its extent usage.
 */
public class NIVirtualRankConverter implements NIResourceQueryActionConverter {

    /**
     * Used only by toResource to log a null attribute array before throwing.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIVirtualRankConverter.class);

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        // A null array throws NIServerException with code 1; an empty one passes and leaves every
        // lookup null.
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the NIVirtualRank.");
            throw new NIServerException(1, "Attributes were null while querying the NIVirtualRank.");
        }
        // A repeated name keeps the later value; a null name or value makes Hashtable throw
        // NullPointerException.
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            attrs.put(returnedAttributes[i].getName(), returnedAttributes[i].getValue());
        }
        // Only the ESS and the virtual rank number are read; any other attribute is ignored.
        return new NIVirtualRankImpl(new NIVirtualRankID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.VIRTUAL_RANK_NUMBER))));
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIVirtualRankID)) {
            throw new NIServerException(2, "Not a virtual rank ID: " + id);
        }
        // Example: virtual rank 4 gives "virtualRankNumber==4"; any other ID type, null included,
        // throws code 2.
        return Constants.Attr.VIRTUAL_RANK_NUMBER + "==" + ((NIVirtualRankID) id).getVirtualRankNumber();
    }

    /**
     * Both query actions take no input, so each sends an empty structured data.
     */
    public CtStructuredData toQueryVolumesAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toQueryExtentUsageAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    /**
     * The output of the virtual rank's query actions: the volumes with extents on it (one volume
     * number a record) and its extent usage (the virtual rank's number). Any other action name
     * returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID essID)
            throws NIServerException {
        // An empty response array gives no records: the volume query then returns an empty list
        // and extent usage returns null.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        if (actionName.equals(Constants.RsrcAct.QUERY_LOGICAL_VOLUMES)) {
            List volumes = new ArrayList();
            for (int i = 0; i < records.length; i++) {
                // Each record's first field is a volume number read as a string.
                volumes.add(new NIVolumeID(essID, NIfromMcConverter.toString(records[i].getData(0))));
            }
            return new NIConfigQueryResultImpl(volumes, true, 0);
        }
        // Only field 0 of the first record is read, the virtual rank number that sets the result's
        // ID; further records and fields are ignored.
        if (actionName.equals(Constants.RsrcAct.QUERY_EXTENT_USAGE) && records.length > 0) {
            return new NIExtentUsageVRResultImpl(
                    new NIVirtualRankID(essID, NIfromMcConverter.toInteger(records[0].getData(0))), true, 0);
        }
        // Any other action name, and extent usage with no records, ends here.
        return null;
    }

    /**
     * The resource class, action and attribute names this converter uses.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssVirtualRank";

        public interface RsrcAct {
            public static final String QUERY_LOGICAL_VOLUMES = "queryLogicalVolumes";
            public static final String QUERY_EXTENT_USAGE = "queryExtentUsage";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String VIRTUAL_RANK_NUMBER = "virtualRankNumber";
        }
    }
}
