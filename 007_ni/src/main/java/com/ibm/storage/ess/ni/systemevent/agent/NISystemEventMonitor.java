package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.util.NIQueueFullException;

/**
 * Where the server's parts hand the events that may give system events: they go to the queue the
 * system event generators read.
 */
public class NISystemEventMonitor {
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventMonitor.class);

    private final NIEventQueue eventQueue;

    public NISystemEventMonitor(NIEventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public void processEvent(NIEventImpl event) {
        if (event != null) {
            try {
                eventQueue.enqueueEvent(event);
            } catch (NIQueueFullException e) {
                logger.warning(e.getMessage());
            }
        }
    }
}
