package com.ibm.storage.ess.ni.option.config;

/**
 * Device type CKD.
 */
public class NIDeviceTypeCKD extends NIDeviceType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDeviceTypeCKD Option = new NIDeviceTypeCKD();

    private NIDeviceTypeCKD() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKD";
    }
}
