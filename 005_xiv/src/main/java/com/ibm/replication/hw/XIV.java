package com.ibm.replication.hw;

import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

/**
 * An xiv storage system, known by its serial and product id.
 */
public class XIV extends StorageSystem {

    private static final long serialVersionUID = 1L;

    private final String productID;

    public XIV(String serial, String name, String productID) {
        super(buildIdentifierFromSerial(serial, productID), serial, name);
        this.productID = productID;
    }

    /**
     * The element id of an xiv box; the product id is the device type, "XIV" when unknown.
     */
    public static String buildIdentifierFromSerial(String serial, String productID) {
        return buildBoxIdentifier(productID == null ? XIVECConstants.deviceTypeConstant() : productID, serial);
    }

    public String getProductID() {
        return productID;
    }

    /** The configuration of this box's connections, named by its serial. */
    public XIVServerConfig getXIVServerConfig() {
        return XIVServerConfig.constructXIVServerConfig(this);
    }

    @Override
    public StorageSystemType getStorageSystemType() {
        return StorageSystemType.XIV;
    }
}
