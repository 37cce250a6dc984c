package com.ibm.csm.server.openswap;

import com.ibm.csm.server.openswap.comm.msg.CheckHyperswapAction;

/**
 * Decides what to do when an AIX host lost access to the primary volumes of a session: swap to
 * the secondaries while HyperSwap is enabled and allowed, else only let the host resume its I/O.
 */
public class HyperswapByEventLogic {

    private final OpenSwapSequenceEngine engine;
    private final CheckHyperswapAction checkHyperswap;

    public HyperswapByEventLogic(OpenSwapSequenceEngine engine, CheckHyperswapAction checkHyperswap) {
        this.engine = engine;
        this.checkHyperswap = checkHyperswap;
    }

    /** @return true to swap, false to resume I/O */
    public boolean takeAction() {
        StatusWrapper status = engine.getStatus();
        return engine.isForThisSession(checkHyperswap) && status.isEnabled() && status.isSwapPolicyEnabled();
    }
}
