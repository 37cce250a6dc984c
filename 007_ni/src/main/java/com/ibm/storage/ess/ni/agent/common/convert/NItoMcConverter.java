package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIFabricTopology;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

/**
 * Writes NI values as RMC attribute values and action inputs: a volume as its four hex digits
 * (LSS and volume number), an LSS as its two, a volume type, data type or port topology as the
 * code that {@link NIOptionConverter} reads back.
 */
public final class NItoMcConverter {
    /** The highest option code looked up. */
    private static final int MAX_OPTION_CODE = 255;

    private NItoMcConverter() {
    }

    public static CtInt32 fromInt(int value) {
        return new CtInt32(value);
    }

    public static CtString fromString(String value) {
        return new CtString(value == null ? "" : value);
    }

    public static CtArray fromStringArray(String[] values) {
        CtDataType[] elements = new CtDataType[values == null ? 0 : values.length];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = fromString(values[i]);
        }
        return new CtArray(elements);
    }

    /** A capacity does not fit in 32 bits, so it goes as decimal text. */
    public static CtString fromRequestedCapacity(long capacity) {
        return new CtString(Long.toString(capacity));
    }

    public static CtString fromLSSID(NILSSID lss) {
        return new CtString(String.format("%02x", lss.getLSSNumber()));
    }

    public static CtString fromVolumeID(NIVolumeID volume) {
        return new CtString(String.format("%02x%02x", volume.getLSS().getLSSNumber(), volume.getVolNumber()));
    }

    public static CtInt32 fromVolumeGroupID(NIVolumeGroupID group) {
        return new CtInt32(group.getVolumeGroupNumber());
    }

    public static CtInt32 fromVolumeType(NIVolumeType type) {
        for (int code = 0; code <= MAX_OPTION_CODE; code++) {
            if (type.equals(NIOptionConverter.toNIVolumeType(code))) {
                return new CtInt32(code);
            }
        }
        throw new IllegalArgumentException("no code for volume type " + type);
    }

    public static CtInt32 fromDataType(NIDataType type) {
        for (int code = 0; code <= MAX_OPTION_CODE; code++) {
            if (type.equals(NIOptionConverter.toNIDataType(code))) {
                return new CtInt32(code);
            }
        }
        throw new IllegalArgumentException("no code for data type " + type);
    }

    public static CtInt32 fromTopology(NIFabricTopology topology) {
        for (int code = 0; code <= MAX_OPTION_CODE; code++) {
            if (NIOptionConverter.toNIFabricTopology(code).equals(topology)) {
                return new CtInt32(code);
            }
        }
        throw new IllegalArgumentException("no code for topology " + topology);
    }

    /**
     * The input of a volume group's changeVolumeMap action: the volumes by their LUN (their place
     * in the array), whether to wait for the volumes to be idle, the window in which they count as
     * idle, and the volumes to take out of the map.
     */
    public static CtStructuredData toChangeVolumeMap(NIVolumeID[] volumes, boolean safe, int lastIOWindow,
            NIVolumeID[] removed) {
        CtDataType[] map = new CtDataType[volumes == null ? 0 : volumes.length];
        for (int i = 0; i < map.length; i++) {
            map[i] = new CtString(Integer.toHexString(i) + ":" + fromVolumeID(volumes[i]).getData());
        }
        return new CtStructuredData(new CtDataType[] { new CtArray(map), new CtInt32(safe ? 1 : 0),
                new CtInt32(lastIOWindow), volumeArray(removed) });
    }

    /** The input of a volume group's changeVolumeMask action: as the map, the volumes without LUNs. */
    public static CtStructuredData toChangeVolumeMask(NIVolumeID[] volumes, boolean safe, int lastIOWindow,
            NIVolumeID[] removed) {
        return new CtStructuredData(new CtDataType[] { volumeArray(volumes), new CtInt32(safe ? 1 : 0),
                new CtInt32(lastIOWindow), volumeArray(removed) });
    }

    private static CtArray volumeArray(NIVolumeID[] volumes) {
        CtDataType[] elements = new CtDataType[volumes == null ? 0 : volumes.length];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = fromVolumeID(volumes[i]);
        }
        return new CtArray(elements);
    }
}
