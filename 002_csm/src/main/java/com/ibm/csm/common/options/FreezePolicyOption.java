package com.ibm.csm.common.options;

/**
 * The freeze policy of a Metro Mirror role pair: set means freeze and stop (I/O stays held after a
 * suspend), not set means freeze and go.
 */
public class FreezePolicyOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "FREEZE_POLICY";

    public static final FreezePolicyOption FREEZE_AND_STOP_POLICY = new FreezePolicyOption(true);

    public static final FreezePolicyOption FREEZE_AND_GO_POLICY = new FreezePolicyOption(false);

    public FreezePolicyOption(boolean set) {
        super(NAME, set);
    }

    public FreezePolicyOption(String sequenceName, boolean set) {
        super(NAME, sequenceName, set);
    }
}
