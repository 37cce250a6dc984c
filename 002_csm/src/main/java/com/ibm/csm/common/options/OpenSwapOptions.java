package com.ibm.csm.common.options;

import java.util.Map;

/**
 * Whether the role pair is managed by Open HyperSwap (AIX hosts), and whether that is enabled.
 */
public class OpenSwapOptions extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "OPENSWAP";

    private boolean enabled;

    public OpenSwapOptions(boolean managed, boolean enabled) {
        super(NAME, managed);
        this.enabled = enabled;
    }

    public boolean isOpenswapManaged() {
        return isSet();
    }

    public boolean isOpenswapDisabled() {
        return !enabled;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("manageOpenswap", isSet());
        values.put("openswapEnabled", enabled);
    }
}
