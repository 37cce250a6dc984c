package com.ibm.storage.ess.ni.eventManager.common;

import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.util.NIQueueFullException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A named queue of events between the thread that produces them and the one that handles them;
 * it holds at most MAX_SIZE events.
 */
public class NIEventQueue {
    public static final int MAX_SIZE = 10000;

    private final String name;
    private final LinkedBlockingQueue<NIEventImpl> events = new LinkedBlockingQueue<NIEventImpl>(MAX_SIZE);

    public NIEventQueue(String name) {
        this.name = name;
    }

    public void enqueueEvent(NIEventImpl event) throws NIQueueFullException {
        if (!events.offer(event)) {
            throw new NIQueueFullException(this + " is full, event dropped: " + event);
        }
    }

    /** The oldest event, waiting for one at most the given milliseconds; null when none came. */
    public NIEventImpl dequeueEvent(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The oldest event, waiting as long as it takes. */
    public NIEventImpl dequeueEvent() throws InterruptedException {
        return events.take();
    }

    public int size() {
        return events.size();
    }

    public String toString() {
        return "NIEventQueue[" + name + ", " + size() + "]";
    }
}
