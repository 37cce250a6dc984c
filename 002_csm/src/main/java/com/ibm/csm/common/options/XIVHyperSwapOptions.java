/*
 * Wraps the XIVHYPERSWAP binary session option, whose value is the managed flag passed to the
 * superclass; the two queries read that value through isSet(), so they always answer opposite
 * ways.
 */
package com.ibm.csm.common.options;

/**
 * Whether the XIV role pair is managed by HyperSwap.
 */
public class XIVHyperSwapOptions extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "XIVHYPERSWAP";

    public XIVHyperSwapOptions(boolean managed) {
        super(NAME, managed);
    }

    public XIVHyperSwapOptions(String sequenceName) {
        // A role pair given only by its sequence name starts as not managed by HyperSwap.
        this(sequenceName, false);
    }

    public XIVHyperSwapOptions(String sequenceName, boolean managed) {
        super(NAME, sequenceName, managed);
    }

    public boolean isHyperSwapManaged() {
        return isSet();
    }

    public boolean isHyperSwapUnManaged() {
        return !isSet();
    }
}
