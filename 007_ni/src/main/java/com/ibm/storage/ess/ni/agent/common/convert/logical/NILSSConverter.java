/*
 * Reads IBM.EssLogicalSubsystem attributes into an NILSSImpl and its NILSSID, writes an LSS as
 * create or modify attributes, builds select strings by LSS number or by device type, and reads
 * the cooperative caching query into a result. The LSS number and subsystem ID travel as hex
 * strings: toResourceID parses them, and the write side formats them, with the LSS number
 * formatted by NItoMcConverter.fromLSSID. toResource builds a map only for the device type and
 * gets the identity from toResourceID, which scans the array itself.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtBinary;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeUnknown;
import com.ibm.storage.ess.ni.resource.NILSSImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts logical subsystems between NI objects and the attribute arrays, select strings and
 * action data used for the IBM.EssLogicalSubsystem resource class. An LSS is known by its number
 * (two hex digits) and its subsystem ID; its device type is CKD or FB.
 */
public class NILSSConverter implements NIResourceCreationConverter, NIResourceModificationConverter,
        NIResourceQueryActionConverter {

    /**
     * Only toResource writes to this logger, and only when it gets a null array.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NILSSConverter.class);

    public NIResource toResource(McAttribute[] returnedAttributes) throws NIServerException {
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the NILSS.");
            throw new NIServerException(1, "Attributes were null while querying the NILSS.");
        }
        // Only the device type is read from this map; the identity is parsed from the same array
        // by toResourceID.
        Hashtable<String, CtDataType> attrs = new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            attrs.put(returnedAttributes[i].getName(), returnedAttributes[i].getValue());
        }
        return new NILSSImpl((NILSSID) toResourceID(returnedAttributes),
                toDeviceType(NIfromMcConverter.toString(attrs.get(Constants.Attr.DEVICE_TYPE))));
    }

    public NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException {
        // Scans the attributes in order, so a repeated name keeps its last value and other names
        // are skipped. A missing subsystem ID stays 0 and a missing image stays null. Only a
        // missing LSS number is an error, thrown with code 1.
        String ess = null;
        String lss = null;
        int ssid = 0;
        for (int i = 0; i < returnedAttributes.length; i++) {
            String name = returnedAttributes[i].getName();
            if (name.equals(Constants.Attr.SFI_MTMS)) {
                ess = NIfromMcConverter.toString(returnedAttributes[i].getValue());
            } else if (name.equals(Constants.Attr.LSS)) {
                lss = NIfromMcConverter.toString(returnedAttributes[i].getValue());
            } else if (name.equals(Constants.Attr.SSID)) {
                ssid = NIfromMcConverter.toIntfromHexString(returnedAttributes[i].getValue());
            }
        }
        if (lss == null) {
            throw new NIServerException(1, "The LSS number is missing.");
        }
        // The LSS number is parsed as hex; for example, "1a" gives 26, and text that is not hex
        // makes parseInt throw NumberFormatException.
        return new NILSSID(new NIESSID(ess), Integer.parseInt(lss, 16), ssid);
    }

    /**
     * The value is compared with the CKD option value first, then the FB one. Anything else, null
     * included, gives the unknown type instead of an error.
     */
    private static NIDeviceType toDeviceType(String value) {
        if (NIDeviceTypeCKD.Option.getValue().equals(value)) {
            return NIDeviceTypeCKD.Option;
        }
        if (NIDeviceTypeFB.Option.getValue().equals(value)) {
            return NIDeviceTypeFB.Option;
        }
        return NIDeviceTypeUnknown.Option;
    }

    public McAttribute[] toMcAttributes_forCreate(NIResource nir) throws NIServerException {
        NILSS lss = (NILSS) nir;
        NILSSID id = (NILSSID) lss.getID();
        // The subsystem ID is written as at least four lowercase hex digits; for example, 0x2a
        // becomes "002a", and 0x12345 keeps all five digits.
        return new McAttribute[] {
                new McAttribute(Constants.Attr.SFI_MTMS, new CtString(String.valueOf(id.getESS()))),
                new McAttribute(Constants.Attr.LSS, 0, NItoMcConverter.fromLSSID(id)),
                new McAttribute(Constants.Attr.SSID, 0, new CtString(String.format("%04x", id.getSSID()))),
                new McAttribute(Constants.Attr.DEVICE_TYPE, 0, NItoMcConverter.fromString(lss.getDeviceType().getValue())) };
    }

    /** Only the subsystem ID of an LSS changes. */
    public McAttribute[] toMcAttributes_forModify(NIResource nir) throws NIServerException {
        // The new subsystem ID is taken from the resource's ID, so that ID must already hold the
        // value to set.
        NILSSID id = (NILSSID) nir.getID();
        return new McAttribute[] { new McAttribute(Constants.Attr.SSID, 0,
                new CtString(String.format("%04x", id.getSSID()))) };
    }

    public String toSelectString(NIResourceID id) throws NIServerException {
        if (!(id instanceof NILSSID)) {
            throw new NIServerException(2, "Not an LSS ID: " + id);
        }
        // The number is written in the form fromLSSID gives and wrapped in double quotes, because
        // the LSS attribute is read back as a string. Any other ID type, null included, is
        // rejected with code 2.
        return Constants.Attr.LSS + "==\"" + NItoMcConverter.fromLSSID((NILSSID) id).getData() + "\"";
    }

    public String toSelectStringWithDeviceType(NIDeviceType type) {
        // Selects by device type, with the option's value in double quotes; type must not be null,
        // since its value is read.
        return Constants.Attr.DEVICE_TYPE + "==\"" + type.getValue() + "\"";
    }

    /** The cooperative caching bit map of an LSS: one bit a volume, in an NIByteArray. */
    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID destESSID)
            throws NIServerException {
        // Any other action name gives null before the responses are touched.
        if (!actionName.equals(Constants.RsrcAct.QUERY_COOPERATIVE_CACHING_ENABLED)) {
            return null;
        }
        // The list holds at most one NIByteArray, taken from the first field of the first record
        // of the first response and only if that field is binary. Otherwise the result carries an
        // empty list.
        List bitmaps = new ArrayList();
        if (results.length > 0 && results[0].getData().length > 0) {
            CtDataType bitmap = results[0].getData()[0].getData(0);
            if (bitmap instanceof CtBinary) {
                bitmaps.add(new NIByteArray(((CtBinary) bitmap).getData()));
            }
        }
        return new NIConfigQueryResultImpl(bitmaps, true, 0);
    }

    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssLogicalSubsystem";

        public interface RsrcAct {
            /**
             * This is the only action convertQueryAction handles.
             */
            public static final String QUERY_COOPERATIVE_CACHING_ENABLED = "queryCooperativeCachingEnabled";
        }

        public interface Attr {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String LSS = "logicalSubsystem";
            public static final String SSID = "subsystemIdentifier";
            public static final String DEVICE_TYPE = "deviceType";
        }
    }
}
