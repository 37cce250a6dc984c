package com.ibm.storage.ess.ni.option;

/**
 * Relabels an encryption group.
 */
public class NIEncryptionGroupRelable extends NIEncryptionGroupOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIEncryptionGroupRelable Option = new NIEncryptionGroupRelable();

    private NIEncryptionGroupRelable() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Relabel";
    }
}
