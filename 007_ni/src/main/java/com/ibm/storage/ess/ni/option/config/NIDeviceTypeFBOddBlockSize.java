package com.ibm.storage.ess.ni.option.config;

/**
 * Device type FBOddBlockSize.
 */
public class NIDeviceTypeFBOddBlockSize extends NIDeviceType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDeviceTypeFBOddBlockSize Option = new NIDeviceTypeFBOddBlockSize();

    private NIDeviceTypeFBOddBlockSize() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FBOddBlockSize";
    }
}
