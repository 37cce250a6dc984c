package com.ibm.storage.ess.ni.option.config;

/**
 * Deletes only fixed block volumes.
 */
public class NIVolumeDeleteFBOnly extends NIVolumeDelete {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeDeleteFBOnly Option = new NIVolumeDeleteFBOnly();

    private NIVolumeDeleteFBOnly() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "FBOnly";
    }
}
