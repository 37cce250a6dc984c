package com.ibm.csm.common.options;

/**
 * Whether the journal volumes are flashed again after a recover.
 */
public class FlashToJournalAfterRecoverOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Re-flash journal after recover";

    public FlashToJournalAfterRecoverOption(boolean set) {
        super(NAME, set);
    }
}
