package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type CKDCrossCUAlias.
 */
public class NIVolumeTypeCKDCrossCUAlias extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeCKDCrossCUAlias Option = new NIVolumeTypeCKDCrossCUAlias();

    private NIVolumeTypeCKDCrossCUAlias() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKDCrossCUAlias";
    }
}
