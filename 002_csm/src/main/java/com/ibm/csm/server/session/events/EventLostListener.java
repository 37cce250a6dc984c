package com.ibm.csm.server.session.events;

import java.util.Set;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.EventLostEvent;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostBulkEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;

/**
 * When a storage system reports that it lost events, the pair states the server holds may be out
 * of date: the states of all drivers' pairs are checked against the hardware.
 */
public class EventLostListener implements InternalEventListener {

    public EventLostListener() {
        RMLog.log.trace(this, "EventLostListener", "registering for event lost events");
        EventService.register(EventLostEvent.class, null, this);
        EventService.register(XIVEventLostBulkEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event) {
        RMLog.log.entry(this, "event", String.valueOf(event));
        try {
            Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
            StateCheckRunner.getInstance().runStateChecks(drivers);
        } catch (RuntimeException e) {
            RMLog.log.exception(this, "event", e);
        }
        RMLog.log.exit(this, "event");
    }
}
