package com.ibm.csm.common.options;

/**
 * Whether the role pair is managed by z/OS HyperSwap.
 */
public class HyperswapOptions extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "HYPERSWAP";

    public HyperswapOptions(boolean set) {
        super(NAME, set);
    }

    public HyperswapOptions(String sequenceName, boolean set) {
        super(NAME, sequenceName, set);
    }
}
