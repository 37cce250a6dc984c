package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.query.DriverFinder;

/**
 * When the element catalog of a storage system was populated again (as after it reconnected), the
 * states of the pairs of the drivers on that system are checked against the hardware.
 */
public class ElementChangeEventListener implements InternalEventListener {

    public ElementChangeEventListener() {
        RMLog.log.trace(this, "ElementChangeEventListener", "registering for element catalog population events");
        EventService.register(ElementCatalogPopulationEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event) {
        if (!(event instanceof ElementCatalogPopulationEvent)) {
            return;
        }
        ElementCatalogPopulationEvent populated = (ElementCatalogPopulationEvent) event;
        RMLog.log.trace(this, "event", "catalog of " + populated.getBoxName() + " populated, successful: "
                + populated.isSuccessful());
        if (!populated.isSuccessful() || populated.getBoxName() == null) {
            return;
        }
        try {
            StateCheckRunner.getInstance().runStateChecks(DriverFinder.findDrivers(populated.getBoxName()));
        } catch (RuntimeException e) {
            RMLog.log.exception(this, "event", e);
        }
    }
}
