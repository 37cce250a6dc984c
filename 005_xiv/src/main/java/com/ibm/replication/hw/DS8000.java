/*
 * Models a DS8000 storage system. Its box identifier joins the DS8000 control unit type's device
 * constant with the ESS name built from that type and the serial, so the same serial always yields
 * the same identifier.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.replication.util.ElementIDUtils;

/**
 * A DS8000, known by the serial of its box.
 */
public class DS8000 extends StorageSystem {

    private static final long serialVersionUID = 1L;

    public DS8000(String serial, String name) {
        super(buildBoxIdentifier(ESSECConstants.deviceTypeConstant(StorageSystemType.DS8000.getCUType()),
            ElementIDUtils.buildESSName(StorageSystemType.DS8000.getCUType(), serial)), serial, name);
    }

    @Override
    public StorageSystemType getStorageSystemType() {
        return StorageSystemType.DS8000;
    }
}
