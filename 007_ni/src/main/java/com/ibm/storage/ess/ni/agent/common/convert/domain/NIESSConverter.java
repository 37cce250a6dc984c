/*
 * Reads a storage image's attributes into an NIESSImpl, writes the two attributes that may change,
 * builds the select string that picks an image by its MTMS, and packs and unpacks the data of the
 * image's actions. toResource and toSelectString use the attribute names in Constants.Attr. The
 * to...Action methods build the CtStructuredData input of an action, and convertQueryAction turns
 * the records of the first response back into a result chosen by the action name. The class holds
 * no state besides the static logger.
 */
package com.ibm.storage.ess.ni.agent.common.convert.domain;

import com.ibm.storage.ess.ni.application.results.NILICFeatureKeyDescriptor;
import com.ibm.storage.ess.ni.results.NILICFeatureKeyDescriptorImpl;
import com.ibm.storage.ess.ni.results.NIQueryLICFeatureKeysResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRsControlsResultImpl;
import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtBinary;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIEncyptionGroupCertType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.resource.NISoftwarePID;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupOption;
import com.ibm.storage.ess.ni.resource.NIESSImpl;
import com.ibm.storage.ess.ni.resource.NIEncryptionGroupImpl;
import com.ibm.storage.ess.ni.results.NIDeviceCertificateResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryEncryptionGroupsResultImpl;
import com.ibm.storage.ess.ni.util.NIMtmsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts storage images (ESSs) between NI objects and the attribute arrays, select strings and
 * action data used for the IBM.EssStorageFacilityImage resource class; the image's actions manage
 * its encryption groups, device certificates and feature keys.
 */
public class NIESSConverter implements NIResourceQueryActionConverter, NIResourceModificationConverter {

    private static final Logger logger = NILoggerFactory.getLogger(NIESSConverter.class);

    /**
     * Fails with code 1 when RMC returned no attribute array; otherwise every value comes through
     * NIfromMcConverter, so a missing attribute reads as 0, false, an empty string or an empty
     * array.
     */
    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the NIESS.");
            throw new NIServerException(1, "Attributes were null while querying the NIESS.");
        }
        // Attributes are looked up by name; a repeated name keeps its last value. Hashtable
        // rejects null keys and values, so an attribute with a null name or value throws
        // NullPointerException here.
        Hashtable<String, CtDataType> a = new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            a.put(returnedAttributes[i].getName(), returnedAttributes[i].getValue());
        }
        // The MTMS text is the image's identity; it also feeds the select string and the model
        // parsed below.
        String essId = NIfromMcConverter.toString(a.get(Constants.Attr.SFI_MTMS));
        String wwnn = NIfromMcConverter.toString(a.get(Constants.Attr.WWNN));
        // An empty WWNN gives an ID from the MTMS alone; otherwise the text is read as hex, so
        // "1A" gives 26, and text that is not hex or exceeds 63 bits throws NumberFormatException.
        NIESSID id = wwnn == null || wwnn.isEmpty() ? new NIESSID(essId) : new NIESSID(essId, Long.parseLong(wwnn, 16));
        // Arguments follow the NIESSImpl constructor order. State and target state both go through
        // toNIESSState, the model comes from parsing the MTMS, two arguments are passed as a fixed
        // 0 rather than read, and each drive list is cast to CtArray, so a value of another type
        // throws ClassCastException.
        return new NIESSImpl(id,
                NIfromMcConverter.toString(a.get(Constants.Attr.USER_NAME)),
                NIfromMcConverter.toString(a.get(Constants.Attr.NOTES)),
                NIfromMcConverter.toBoolean(a.get(Constants.Attr.ESSNET_CS_ENABLED)),
                NIfromMcConverter.toBoolean(a.get(Constants.Attr.ESSNET_CS_ALL_VOLUMES)),
                new NIVolumeGroupID(id, NIfromMcConverter.toInteger(a.get(Constants.Attr.ESSNET_CS_VOLUME_GROUP))),
                NIOptionConverter.toNIESSState(NIfromMcConverter.toInteger(a.get(Constants.Attr.STATE))),
                NIOptionConverter.toNIESSState(NIfromMcConverter.toInteger(a.get(Constants.Attr.TARGET_STATE))),
                new NIMtmsParser(essId).getModel(),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.NUM_ENCRYPTION_GROUPS)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.ZHYPERLINK_READ)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.ZHYPERLINK_WRITE)), 0,
                NIfromMcConverter.toString(a.get(Constants.Attr.BUNDLE_VERSION)),
                NIfromMcConverter.toBoolean(a.get(Constants.Attr.SMART_TIER_AUTO_DATA_MODE)),
                NIMiscConverter.toNISmartTierMode(NIfromMcConverter.toInteger(a.get(Constants.Attr.SMART_TIER_MODE))),
                NIMiscConverter.toNISmartTierMonitoringMode(
                        NIfromMcConverter.toInteger(a.get(Constants.Attr.SMART_TIER_MONITORING_MODE))),
                NIMiscConverter.toNiIoPriorityManagementMode(NIfromMcConverter.toInteger(a.get(Constants.Attr.IOPM_MODE))),
                0,
                NIMiscConverter.toNiMirrorCoordinationMode(
                        NIfromMcConverter.toInteger(a.get(Constants.Attr.MIRROR_COORDINATION_MODE))),
                NIfromMcConverter.toString(a.get(Constants.Attr.FLASH_REPLICATION)),
                NIMiscConverter.toNiSSDRaid10SwitchStatus(NIfromMcConverter.toInteger(a.get(Constants.Attr.SSD_RAID10))),
                NIMiscConverter.toNiNLRaid10SwitchStatus(NIfromMcConverter.toInteger(a.get(Constants.Attr.NL_RAID10))),
                NIMiscConverter.toNiSSDRaid6SwitchStatus(NIfromMcConverter.toInteger(a.get(Constants.Attr.SSD_RAID6))),
                NIMiscConverter.toNiSpaceReservation(NIfromMcConverter.toInteger(a.get(Constants.Attr.SPACE_RESERVATION))),
                NIMiscConverter.toNIETAllocationOrder(NIfromMcConverter.toInteger(a.get(Constants.Attr.ALLOCATION_ORDER))),
                NIfromMcConverter.toStringArray((CtArray) a.get(Constants.Attr.SOLID_STATE_DRIVES)),
                NIfromMcConverter.toStringArray((CtArray) a.get(Constants.Attr.NEARLINE_SAS_DRIVES)),
                NIfromMcConverter.toStringArray((CtArray) a.get(Constants.Attr.NEARLINE_SATA_DRIVES)),
                NIfromMcConverter.toStringArray((CtArray) a.get(Constants.Attr.FIBRE_CHANNEL_DRIVES)),
                NIMiscConverter.toNIRaid5ArrayLargeCapacity(NIfromMcConverter.toInteger(a.get(Constants.Attr.RAID5_LARGE_CAPACITY))),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.PES_PRIORITY)),
                NIfromMcConverter.toInteger(a.get(Constants.Attr.SSD_PREDICTED_FAILURE_AVOIDANCE)),
                NIMiscConverter.toNIEnterpriseRaid5Manufacturing(
                        NIfromMcConverter.toInteger(a.get(Constants.Attr.RAID5_MANUFACTURING))),
                NIMiscConverter.toNIEnterpriseRaid5Rpq(NIfromMcConverter.toInteger(a.get(Constants.Attr.RAID5_RPQ))));
    }

    /** The user name and notes of an image may change. */
    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // Any resource that is not an NIESS throws ClassCastException.
        NIESS ess = (NIESS) nir;
        // Only these two attributes are written; a null user name or null notes are sent as empty
        // strings.
        return new McAttribute[] { new McAttribute(Constants.Attr.USER_NAME, 0, NItoMcConverter.fromString(ess.getUserName())),
                new McAttribute(Constants.Attr.NOTES, 0, NItoMcConverter.fromString(ess.getNotes())) };
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        // An ID of another resource is mapped to the image that owns it through getESS; fails with
        // code 2 when it has none.
        NIESSID ess = id instanceof NIESSID ? (NIESSID) id : id.getESS();
        if (ess == null) {
            throw new NIServerException(2, "Not a storage image ID: " + id);
        }
        return toSelectStringWithESSID(ess);
    }

    public String toSelectStringWithESSID(NIESSID essID) {
        // Gives text of the form storageFacilityImageMTMS=="<ID text>", using the ID's toString.
        return Constants.Attr.SFI_MTMS + "==\"" + essID + "\"";
    }

    /**
     * The query actions take no input, so their structure has no fields.
     */
    public CtStructuredData toQueryEncryptionGroupsAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    public CtStructuredData toQueryLICFeatureKeysAction() {
        return new CtStructuredData(new CtDataType[0]);
    }

    /**
     * The feature key is sent as given, as the only field.
     */
    public CtStructuredData toInstallLICFeatureKeyAction(String key) {
        return new CtStructuredData(new CtDataType[] { new CtString(key) });
    }

    /**
     * Fields: the group number as a 32-bit integer, then the certificate type, with null sent as
     * an empty string.
     */
    public CtStructuredData toExportDeviceCertificateAction(NIEncryptionGroupID group, String certificateType) {
        return new CtStructuredData(new CtDataType[] { new CtInt32(group.getID()), NItoMcConverter.fromString(certificateType) });
    }

    public CtStructuredData toModifyEncryptionGroupNameAction(NIEncryptionGroupID group, String name) {
        return new CtStructuredData(new CtDataType[] { new CtInt32(group.getID()), NItoMcConverter.fromString(name) });
    }

    /**
     * Fields: group number, then the option's value, or an empty string when the option is null.
     */
    public CtStructuredData toDeleteEncryptionGroupAction(NIEncryptionGroupID group, NIEncryptionGroupOption option) {
        return new CtStructuredData(new CtDataType[] { new CtInt32(group.getID()), optionValue(option) });
    }

    /**
     * The input of the image's createEncryptionGroup action, in the order the query gives the
     * groups back: number, type, key label, secondary key label, key server protocol.
     */
    public CtStructuredData toCreateEncryptionGroupAction(NIEncryptionGroup group) {
        // Type and protocol are sent by enum name, which convertQueryAction reads back with
        // valueOf; a null type or protocol is sent as an empty string.
        return new CtStructuredData(new CtDataType[] { new CtInt32(group.getEncryptionGroupID()),
                NItoMcConverter.fromString(group.getEncryptionGroupType() == null ? null : group.getEncryptionGroupType().name()),
                NItoMcConverter.fromString(group.getKeyLabel()), NItoMcConverter.fromString(group.getSecondaryKeyLabel()),
                NItoMcConverter.fromString(group.getGroupProtocol() == null ? null : group.getGroupProtocol().name()) });
    }

    public CtStructuredData toRelabelEncryptionGroupAction(NIEncryptionGroupID group, String keyLabel,
            String secondaryKeyLabel, NIEncryptionGroupOption option, NIEncyptionGroupCertType certificateType,
            NIEncryptionGroupOption certificateOption) {
        // Fields: group number, key label, secondary key label, relabel option, certificate type
        // name, certificate option; null labels, types and options are sent as empty strings.
        return new CtStructuredData(new CtDataType[] { new CtInt32(group.getID()), NItoMcConverter.fromString(keyLabel),
                NItoMcConverter.fromString(secondaryKeyLabel), optionValue(option),
                NItoMcConverter.fromString(certificateType == null ? null : certificateType.name()),
                optionValue(certificateOption) });
    }

    /**
     * The option's value text, or an empty string for null, so callers may pass no option.
     */
    private static CtString optionValue(NIEncryptionGroupOption option) {
        return NItoMcConverter.fromString(option == null ? null : option.getValue());
    }

    /**
     * The output of the image's query actions: the encryption groups (a record each: number, type,
     * key label, secondary key label, key server protocol, state, recovery key state) and the
     * exported device certificate (the group number and the certificate's bytes). Any other action
     * name returns null.
     */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID essID)
            throws NIServerException {
        // Only the first response's records are read; with no responses the record list is empty,
        // so a query yields an empty result.
        CtStructuredData[] records = results.length == 0 ? new CtStructuredData[0] : results[0].getData();
        if (actionName.equals(Constants.RsrcAct.QUERY_ENCRYPTION_GROUPS)) {
            List groups = new ArrayList();
            for (int i = 0; i < records.length; i++) {
                CtStructuredData r = records[i];
                // Type and protocol text must be an exact enum name, so an empty or unknown field
                // throws IllegalArgumentException; the last constructor argument is passed as
                // null.
                groups.add(new NIEncryptionGroupImpl(new NIEncryptionGroupID(essID, NIfromMcConverter.toInteger(r.getData(0))),
                        NIEncryptionGroupType.valueOf(NIfromMcConverter.toString(r.getData(1))),
                        NIfromMcConverter.toString(r.getData(2)), NIfromMcConverter.toString(r.getData(3)),
                        NIKeyServerProtocol.valueOf(NIfromMcConverter.toString(r.getData(4))),
                        NIfromMcConverter.toInteger(r.getData(5)), NIfromMcConverter.toInteger(r.getData(6)), null));
            }
            return new NIQueryEncryptionGroupsResultImpl(groups, true, 0);
        }
        // Needs at least one record; with none, no later branch matches this name and the method
        // returns null. Field 1 must be a CtBinary, or ClassCastException is thrown.
        if (actionName.equals(Constants.RsrcAct.EXPORT_DEVICE_CERTIFICATE) && records.length > 0) {
            return new NIDeviceCertificateResultImpl(
                    new NIEncryptionGroupID(essID, NIfromMcConverter.toInteger(records[0].getData(0))), true, 0,
                    ((CtBinary) records[0].getData(1)).getData());
        }
        // Each record gives a feature key descriptor from fields 0 to 4; field 4 is parsed as a
        // double, so blank or non-numeric text throws NumberFormatException.
        if (actionName.equals(Constants.RsrcAct.QUERY_LIC_FEATURE_KEYS)) {
            NILICFeatureKeyDescriptor[] keys = new NILICFeatureKeyDescriptor[records.length];
            for (int i = 0; i < records.length; i++) {
                CtStructuredData r = records[i];
                keys[i] = new NILICFeatureKeyDescriptorImpl(NIfromMcConverter.toInteger(r.getData(0)),
                        NIfromMcConverter.toString(r.getData(1)), NIfromMcConverter.toInteger(r.getData(2)),
                        NIfromMcConverter.toInteger(r.getData(3)), Double.parseDouble(NIfromMcConverter.toString(r.getData(4))));
            }
            return new NIQueryLICFeatureKeysResultImpl(keys, true, 0);
        }
        // These two action names are literals not listed in Constants.RsrcAct; with no records the
        // value reads as 0.
        if (actionName.equals("getRsControls") || actionName.equals("queryERControls")) {
            // the control's value is the first field of the answer's first record
            return new NIQueryRsControlsResultImpl(true, 0, records.length == 0 ? 0 : NIfromMcConverter.toInteger(records[0].getData(0)));
        }
        // Reached for any other action name, and for a certificate export with no records.
        return null;
    }

    /**
     * Names the RMC class, its actions and its attributes; the attribute names are the keys
     * toResource reads and the name the select string uses.
     */
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssStorageFacilityImage";

        public interface RsrcAct {
            public static final String QUERY_ENCRYPTION_GROUPS = "queryEncryptionGroups";
            public static final String EXPORT_DEVICE_CERTIFICATE = "exportDeviceCertificate";
            public static final String QUERY_LIC_FEATURE_KEYS = "queryLICFeatureKeys";
            public static final String INSTALL_LIC_FEATURE_KEY = "installLICFeatureKey";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String WWNN = "worldWideNodeName";
            public static final String USER_NAME = "userName";
            public static final String NOTES = "notes";
            public static final String ESSNET_CS_ENABLED = "essNetCSEnabled";
            public static final String ESSNET_CS_ALL_VOLUMES = "essNetCSAllVolumes";
            public static final String ESSNET_CS_VOLUME_GROUP = "essNetCSVolumeGroup";
            public static final String STATE = "state";
            public static final String TARGET_STATE = "targetState";
            public static final String NUM_ENCRYPTION_GROUPS = "numEncryptionGroupsSupported";
            public static final String ZHYPERLINK_READ = "zHyperLinkReadStatus";
            public static final String ZHYPERLINK_WRITE = "zHyperLinkWriteStatus";
            public static final String BUNDLE_VERSION = "bundleVersion";
            public static final String SMART_TIER_AUTO_DATA_MODE = "smartTierAutoDataMode";
            public static final String SMART_TIER_MODE = "smartTierMode";
            public static final String SMART_TIER_MONITORING_MODE = "smartTierMonitoringMode";
            public static final String IOPM_MODE = "ioPriorityManagementMode";
            public static final String MIRROR_COORDINATION_MODE = "mirrorCoordinationMode";
            public static final String FLASH_REPLICATION = "flashReplication";
            public static final String SSD_RAID10 = "ssdRaid10Switch";
            public static final String NL_RAID10 = "nearLineRaid10Switch";
            public static final String SSD_RAID6 = "ssdRaid6Switch";
            public static final String SPACE_RESERVATION = "spaceReservation";
            public static final String ALLOCATION_ORDER = "allocationOrder";
            public static final String SOLID_STATE_DRIVES = "solidStateDrives";
            public static final String NEARLINE_SAS_DRIVES = "nearLineSASDrives";
            public static final String NEARLINE_SATA_DRIVES = "nearLineSATADrives";
            public static final String FIBRE_CHANNEL_DRIVES = "fibreChannelDrives";
            public static final String RAID5_LARGE_CAPACITY = "raid5LargeCapacity";
            public static final String PES_PRIORITY = "predictiveErrorScreeningPriority";
            public static final String SSD_PREDICTED_FAILURE_AVOIDANCE = "ssdPredictedFailureAvoidance";
            public static final String RAID5_MANUFACTURING = "raid5Manufacturing";
            public static final String RAID5_RPQ = "raid5Rpq";
        }
    }

    /** The software PIDs installed on the storage image; none when it is not known. */
    public static List<NISoftwarePID> extractSoftwarePIDs(NIESS ess) {
        // Also covers null, since instanceof is false for null.
        if (!(ess instanceof NIESSImpl)) {
            return new ArrayList<NISoftwarePID>();
        }
        // The PIDs are copied into a new ArrayList, so the caller gets a list it may resize; a
        // list from Arrays.asList alone has a fixed size.
        return new ArrayList<NISoftwarePID>(Arrays.asList(((NIESSImpl) ess).getSoftwarePIDs()));
    }
}
