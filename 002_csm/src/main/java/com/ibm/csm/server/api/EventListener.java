package com.ibm.csm.server.api;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event queues of the REST API: each listener that a client adds gets a number and a queue,
 * which collects the events of its type (and filter) from the EventService until the client
 * fetches them.
 */
public final class EventListener {

    private static final EventListener INSTANCE = new EventListener();

    /** A listener whose events nobody fetched for this long is removed by pruneListeners. */
    private static final long IDLE_LIMIT_MS = 60L * 60L * 1000L;

    private final AtomicInteger nextIndex = new AtomicInteger(1);

    private final Map<Integer, Queue> queues = new ConcurrentHashMap<Integer, Queue>();

    /** One listener's queue, registered with the EventService. */
    private static final class Queue implements InternalEventListener {

        final Class<? extends CSMEvent> eventType;

        final String filter;

        final ConcurrentLinkedQueue<CSMEvent> events = new ConcurrentLinkedQueue<CSMEvent>();

        volatile long lastPolled = System.currentTimeMillis();

        Queue(Class<? extends CSMEvent> eventType, String filter) {
            this.eventType = eventType;
            this.filter = filter;
        }

        @Override
        public void event(CSMEvent event) {
            events.add(event);
        }
    }

    private EventListener() {
    }

    public static EventListener getEventListener() {
        return INSTANCE;
    }

    /**
     * Starts collecting the events of the type (and filter, or null).
     *
     * @return the number of the new listener
     */
    public int addListener(Class<? extends CSMEvent> eventType, String filter) {
        int index = nextIndex.getAndIncrement();
        Queue queue = new Queue(eventType, filter);
        queues.put(index, queue);
        EventService.register(eventType, filter, queue);
        return index;
    }

    /** Stops the listener of that number; an unknown number is ignored. */
    public void removeListener(int index) {
        Queue queue = queues.remove(index);
        if (queue != null) {
            EventService.unregister(queue.eventType, queue.filter, queue);
        }
    }

    /**
     * The events that the listener collected since the last call, oldest first; none for an
     * unknown number.
     */
    public List<CSMEvent> pollEvents(int index) {
        List<CSMEvent> events = new ArrayList<CSMEvent>();
        Queue queue = queues.get(index);
        if (queue != null) {
            queue.lastPolled = System.currentTimeMillis();
            for (CSMEvent e = queue.events.poll(); e != null; e = queue.events.poll()) {
                events.add(e);
            }
        }
        return events;
    }

    /** Adds the event to the queue of the listener of that number; an unknown number is ignored. */
    public void postEvent(int index, CSMEvent event) {
        Queue queue = queues.get(index);
        if (queue != null) {
            queue.event(event);
        }
    }

    /** Removes the listeners whose events nobody fetched for an hour. */
    public void pruneListeners() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Queue> entry : queues.entrySet()) {
            if (now - entry.getValue().lastPolled > IDLE_LIMIT_MS) {
                removeListener(entry.getKey());
            }
        }
    }
}
