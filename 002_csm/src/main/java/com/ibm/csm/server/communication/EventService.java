package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The server's event bus: components register for a type of event (and optionally an added
 * filter), and every posted event is delivered, in the order posted, to the listeners of its type
 * and of the types it extends. Delivery runs on the CSMEVT thread service once the service is
 * started; events posted before that wait in the queue.
 */
public final class EventService {

    private static final String CLASSNAME = EventService.class.getName();

    private static final String THREAD_SERVICE = "CSMEVT";

    /** Listeners by CSMEvent.buildEventFilterKey(type, addedFilter) */
    private static final Map<String, CopyOnWriteArrayList<InternalEventListener>> listeners =
            new ConcurrentHashMap<String, CopyOnWriteArrayList<InternalEventListener>>();

    private static final ConcurrentLinkedQueue<CSMEvent> events = new ConcurrentLinkedQueue<CSMEvent>();

    /** True while a Deliverer is queued on or running in the thread service */
    private static final AtomicBoolean delivering = new AtomicBoolean(false);

    private static volatile boolean started = false;

    private static long posted = 0;

    private static long delivered = 0;

    private EventService() {
    }

    public static void startup() {
        RMLog.log.entry(CLASSNAME, "startup");
        started = true;
        schedule();
        RMLog.log.exit(CLASSNAME, "startup");
    }

    public static void shutdown() {
        RMLog.log.entry(CLASSNAME, "shutdown");
        started = false;
        events.clear();
        RMLog.log.exit(CLASSNAME, "shutdown");
    }

    public static void register(Class<? extends CSMEvent> eventType, String addedFilter, InternalEventListener listener) {
        String key = CSMEvent.buildEventFilterKey(eventType, addedFilter);
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<InternalEventListener>()).addIfAbsent(listener);
    }

    public static void unregister(Class<? extends CSMEvent> eventType, String addedFilter, InternalEventListener listener) {
        List<InternalEventListener> list = listeners.get(CSMEvent.buildEventFilterKey(eventType, addedFilter));
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Queues the event for delivery.
     */
    public static void postEvent(CSMEvent event) {
        if (event == null) {
            return;
        }
        synchronized (events) {
            posted++;
        }
        events.add(event);
        schedule();
    }

    /**
     * Delivers the event on the calling thread before returning when synchronous is set, so the
     * listeners have seen it when the caller goes on; else queues it like postEvent(event).
     */
    public static void postEvent(CSMEvent event, boolean synchronous) {
        if (!synchronous || event == null) {
            postEvent(event);
            return;
        }
        synchronized (events) {
            posted++;
        }
        deliver(event);
    }

    /**
     * Counts of listeners and events, for the memory monitor's log.
     */
    public static String internalState() {
        StringBuilder sb = new StringBuilder();
        synchronized (events) {
            sb.append("started=").append(started).append(", posted=").append(posted).append(", delivered=").append(delivered);
        }
        sb.append(", queued=").append(events.size()).append("\n");
        for (Map.Entry<String, CopyOnWriteArrayList<InternalEventListener>> entry : listeners.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" listeners\n");
        }
        return sb.toString();
    }

    private static void schedule() {
        if (!started || events.isEmpty() || !delivering.compareAndSet(false, true)) {
            return;
        }
        try {
            ThreadService.getThreadService(THREAD_SERVICE).addWork(new Deliverer());
        } catch (ThreadServiceNotFoundException e) {
            delivering.set(false);
            RMLog.log.exception(CLASSNAME, "schedule", e);
        }
    }

    /**
     * The listeners of the event's type and of every type it extends, without an added filter, and
     * those of its type with the event's own filter: a session information event goes to the
     * listeners of its session.
     */
    private static void deliver(CSMEvent event) {
        String filter = event instanceof SessionInfoEvent && ((SessionInfoEvent) event).getSessionInfo() != null
                ? ((SessionInfoEvent) event).getSessionInfo().getSessionName() : null;
        for (Class<?> type = event.getClass(); type != null && CSMEvent.class.isAssignableFrom(type); type = type.getSuperclass()) {
            @SuppressWarnings("unchecked")
            Class<? extends CSMEvent> eventType = (Class<? extends CSMEvent>) type;
            deliver(event, listeners.get(CSMEvent.buildEventFilterKey(eventType, null)));
            if (filter != null) {
                deliver(event, listeners.get(CSMEvent.buildEventFilterKey(eventType, filter)));
            }
        }
        synchronized (events) {
            delivered++;
        }
    }

    private static void deliver(CSMEvent event, List<InternalEventListener> list) {
        if (list == null) {
            return;
        }
        for (InternalEventListener listener : list) {
            try {
                listener.event(event);
            } catch (Throwable t) {
                RMLog.log.exception(CLASSNAME, "deliver", t);
            }
        }
    }

    /**
     * Drains the queue on one thread at a time, so events arrive in the order posted.
     */
    private static class Deliverer implements Work {

        public void work() {
            try {
                for (CSMEvent event = events.poll(); event != null && started; event = events.poll()) {
                    deliver(event);
                }
            } finally {
                delivering.set(false);
                schedule();
            }
        }
    }
}
