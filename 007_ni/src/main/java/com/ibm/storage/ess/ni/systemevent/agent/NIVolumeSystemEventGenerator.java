package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The system event generator of the volumes on an LPAR. The volumes events of this storage unit
 * carry no resource data (only their kind and date), so none of them gives a system event yet.
 */
public class NIVolumeSystemEventGenerator extends NIAbstractSystemEventGenerator {

    public NIVolumeSystemEventGenerator(NISystemEventAgent agent) {
        super(agent);
    }

    public List generateFromEvent(NIEventImpl event) {
        return new ArrayList();
    }
}
