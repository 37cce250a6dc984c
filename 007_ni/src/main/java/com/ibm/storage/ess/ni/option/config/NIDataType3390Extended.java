package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type 3390Extended.
 */
public class NIDataType3390Extended extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataType3390Extended Option = new NIDataType3390Extended();

    private NIDataType3390Extended() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "3390Extended";
    }
}
