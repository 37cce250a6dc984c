package com.ibm.storage.ess.ni.option;

/**
 * Capacities in megabytes.
 */
public class NICapacityUnitMBOption extends NICapacityUnitOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NICapacityUnitMBOption OPTION = new NICapacityUnitMBOption();

    private NICapacityUnitMBOption() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "MB";
    }
}
