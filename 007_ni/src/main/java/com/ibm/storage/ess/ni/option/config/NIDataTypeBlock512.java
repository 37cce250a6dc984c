package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block512.
 */
public class NIDataTypeBlock512 extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock512 Option = new NIDataTypeBlock512();

    private NIDataTypeBlock512() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block512";
    }
}
