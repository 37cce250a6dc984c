/*
 * Takes the box name and LSS number out of an LSS or volume element id.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

import com.ibm.csm.common.hw.base.StorageIdentification;

/**
 * The LSS an LSS or volume element id (type:box:LSS:HH or type:box:VOL:HHVV) names.
 */
public class LSS implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String boxName;

    private final int lssNum;

    public LSS(String elementID) {
        // The box name is field 1, and the LSS is the first two hex digits of field 3; e.g.
        // "DS8000:2107.12345:VOL:0A1F" gives box "2107.12345" and LSS 10.
        String[] parts = elementID.split(StorageIdentification.SEPARATOR);
        boxName = parts[1];
        lssNum = Integer.parseInt(parts[3].substring(0, 2), 16);
    }

    public String getBoxName() {
        return boxName;
    }

    public int getLSSNum() {
        return lssNum;
    }
}
