package com.ibm.csm.server.session;

import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The Open HyperSwap part of a session's state check: the configuration that AIX hosts hold for
 * each HyperSwap role pair that Open HyperSwap manages is loaded again, so that the hosts and the
 * session agree.
 */
public class OpenswapHelper {

    private static final OpenswapHelper instance = new OpenswapHelper();

    private OpenswapHelper() {
    }

    public static OpenswapHelper getInstance() {
        return instance;
    }

    public void runStateCheck(StateMgr sm) {
        final String METHOD = "runStateCheck";
        if (sm == null) {
            return;
        }
        Options option = sm.getCopyRules().getOptions().get(OpenSwapOptions.NAME);
        if (!(option instanceof OpenSwapOptions) || !((OpenSwapOptions) option).isOpenswapManaged()) {
            return;
        }
        for (Sequence sequence : sm.getCopyRules().getSequences().values()) {
            if (sequence.isHyperswapable() && sm.isSequenceShadowing(sequence.getName())) {
                SwapEngine engine = sm.getSwapEngine(sequence.getName());
                if (engine instanceof OpenSwapSequenceEngine) {
                    Log.trace(this, METHOD, "reloading the hosts' configuration of " + sm.getSessionName() + " "
                            + sequence.getName());
                    engine.asyncLoadOnStart();
                }
            }
        }
    }
}
