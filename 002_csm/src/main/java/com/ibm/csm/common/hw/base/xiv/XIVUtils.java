package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

/**
 * Tells the device types and the element ids of the XIV family (XIV, FlashSystem A9000) from the
 * others; the comparison ignores case.
 */
public final class XIVUtils {

    private XIVUtils() {
    }

    public static boolean isXIVStorageSystemType(String type) {
        return XIVECConstants.deviceTypeConstant().equalsIgnoreCase(type)
                || XIVECConstants.deviceTypeConstantFlashSystemA9000().equalsIgnoreCase(type);
    }

    /** The product id (device type) of an element id: its first part. */
    public static String getProductIDFromElementID(String elementID) {
        int end = elementID.indexOf(StorageIdentification.SEPARATOR);
        return end < 0 ? elementID : elementID.substring(0, end);
    }

    public static boolean isXIVEntity(String elementID) {
        return elementID != null && isXIVStorageSystemType(getProductIDFromElementID(elementID));
    }
}
