package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type 3390.
 */
public class NIDataType3390 extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataType3390 Option = new NIDataType3390();

    private NIDataType3390() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "3390";
    }
}
