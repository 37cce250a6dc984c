package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type CKDSingleCuAlias.
 */
public class NIVolumeTypeCKDSingleCuAlias extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeCKDSingleCuAlias Option = new NIVolumeTypeCKDSingleCuAlias();

    private NIVolumeTypeCKDSingleCuAlias() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKDSingleCuAlias";
    }
}
