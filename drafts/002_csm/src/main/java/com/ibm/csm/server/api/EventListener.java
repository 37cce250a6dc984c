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

    private final AtomicInteger nextIndex = new AtomicInteger(1);

    private final Map<Integer, Queue> queues = new ConcurrentHashMap<Integer, Queue>();

    /** One listener's queue, registered with the EventService. */
    private static final class Queue implements InternalEventListener {

        final Class<? extends CSMEvent> eventType;

        final String filter;

        final ConcurrentLinkedQueue<CSMEvent> events = new ConcurrentLinkedQueue<CSMEvent>();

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
            for (CSMEvent e = queue.events.poll(); e != null; e = queue.events.poll()) {
                events.add(e);
            }
        }
        return events;
    }
}
