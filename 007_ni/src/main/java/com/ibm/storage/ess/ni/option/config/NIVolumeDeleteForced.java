package com.ibm.storage.ess.ni.option.config;

/**
 * Deletes volumes even when they are in use.
 */
public class NIVolumeDeleteForced extends NIVolumeDelete {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeDeleteForced Option = new NIVolumeDeleteForced();

    private NIVolumeDeleteForced() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Forced";
    }
}
