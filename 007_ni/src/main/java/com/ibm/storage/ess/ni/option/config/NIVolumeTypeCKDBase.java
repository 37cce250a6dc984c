package com.ibm.storage.ess.ni.option.config;

/**
 * Volume type CKDBase.
 */
public class NIVolumeTypeCKDBase extends NIVolumeType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeTypeCKDBase Option = new NIVolumeTypeCKDBase();

    private NIVolumeTypeCKDBase() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKDBase";
    }
}
