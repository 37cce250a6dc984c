package com.ibm.csm.common.options;

/**
 * Whether a freeze of the role pair is hardened by z/OS (IOS) rather than done by the server alone.
 */
public class ZOSHardenedFreezeOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Hardened Freeze";

    public ZOSHardenedFreezeOption(boolean set) {
        super(NAME, set);
    }

    public ZOSHardenedFreezeOption(String sequenceName, boolean set) {
        super(NAME, sequenceName, set);
    }
}
