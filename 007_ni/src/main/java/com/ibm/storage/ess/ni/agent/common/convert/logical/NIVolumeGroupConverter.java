/*
 * Turns volume group attributes into NIVolumeGroupImpl objects and IDs, builds the attributes for
 * creating a group and for renaming it, the select string and the action inputs, and parses the
 * action outputs into query results. The attribute array is copied into a name-keyed table by
 * table(), which toResource does twice, once itself and once through toResourceID. The type string
 * is matched against TYPES, and convertQueryAction reads only the first action response; a volume
 * map result pairs each volume with its LUN through a list and an array kept in step.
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
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSI520Map256;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSIMap256;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupMaskImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupSCSIMapImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolumeGroupResultImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts volume groups between NI objects and the attributes, select strings and action data of
 * the IBM.EssVolumeGroup resource class. A group has a number, a type and a name; its volumes are
 * read by the actions getVolumeMap (records "lun:volume", LUN in hex, as changeVolumeMap writes
 * them) and getVolumeMask (records "volume"), and the class action queryVolumeGroups gives the
 * groups that hold a volume. The Map256 types are the ones the files name; other type values read
 * as a group without a type.
 */
public class NIVolumeGroupConverter implements NIResourceCreationConverter, NIResourceModificationConverter,
        NIResourceQueryActionConverter {

    /**
     * Used only by table() to log a null attribute array before throwing.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIVolumeGroupConverter.class);

    /**
     * The only types toResource can recognise; a type added here becomes readable with no other
     * change.
     */
    private static final NIVolumeGroupType[] TYPES = { NIVolumeGroupTypeSCSIMap256.Option,
            NIVolumeGroupTypeSCSI520Map256.Option };

    /**
     * Maps each attribute name to its value; null throws NIServerException with code 1, an empty
     * array gives an empty table, a repeated name keeps the later value, and a null name or value
     * makes Hashtable throw NullPointerException.
     */
    private static Hashtable<String, CtDataType> table(McAttribute[] attributes) throws NIServerException {
        if (attributes == null) {
            logger.error("Attributes were null while querying the NIVolumeGroup.");
            throw new NIServerException(1, "Attributes were null while querying the NIVolumeGroup.");
        }
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < attributes.length; i++) {
            attrs.put(attributes[i].getName(), attributes[i].getValue());
        }
        return attrs;
    }

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        // An absent or null type never equals a type value, so it leaves groupType null.
        String type = NIfromMcConverter.toString(attrs.get(Constants.Attr.TYPE));
        NIVolumeGroupType groupType = null;
        // The loop does not stop on a match, so if two entries shared a value the later one would
        // win.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].getValue().equals(type)) {
                groupType = TYPES[i];
            }
        }
        return new NIVolumeGroupImpl((NIVolumeGroupID) toResourceID(returnedAttributes), groupType,
                NIfromMcConverter.toString(attrs.get(Constants.Attr.NAME)));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        Hashtable<String, CtDataType> attrs = table(returnedAttributes);
        return new NIVolumeGroupID(new NIESSID(NIfromMcConverter.toString(attrs.get(Constants.Attr.SFI_MTMS))),
                NIfromMcConverter.toInteger(attrs.get(Constants.Attr.VOLUME_GROUP_NUMBER)));
    }

    /** A new volume group: its ID, type and name (its volumes are set by the change actions). */
    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        // Any NIResource other than NIVolumeGroupImpl fails this cast with ClassCastException.
        NIVolumeGroupImpl group = (NIVolumeGroupImpl) nir;
        return new McAttribute[] {
                new McAttribute(Constants.Attr.SFI_MTMS, 0, NItoMcConverter.fromString(group.getID().getESS().toString())),
                new McAttribute(Constants.Attr.VOLUME_GROUP_NUMBER, 0,
                        NItoMcConverter.fromInt(group.getID().getVolumeGroupNumber())),
                new McAttribute(Constants.Attr.TYPE, 0,
                        NItoMcConverter.fromString(group.getType() == null ? null : group.getType().getValue())),
                new McAttribute(Constants.Attr.NAME, 0, NItoMcConverter.fromString(group.getName())) };
    }

    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // Only the name can change; the type and ID are not sent, the group being picked by the
        // select string.
        return new McAttribute[] { new McAttribute(Constants.Attr.NAME, 0,
                NItoMcConverter.fromString(((NIVolumeGroupImpl) nir).getName())) };
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NIVolumeGroupID)) {
            throw new NIServerException(2, "Not a volume group ID: " + id);
        }
        // Example: group 10 gives "volumeGroupNumber==10"; the ESS is not selected, and any other
        // ID type, null included, throws code 2.
        return Constants.Attr.VOLUME_GROUP_NUMBER + "==" + ((NIVolumeGroupID) id).getVolumeGroupNumber();
    }

    /**
     * getVolumeMap takes no input.
     */
    public CtStructuredData toQueryVolumeMapAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    /** The input of the class action queryVolumeGroups: the volume whose groups are asked for. */
    public CtStructuredData toQueryVolumeGroupsVolumes(NIVolumeID volume) {
        // The class action's only input field is the volume, converted by
        // NItoMcConverter.fromVolumeID.
        return new CtStructuredData(new CtDataType[] { NItoMcConverter.fromVolumeID(volume) });
    }

    /**
     * The output of the group's query actions: its volumes (a map or a mask, the one element of
     * the result's list) and the groups that hold a volume (a group number a record). Any other
     * action name returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID essID)
            throws NIServerException {
        // An empty response array gives no records, so the map and mask hold no volumes and the
        // group list is empty.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        if (actionName.equals(Constants.RsrcAct.GET_VOLUME_MAP)) {
            List volumes = new ArrayList();
            // luns[i] is the LUN of volumes.get(i); both follow record order.
            int[] luns = new int[records.length];
            for (int i = 0; i < records.length; i++) {
                // A record "1A:0100" splits into "1A" and "0100", giving LUN 0x1A = 26 and volume
                // "0100". A LUN that is not hex throws NumberFormatException, and a record with no
                // colon throws ArrayIndexOutOfBoundsException on entry[1].
                String[] entry = NIfromMcConverter.toString(records[i].getData(0)).split(":");
                luns[i] = Integer.parseInt(entry[0], 16);
                volumes.add(new NIVolumeID(essID, entry[1]));
            }
            List list = new ArrayList();
            // The map is wrapped as the single element of the result's list.
            list.add(new NIVolumeGroupSCSIMapImpl(volumes, luns));
            return new NIConfigQueryResultImpl(list, true, 0);
        }
        if (actionName.equals(Constants.RsrcAct.GET_VOLUME_MASK)) {
            List volumes = new ArrayList();
            for (int i = 0; i < records.length; i++) {
                volumes.add(new NIVolumeID(essID, NIfromMcConverter.toString(records[i].getData(0))));
            }
            List list = new ArrayList();
            // The mask, too, is the list's single element; it has volumes but no LUNs.
            list.add(new NIVolumeGroupMaskImpl(volumes));
            return new NIConfigQueryResultImpl(list, true, 0);
        }
        if (actionName.equals(Constants.ClassAct.QUERY_VOLUME_GROUPS)) {
            // Each record's first field is read as a group number, giving the groups that hold the
            // volume, in record order.
            NIVolumeGroupID[] groups = new NIVolumeGroupID[records.length];
            for (int i = 0; i < records.length; i++) {
                groups[i] = new NIVolumeGroupID(essID, NIfromMcConverter.toInteger(records[i].getData(0)));
            }
            return new NIQueryVolumeGroupResultImpl(groups, true, 0);
        }
        // Reached for any other action name, such as the change actions.
        return null;
    }

    /**
     * The resource class, resource action, class action and attribute names for volume groups.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssVolumeGroup";

        public interface RsrcAct {
            public static final String GET_VOLUME_MAP = "getVolumeMap";
            public static final String GET_VOLUME_MASK = "getVolumeMask";
            public static final String CHANGE_VOLUME_MAP = "changeVolumeMap";
            public static final String CHANGE_VOLUME_MASK = "changeVolumeMask";
        }

        public interface ClassAct {
            public static final String QUERY_VOLUME_GROUPS = "queryVolumeGroups";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String VOLUME_GROUP_NUMBER = "volumeGroupNumber";
            public static final String TYPE = "type";
            public static final String NAME = "name";
        }
    }
}
