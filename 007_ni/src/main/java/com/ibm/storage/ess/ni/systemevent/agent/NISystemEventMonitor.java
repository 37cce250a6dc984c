package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;

/**
 * Where the server's parts hand the events that may give system events: they go to the queue the
 * system event generators read.
 */
public class NISystemEventMonitor {
    private final NIEventQueue eventQueue;

    public NISystemEventMonitor(NIEventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public void processEvent(NIEventImpl event) {
        if (event != null) {
            eventQueue.enqueueEvent(event);
        }
    }
}
