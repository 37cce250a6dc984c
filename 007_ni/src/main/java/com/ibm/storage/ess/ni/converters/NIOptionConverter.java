package com.ibm.storage.ess.ni.converters;

import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIDataType3380;
import com.ibm.storage.ess.ni.option.config.NIDataType3390;
import com.ibm.storage.ess.ni.option.config.NIDataType3390Extended;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512T10DIF;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeUnknown;
import com.ibm.storage.ess.ni.option.config.NIESSState;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIExtentTypeFB;
import com.ibm.storage.ess.ni.option.config.NIFabricTopology;
import com.ibm.storage.ess.ni.option.config.NIFabricTopologyUnknown;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDBase;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDCrossCUAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDMap;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDSingleCuAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockMap;

/**
 * Turns the integer codes that the storage server reports into the option objects. A code is the
 * position of its option in the lists below; a code outside a list gives the list's unknown
 * option, or null where the list has none.
 */
public class NIOptionConverter {
    private static final NIVolumeType[] VOLUME_TYPES = {NIVolumeTypeFixedBlockBase.Option,
        NIVolumeTypeFixedBlockMap.Option, NIVolumeTypeCKDBase.Option, NIVolumeTypeCKDMap.Option,
        NIVolumeTypeCKDSingleCuAlias.Option, NIVolumeTypeCKDCrossCUAlias.Option};

    private static final NIDataType[] DATA_TYPES = {NIDataType3380.Option, NIDataType3390.Option,
        NIDataType3390Extended.Option, NIDataTypeBlock512.Option, NIDataTypeBlock512T10DIF.Option,
        NIDataTypeBlock520Protected.Option, NIDataTypeBlock520Unprotected.Option,
        NIDataTypeBlock520ProtectedVarSize.Option, NIDataTypeBlock520UnprotectedVarSize.Option};

    private NIOptionConverter() {
    }

    public static NIVolumeType toNIVolumeType(int code) {
        return code >= 0 && code < VOLUME_TYPES.length ? VOLUME_TYPES[code] : null;
    }

    public static NIDataType toNIDataType(int code) {
        return code >= 0 && code < DATA_TYPES.length ? DATA_TYPES[code] : NIDataTypeUnknown.Option;
    }

    /** Fixed block is the one extent type known here. */
    public static NIExtentType toNIExtentType(int code) {
        return code == 0 ? NIExtentTypeFB.Option : null;
    }

    /** No topology but the unknown one is known here. */
    public static NIFabricTopology toNIFabricTopology(int code) {
        return NIFabricTopologyUnknown.Option;
    }

    public static NIESSState toNIESSState(int code) {
        return new NIESSState(code);
    }
}
