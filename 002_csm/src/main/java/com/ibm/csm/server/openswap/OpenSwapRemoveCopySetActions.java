/*
 * Tells the copy-set removal which HyperSwap actions to run on the sequence's hosts, before and
 * after the hardware change. Before it, a purge is listed only when the engine holds a current
 * configuration. After it, a LOAD is listed only when the session exists, its state is not
 * Defined, and every pair of the sequence is Prepared. getReportedResults returns a read-only view
 * of the results list.
 */
package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.session.RemoveCopySetActions;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * What removing copy sets from a session needs on its AIX hosts: a purge of the configuration
 * before, and a new load after while the rest of the session is still prepared.
 */
public class OpenSwapRemoveCopySetActions implements RemoveCopySetActions {

    private final String sessionName;
    private final String sequenceName;
    private final OpenSwapSequenceEngine engine;
    private final Collection<CmdResult> results = new ArrayList<CmdResult>();

    public OpenSwapRemoveCopySetActions(String sessionName, String sequenceName, OpenSwapSequenceEngine engine) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.engine = engine;
    }

    public Collection<HyperswapAction> getPreHardwareRemovalActions() {
        Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
        // Without a current configuration there is nothing loaded on the hosts to purge, so the
        // list stays empty.
        if (engine.getCurrentConfiguration() != null) {
            actions.add(new HyperswapAction("Purge Action", sequenceName));
        }
        return actions;
    }

    public Collection<HyperswapAction> getPostHardwareRemovalActions() {
        Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        // Without a state manager the session is unknown and no load is listed. The Defined state
        // likewise gets no load.
        if (sm != null && !"Defined".equals(sm.getState())
                && Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared")) {
            actions.add(new HyperswapAction("LOAD", sequenceName));
        }
        return actions;
    }

    public Collection<CmdResult> getReportedResults() {
        // A view, not a copy, so it shows later changes to the list but cannot be changed through
        // it.
        return Collections.unmodifiableCollection(results);
    }
}
