package com.ibm.csm.common.hw.ec.ess;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element catalog names of the ESS family (ESS, DS6000, DS8000). The device type of an element id
 * is taken from the machine type of the box: 2105 is an ESS, 1750 a DS6000, 2107 (and any later
 * machine type) a DS8000.
 */
public class ESSECConstants extends ECConstants {

    private static final String ESS = "ESS";

    private static final String LSS = "LSS";

    /** The specific type of every ESS family element. */
    public static String deviceTypeConstant() {
        return ESS;
    }

    /** The device type of a box of the given machine type ("2105", "1750", "2107"). */
    public static String deviceTypeConstant(String machineType) {
        if ("2105".equals(machineType)) {
            return ESS;
        }
        if ("1750".equals(machineType)) {
            return "DS6000";
        }
        return "DS8000";
    }

    public static String lssConstant() {
        return LSS;
    }
}
