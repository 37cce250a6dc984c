package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type 3380.
 */
public class NIDataType3380 extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataType3380 Option = new NIDataType3380();

    private NIDataType3380() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "3380";
    }
}
