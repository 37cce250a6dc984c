package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block520Protected.
 */
public class NIDataTypeBlock520Protected extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock520Protected Option = new NIDataTypeBlock520Protected();

    private NIDataTypeBlock520Protected() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block520Protected";
    }
}
