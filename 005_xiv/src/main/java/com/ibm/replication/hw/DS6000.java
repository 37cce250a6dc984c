/*
 * Models a DS6000 storage system. Its box identifier is built from the device constant of the
 * DS6000 control unit type and an ESS name made from that type and the serial; the serial and
 * display name go to StorageSystem unchanged.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.replication.util.ElementIDUtils;

/**
 * A DS6000, known by the serial of its box.
 */
public class DS6000 extends StorageSystem {

    private static final long serialVersionUID = 1L;

    public DS6000(String serial, String name) {
        super(buildBoxIdentifier(ESSECConstants.deviceTypeConstant(StorageSystemType.DS6000.getCUType()),
            ElementIDUtils.buildESSName(StorageSystemType.DS6000.getCUType(), serial)), serial, name);
    }

    @Override
    public StorageSystemType getStorageSystemType() {
        return StorageSystemType.DS6000;
    }
}
