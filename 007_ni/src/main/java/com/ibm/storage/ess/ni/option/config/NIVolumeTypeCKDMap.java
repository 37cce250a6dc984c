package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type CKDMap.
 */
public class NIVolumeTypeCKDMap extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeCKDMap Option = new NIVolumeTypeCKDMap();

    private NIVolumeTypeCKDMap() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKDMap";
    }
}
