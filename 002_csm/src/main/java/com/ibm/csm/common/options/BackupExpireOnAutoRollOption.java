package com.ibm.csm.common.options;

/**
 * Whether the oldest Safeguarded backup expires when the capacity rolls over.
 */
public class BackupExpireOnAutoRollOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Expire On AutoRoll";

    public BackupExpireOnAutoRollOption(boolean set) {
        super(NAME, set);
    }
}
