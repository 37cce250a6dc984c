package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The system event generator of the host ports on an LPAR. The host ports events of this storage unit
 * carry no resource data (only their kind and date), so none of them gives a system event yet.
 */
public class NIHostPortSystemEventGenerator extends NIAbstractSystemEventGenerator {

    public NIHostPortSystemEventGenerator(NISystemEventAgent agent) {
        super(agent);
    }

    public List generateFromEvent(NIEventImpl event) {
        return new ArrayList();
    }
}
