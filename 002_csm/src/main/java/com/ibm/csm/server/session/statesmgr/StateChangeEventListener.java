package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.events.StateChangeEvent;

/**
 * Receives the state changes that a driver finds for its pairs.
 */
public interface StateChangeEventListener {

    void stateChangeEvent(DriverLocal driver, StateChangeEvent event);
}
