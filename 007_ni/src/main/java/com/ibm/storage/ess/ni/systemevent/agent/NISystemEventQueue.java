package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A named queue of system events between the threads that make them and those that deliver and
 * store them.
 */
public class NISystemEventQueue {
    private final String name;
    private final LinkedBlockingQueue<NISystemEventImpl> events = new LinkedBlockingQueue<NISystemEventImpl>();

    public NISystemEventQueue(String name) {
        this.name = name;
    }

    public void enqueueSystemEvent(NISystemEventImpl event) {
        events.add(event);
    }

    /** The oldest system event, waiting for one at most the milliseconds; null when none came. */
    public NISystemEventImpl dequeueSystemEvent(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public int size() {
        return events.size();
    }

    public String toString() {
        return "NISystemEventQueue[" + name + ", " + size() + "]";
    }
}
