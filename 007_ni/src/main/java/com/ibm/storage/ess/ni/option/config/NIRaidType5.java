package com.ibm.storage.ess.ni.option.config;

/**
 * RAID 5.
 */
public class NIRaidType5 extends NIRaidType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIRaidType5 Option = new NIRaidType5();

    private NIRaidType5() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "RAID5";
    }
}
