package com.ibm.csm.common.options;

/**
 * Whether the practice volume is left as it is after a flash or recover, rather than flashed again.
 */
public class PreventReflashAfterFlashOrRecover extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Prevent Reflash of Practice volume after Flash or Recover";

    public PreventReflashAfterFlashOrRecover(boolean set) {
        super(NAME, set);
    }
}
