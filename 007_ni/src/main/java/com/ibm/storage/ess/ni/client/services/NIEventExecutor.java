package com.ibm.storage.ess.ni.client.services;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Takes the events of a 2105 connection and queues them on its event service.
 */
public class NIEventExecutor implements NIEventListener {
    private final NIEventServiceImpl eventService;

    public NIEventExecutor(NIEventServiceImpl eventService) {
        this.eventService = eventService;
    }

    public void process(NIEvent event) {
        eventService.enqueue(event);
    }
}
