package com.ibm.storage.ess.ni.option.config;

/**
 * Device type FB.
 */
public class NIDeviceTypeFB extends NIDeviceType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDeviceTypeFB Option = new NIDeviceTypeFB();

    private NIDeviceTypeFB() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FB";
    }
}
