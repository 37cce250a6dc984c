package com.ibm.csm.common.hw.ec.xiv;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element catalog names of the XIV family (XIV and FlashSystem A9000).
 */
public class XIVECConstants extends ECConstants {

    private static final String XIV = "XIV";

    /** The specific type of every XIV family element. */
    public static String deviceSpecificTypeConstant() {
        return XIV;
    }

    public static String deviceTypeConstant() {
        return XIV;
    }

    public static String deviceTypeConstantFlashSystemA9000() {
        return "A9000";
    }

    public static String poolConstant() {
        return "POOL";
    }
}
