package com.ibm.csm.server.session.options;

import java.util.Map;

import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Reacts to a change of the Open HyperSwap option (OPENSWAP): it cannot be turned on while z/OS
 * HyperSwap manages the session, and once saved each HyperSwap role pair gets the swap engine the
 * option now calls for.
 */
public class OpenSwapOptionsHandler extends OptionsChangedHandler {

    public OpenSwapOptionsHandler(StateMgr session, Map<String, Options> originalOptions) {
        super(session, originalOptions);
    }

    @Override
    public CmdResult changeOptions(Options newOptions) {
        OpenSwapOptions newOsOption = (OpenSwapOptions) newOptions;
        if (newOsOption.isOpenswapManaged()) {
            HyperswapOptions hsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP");
            if (hsOption != null && hsOption.isSet()) {
                Log.debug(this, "changeOptions", "OS being enabled but HS is enabled at the current time");
                return new CmdResult("IWNR1315E", new String[] { newOptions.getOptionsName(), "HYPERSWAP",
                        getSession().getSessionName() });
            }
        }
        return new CmdResult("IWNR1228I", new String[] { getSession().getSessionName() });
    }

    @Override
    public CmdResult changesSaved() {
        StateMgr session = getSession();
        for (Sequence sequence : session.getCopyRules().getSequences().values()) {
            if (sequence.isHyperswapable()) {
                // picks, and starts, the engine that the saved options call for
                session.getSwapEngine(sequence.getName());
            }
        }
        return null;
    }
}
