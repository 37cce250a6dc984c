package com.ibm.csm.common.policy.status;

/**
 * Open HyperSwap is disabled for the session.
 */
public class OpenswapDisabledMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1338W";

    public OpenswapDisabledMessage() {
        super("OpenswapDisabled", null, MSG_KEY);
    }
}
