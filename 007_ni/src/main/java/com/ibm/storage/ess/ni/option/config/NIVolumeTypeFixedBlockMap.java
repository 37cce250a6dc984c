package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type FixedBlockMap.
 */
public class NIVolumeTypeFixedBlockMap extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeFixedBlockMap Option = new NIVolumeTypeFixedBlockMap();

    private NIVolumeTypeFixedBlockMap() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FixedBlockMap";
    }
}
