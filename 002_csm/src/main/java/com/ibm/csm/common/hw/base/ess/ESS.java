package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;

/**
 * The ESS family box an element (box, LSS or volume) id names.
 */
public class ESS implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String boxName;

    /** Reads the box name from a box id (type:BOX:name) or an LSS or volume id (type:name:...). */
    public ESS(String elementID) {
        String[] parts = elementID.split(StorageIdentification.SEPARATOR);
        if (parts.length > 2 && ESSECConstants.deviceBoxConstant().equals(parts[1])) {
            boxName = parts[2];
        } else {
            boxName = parts.length > 1 ? parts[1] : elementID;
        }
    }

    public String getBoxName() {
        return boxName;
    }
}
