package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type FixedBlockBase.
 */
public class NIVolumeTypeFixedBlockBase extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeFixedBlockBase Option = new NIVolumeTypeFixedBlockBase();

    private NIVolumeTypeFixedBlockBase() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FixedBlockBase";
    }
}
