package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.VolumeRepositoryEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.RMLog;

/**
 * Records the storage systems' warnings that the repository of space-efficient volumes in an
 * extent pool is filling up, in the server's log.
 */
public class VolumeRepositoryEventListener implements InternalEventListener {

    public VolumeRepositoryEventListener() {
        RMLog.log.trace(this, "VolumeRepositoryEventListener", "registering for volume repository events");
        EventService.register(VolumeRepositoryEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event) {
        if (event instanceof VolumeRepositoryEvent) {
            RMLog.log.info(this, "event", "volume repository event: " + event);
        }
    }
}
