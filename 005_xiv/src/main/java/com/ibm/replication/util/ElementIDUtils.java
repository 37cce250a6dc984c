package com.ibm.replication.util;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;

/**
 * Builds the names and element ids of ESS boxes and their LSSs.
 */
public final class ElementIDUtils {

    private ElementIDUtils() {
    }

    /**
     * @return the box name of a control unit type and serial, e.g. "2107.12345"
     */
    public static String buildESSName(String cuType, String serial) {
        return cuType + "." + serial;
    }

    /**
     * @return the element id of an LSS, its number as two upper-case hex digits, e.g.
     *         "DS8000:2107.12345:LSS:0A"; "" for a null box name
     */
    public static String buildLSSElementId(String essName, int lss) {
        if (essName == null) {
            return "";
        }
        return ESSECConstants.deviceTypeConstant(ESSVolumeIdentification.getESSMachineType(essName))
            + StorageIdentification.SEPARATOR + essName + StorageIdentification.SEPARATOR
            + ESSECConstants.lssConstant() + StorageIdentification.SEPARATOR
            + zeroFillString(Integer.toString(lss, 16), 2).toUpperCase();
    }

    /**
     * Pads the text with leading zeros to the length; longer text is kept whole.
     */
    public static String zeroFillString(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /**
     * The control unit type of the machine type code a box reports in its path data: the last two
     * digits of the type, in BCD (0x05 is 2105, 0x50 is 1750, 0x07 is 2107).
     *
     * @return the type, or "UNKNOWN"
     */
    public static String getCUTypeAsString(int machineType) {
        switch (machineType) {
            case 0x05:
                return "2105";
            case 0x50:
                return "1750";
            case 0x07:
                return "2107";
            default:
                return "UNKNOWN";
        }
    }
}
