/*
 * Handles changes to a session's XIV HyperSwap policy option. changeOptions rejects any change
 * while the session is Suspended, Target Available or Preparing. Otherwise it compares the
 * original and new policy through ChangeLogic. On a switch between managed and unmanaged, it calls
 * the XIV swap engine of the option's sequence and returns the engine's result in place of the
 * default success result. changesSaved only refreshes the session's state manager information.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.XIVHyperswapSequenceEngine;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.Map;

public class XIVHyperSwapOptionsHandler extends OptionsChangedHandler {

    /**
     * A change counts only when one policy is managed and the other unmanaged; both checks read
     * both policies, so neither may be null.
     */
    private class ChangeLogic {
        private XIVHyperSwapOptions oldPolicy;
        private XIVHyperSwapOptions newPolicy;

        public ChangeLogic(XIVHyperSwapOptions oldPolicy, XIVHyperSwapOptions newPolicy) {
            this.oldPolicy = oldPolicy;
            this.newPolicy = newPolicy;
        }

        public boolean isNowUnmanaged() {
            // we went from manage to unmanaged
            return newPolicy.isHyperSwapUnManaged() && oldPolicy.isHyperSwapManaged();
        }

        public boolean isNowManaged() {
            // we went from unmanaged to managed
            return newPolicy.isHyperSwapManaged() && oldPolicy.isHyperSwapUnManaged();
        }
    }

    private final String sequenceName;

    public XIVHyperSwapOptionsHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
        super(session, originalOptions);
        this.sequenceName = sequenceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.csm.server.session.OptionsChangedHandler#changeOptions(com.ibm.csm.common.options.
     * Options)
     */
    @Override
    public CmdResult changeOptions(Options newOptions) {
        final String METHOD = "changeOptions";
        Log.entry(this, METHOD);
        StateMgr session = getSession();
        CmdResult result;
        XIVHyperSwapOptions newPolicy = (XIVHyperSwapOptions) newOptions;

        // The old policy is looked up by the new option's own name in the original options.
        XIVHyperSwapOptions oldPolicy = (XIVHyperSwapOptions) getOriginalOptions().get(newOptions.getOptionsName());
        ChangeLogic changeLogic = new ChangeLogic(oldPolicy, newPolicy);

        // This state check runs before any transition is examined, so no engine call happens in
        // these three states.
        if ("Suspended".equals(session.getState()) || "Target Available".equals(session.getState()) || "Preparing".equals(session.getState())) {
            // the option cannot be changed while suspended, target available or preparing
            Log.exit(
                    this,
                    METHOD,
                    "Session is not in a valid state to change the option - do not need to do any update to hw.");
            return new CmdResult("IWNR1286E", new String[] { newOptions.getOptionsName(), session.getSessionName() });
        }

        // Default result, returned when neither transition applies or no XIV engine is found.
        result = new CmdResult("IWNR1228I", new String[] { session.getSessionName() });
        if (changeLogic.isNowUnmanaged()) {
            Log.debug(this, "changeOptions", "New policy is to not manage with hyperswap");
            XIVHyperswapSequenceEngine swapEngine = getSwapEngine();
            if (swapEngine != null) {

                // need to return back the last result of the unmanage
                result = swapEngine.unmanageSwap();
            }
        } else if (changeLogic.isNowManaged()) {
            Log.debug(this, "changeOptions", "New policy is to manage with hyperswap");
            XIVHyperswapSequenceEngine swapEngine = getSwapEngine();
            if (swapEngine != null) {
                // need to return the last result of the manage
                result = swapEngine.manageSwap();
            }
        }

        return result;
    }

    protected XIVHyperswapSequenceEngine getSwapEngine() {
        StateMgr session = getSession();

        // The sequence comes from the original "XIVHYPERSWAP" option, not from the sequenceName
        // field; a null sequence name falls back to "H1-H2".
        XIVHyperSwapOptions options = (XIVHyperSwapOptions) getOriginalOptions().get("XIVHYPERSWAP");

        String sequenceName = options.getSequenceName();

        // without a sequence name it defaults to H1-H2
        if (sequenceName == null) {
            sequenceName = "H1-H2";
        }

        SwapEngine engine = session.getSwapEngine(sequenceName);

        // Any other engine type, or none, yields null, and the caller then keeps its default
        // result.
        if (engine instanceof XIVHyperswapSequenceEngine) {
            return (XIVHyperswapSequenceEngine) engine;
        }

        return null;
    }

    protected void updatePairs() {
        // Rewrites every H1-H2 pair of this session with its stored fields unchanged, except that
        // the last result is set to IWNH1000I and isInCG to false.
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence("H1-H2", getSession().getSessionName());
        CmdResult lastResult = new CmdResult("IWNH1000I", new String[0]);
        boolean isInCG = false;
        for (PairLocal pair : pairs) {
            Repository.pair.updatePairInformation(pair, pair.getState(), pair.getPendingState(),
                    pair.getIsNew(), pair.getTimestamp(), pair.getIsShadowing(), pair.getIsConsistent(),
                    lastResult, pair.getPendingReasonCode(), isInCG, pair.getDirection());
        }
    }

    @Override
    public CmdResult changesSaved() {
        final String METHOD = "changesSaved";
        Log.entry(this, METHOD);

        getSession().updateStateMgrInformation(false, false);
        Log.exit(this, METHOD);
        // Returns no result; only the state manager refresh above is done.
        return null;
    }

}
