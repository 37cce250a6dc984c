package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block520Unprotected.
 */
public class NIDataTypeBlock520Unprotected extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock520Unprotected Option = new NIDataTypeBlock520Unprotected();

    private NIDataTypeBlock520Unprotected() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block520Unprotected";
    }
}
