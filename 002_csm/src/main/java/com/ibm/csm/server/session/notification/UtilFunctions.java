package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;

/**
 * Helpers of the alert notification for addresses and element ids.
 */
public class UtilFunctions {

    private UtilFunctions() {
    }

    /**
     * @return true for a dotted IPv4 address (four numbers 0-255)
     */
    public static boolean isIPv4Address(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the element id of the box of a subsystem (type:box:LSS:nn gives type:BOX:box); any
     *         other id as it is
     */
    public static String getBoxName(String elementid) {
        if (elementid == null) {
            return null;
        }
        String[] parts = elementid.split(StorageIdentification.SEPARATOR);
        if (parts.length >= 4 && ESSECConstants.lssConstant().equals(parts[2])) {
            return parts[0] + StorageIdentification.SEPARATOR + ECConstants.deviceBoxConstant()
                    + StorageIdentification.SEPARATOR + parts[1];
        }
        return elementid;
    }
}
