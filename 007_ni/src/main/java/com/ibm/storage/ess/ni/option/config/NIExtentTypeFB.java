package com.ibm.storage.ess.ni.option.config;

/**
 * Fixed block extents.
 */
public class NIExtentTypeFB extends NIExtentType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIExtentTypeFB Option = new NIExtentTypeFB();

    private NIExtentTypeFB() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FB";
    }
}
