package com.ibm.storage.ess.ni.option.config;

/**
 * Volume data type Block520UnprotectedVarSize.
 */
public class NIDataTypeBlock520UnprotectedVarSize extends NIDataType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDataTypeBlock520UnprotectedVarSize Option = new NIDataTypeBlock520UnprotectedVarSize();

    private NIDataTypeBlock520UnprotectedVarSize() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Block520UnprotectedVarSize";
    }
}
