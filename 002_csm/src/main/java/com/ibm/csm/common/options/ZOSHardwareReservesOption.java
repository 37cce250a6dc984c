package com.ibm.csm.common.options;

/**
 * Whether z/OS is told to handle hardware reserves when it freezes or swaps.
 */
public class ZOSHardwareReservesOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Hardware Reserves";

    public ZOSHardwareReservesOption(boolean set) {
        super(NAME, set);
    }
}
