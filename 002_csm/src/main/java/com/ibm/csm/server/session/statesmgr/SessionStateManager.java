package com.ibm.csm.server.session.statesmgr;

import java.util.Collection;

import com.ibm.csm.server.session.events.PairEvent;

/**
 * The state manager of one session, as other components (the session manager, the event
 * listeners) change the states of its pairs.
 */
public interface SessionStateManager {

    /**
     * Hands the hardware's pair-state changes to the drivers of the pairs.
     */
    void changePairStates(Collection<PairEvent> pairEvents);

    /**
     * @return the status of the session: -1 while it has no copy sets, else 0 (normal), 1
     *         (warning) or 2 (severe)
     */
    int getStatus();
}
