package com.ibm.storage.ess.ni.eventManager.common;

import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.util.NIQueueFullException;

import java.util.LinkedList;

/**
 * A named queue of events between the thread that produces them and the one that handles them;
 * it holds at most MAX_SIZE events.
 */
public class NIEventQueue {
    public static final int MAX_SIZE = 10000;

    private final String name;
    private final LinkedList<NIEventImpl> events = new LinkedList<NIEventImpl>();

    public NIEventQueue(String name) {
        this.name = name;
    }

    public synchronized void enqueueEvent(NIEventImpl event) throws NIQueueFullException {
        if (events.size() >= MAX_SIZE) {
            throw new NIQueueFullException(this + " is full, event dropped: " + event);
        }
        events.addLast(event);
        notifyAll();
    }

    /** The oldest event, waiting for one at most the given milliseconds; null when none came. */
    public synchronized NIEventImpl dequeueEvent(long timeoutMillis) throws InterruptedException {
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

    /** The oldest event, waiting as long as it takes. */
    public synchronized NIEventImpl dequeueEvent() throws InterruptedException {
        while (events.isEmpty()) {
            wait();
        }
        return events.removeFirst();
    }

    public synchronized int size() {
        return events.size();
    }

    public String toString() {
        return "NIEventQueue[" + name + ", " + size() + "]";
    }
}
