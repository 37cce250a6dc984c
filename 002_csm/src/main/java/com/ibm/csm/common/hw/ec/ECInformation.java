package com.ibm.csm.common.hw.ec;

import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;

/**
 * The settings of the element catalog (the ElementCatalog properties file) that the hardware
 * layer needs to populate it, with the key the hardware layer passes along for them.
 */
public class ECInformation {

    private final PropertyReader properties;

    private final byte[] key;

    /**
     * @throws PropertyException if the element catalog properties file cannot be read
     */
    public ECInformation(byte[] key) throws PropertyException {
        this.properties = new PropertyReader("ElementCatalog");
        this.key = key == null ? null : key.clone();
    }
}
