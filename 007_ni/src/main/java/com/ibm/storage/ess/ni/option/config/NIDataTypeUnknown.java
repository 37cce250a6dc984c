package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Unknown.
 */
public class NIDataTypeUnknown extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeUnknown Option = new NIDataTypeUnknown();

    private NIDataTypeUnknown() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Unknown";
    }
}
