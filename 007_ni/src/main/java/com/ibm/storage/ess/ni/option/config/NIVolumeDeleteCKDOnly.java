package com.ibm.storage.ess.ni.option.config;

/**
 * Deletes only CKD volumes.
 */
public class NIVolumeDeleteCKDOnly extends NIVolumeDelete {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeDeleteCKDOnly Option = new NIVolumeDeleteCKDOnly();

    private NIVolumeDeleteCKDOnly() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CKDOnly";
    }
}
