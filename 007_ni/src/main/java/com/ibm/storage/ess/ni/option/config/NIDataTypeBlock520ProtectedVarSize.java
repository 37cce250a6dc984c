package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block520ProtectedVarSize.
 */
public class NIDataTypeBlock520ProtectedVarSize extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock520ProtectedVarSize Option = new NIDataTypeBlock520ProtectedVarSize();

    private NIDataTypeBlock520ProtectedVarSize() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block520ProtectedVarSize";
    }
}
