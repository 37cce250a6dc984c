/*
 * Models an ESS800 storage system. The box identifier is derived from the ESS800 control unit
 * type, through its device constant and an ESS name built with the serial, while serial and name
 * pass to StorageSystem as given.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.replication.util.ElementIDUtils;

/**
 * A ESS800, known by the serial of its box.
 */
public class ESS800 extends StorageSystem {

    private static final long serialVersionUID = 1L;

    public ESS800(String serial, String name) {
        super(buildBoxIdentifier(ESSECConstants.deviceTypeConstant(StorageSystemType.ESS800.getCUType()),
            ElementIDUtils.buildESSName(StorageSystemType.ESS800.getCUType(), serial)), serial, name);
    }

    @Override
    public StorageSystemType getStorageSystemType() {
        return StorageSystemType.ESS800;
    }
}
