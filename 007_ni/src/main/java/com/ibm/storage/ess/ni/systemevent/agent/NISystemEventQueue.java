package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.LinkedList;

/**
 * A named queue of system events between the threads that make them and those that deliver and
 * store them.
 */
public class NISystemEventQueue {
    private final String name;
    private final LinkedList<NISystemEventImpl> events = new LinkedList<NISystemEventImpl>();

    public NISystemEventQueue(String name) {
        this.name = name;
    }

    public synchronized void enqueueSystemEvent(NISystemEventImpl event) {
        events.addLast(event);
        notifyAll();
    }

    /** The oldest system event, waiting for one at most the milliseconds; null when none came. */
    public synchronized NISystemEventImpl dequeueSystemEvent(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (events.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return events.removeFirst();
    }

    public synchronized int size() {
        return events.size();
    }

    public String toString() {
        return "NISystemEventQueue[" + name + ", " + size() + "]";
    }
}
