package com.ibm.storage.ess.ni.option;

/**
 * Releases space even where the volume is in use.
 */
public class NIVolReleaseSpaceForceOption extends NIVolReleaseSpaceOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolReleaseSpaceForceOption Option = new NIVolReleaseSpaceForceOption();

    private NIVolReleaseSpaceForceOption() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Force";
    }
}
