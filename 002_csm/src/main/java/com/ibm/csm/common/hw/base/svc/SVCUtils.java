package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * Tells the device types and the element ids of the SVC family from the others.
 */
public final class SVCUtils {

    private SVCUtils() {
    }

    public static String getDefaultSVCType() {
        return SVCECConstants.deviceTypeConstantDefault();
    }

    /** Whether the device type (e.g. "SVC", "STORWIZE-V7000") is one of the SVC family. */
    public static boolean isSVCDeviceType(String deviceType) {
        return deviceType != null && SVCECConstants.deviceTypeConstants().contains(deviceType);
    }

    /** The device type of an element id: its first part. */
    public static String getSVCTypeFromElementID(String elementID) {
        int end = elementID.indexOf(StorageIdentification.SEPARATOR);
        return end < 0 ? elementID : elementID.substring(0, end);
    }

    /** Whether an element id names an element (cluster, I/O group, vdisk) of the SVC family. */
    public static boolean isSVCEntity(String elementID) {
        return elementID != null && isSVCDeviceType(getSVCTypeFromElementID(elementID));
    }
}
