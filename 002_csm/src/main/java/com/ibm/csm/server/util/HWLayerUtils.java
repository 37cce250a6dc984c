package com.ibm.csm.server.util;

import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;

/**
 * Converts between the name of a storage box in the hardware layer (its element ID, such as
 * DS8000:BOX:2107.75ABC12) and its ESS name (2107.75ABC12).
 */
public final class HWLayerUtils {

    private HWLayerUtils() {
    }

    /** The ESS name that follows the box part of the element ID; a name without it is returned as it is. */
    public static String boxNameToESSName(String boxName) {
        String box = ":" + ECConstants.deviceBoxConstant() + ":";
        int index = boxName.indexOf(box);
        return index < 0 ? boxName : boxName.substring(index + box.length());
    }

    public static String essNameToBoxName(String essName) {
        return ESSElementCreator.getEssElementID(essName);
    }
}
