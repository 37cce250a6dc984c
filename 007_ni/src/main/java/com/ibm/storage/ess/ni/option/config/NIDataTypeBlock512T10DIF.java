package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block512T10DIF.
 */
public class NIDataTypeBlock512T10DIF extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock512T10DIF Option = new NIDataTypeBlock512T10DIF();

    private NIDataTypeBlock512T10DIF() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block512T10DIF";
    }
}
