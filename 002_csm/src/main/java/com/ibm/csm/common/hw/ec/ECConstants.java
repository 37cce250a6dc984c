package com.ibm.csm.common.hw.ec;

/**
 * The names the element catalog uses for the categories of its elements (storage box, volume)
 * and the separator of the parts of an element id, common to all device types.
 */
public class ECConstants {

    protected static final String SEPARATOR = ":";

    protected static final String BOX = "BOX";

    protected static final String VOLUME = "VOL";

    public static String stringSeparator() {
        return SEPARATOR;
    }

    public static String deviceBoxConstant() {
        return BOX;
    }

    public static String volumeConstant() {
        return VOLUME;
    }
}
