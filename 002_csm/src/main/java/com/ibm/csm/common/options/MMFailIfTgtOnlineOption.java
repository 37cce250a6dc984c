package com.ibm.csm.common.options;

/**
 * Whether a Metro Mirror start fails when a target volume is online to a host.
 */
public class MMFailIfTgtOnlineOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "FAIL_IF_TGT_ONLINE";

    public static final MMFailIfTgtOnlineOption FAIL_IF_TGT_ONLINE_SET = new MMFailIfTgtOnlineOption(true);

    public static final MMFailIfTgtOnlineOption FAIL_IF_TGT_ONLINE_NOT_SET = new MMFailIfTgtOnlineOption(false);

    public MMFailIfTgtOnlineOption(boolean set) {
        super(NAME, set);
    }

    public MMFailIfTgtOnlineOption(String sequenceName, boolean set) {
        super(NAME, sequenceName, set);
    }
}
