package com.ibm.storage.ess.ni.option.config;

/**
 * Device type Unknown.
 */
public class NIDeviceTypeUnknown extends NIDeviceType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDeviceTypeUnknown Option = new NIDeviceTypeUnknown();

    private NIDeviceTypeUnknown() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Unknown";
    }
}
