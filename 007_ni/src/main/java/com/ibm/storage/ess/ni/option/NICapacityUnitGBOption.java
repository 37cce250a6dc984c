package com.ibm.storage.ess.ni.option;

/**
 * Capacities in gigabytes.
 */
public class NICapacityUnitGBOption extends NICapacityUnitOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NICapacityUnitGBOption OPTION = new NICapacityUnitGBOption();

    private NICapacityUnitGBOption() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "GB";
    }
}
