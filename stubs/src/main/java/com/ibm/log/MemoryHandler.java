// Stand-in for the MemoryHandler class of the outside logging toolkit com.ibm.log: keeps events in
// memory and hands them on to its listeners in one batch when the queue is full or a dump is asked.
package com.ibm.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryHandler extends Handler {

    private final List<LogEvent> queue = new ArrayList<LogEvent>();

    private final List<LogEventListener> listeners = new CopyOnWriteArrayList<LogEventListener>();

    private int queueCapacity = 100;

    public MemoryHandler() {
    }

    public MemoryHandler(String name) {
        setName(name);
    }

    /** Queues the event; a full queue is handed on to the listeners. */
    public void process(LogEvent event) {
        if (!isLogging()) {
            return;
        }
        boolean full;
        synchronized (queue) {
            queue.add(event);
            full = queue.size() >= queueCapacity;
        }
        if (full) {
            dump();
        }
    }

    public void handleEvent(LogEvent event) {
        process(event);
    }

    public void publish(java.util.logging.LogRecord record) {
        process(LogEvent.of(record));
    }

    /** When true, the queued events are handed on to the listeners now. */
    public void setDumpEvents(boolean dump) {
        if (dump) {
            dump();
        }
    }

    private void dump() {
        List<LogEvent> events;
        synchronized (queue) {
            events = new ArrayList<LogEvent>(queue);
            queue.clear();
        }
        for (LogEvent e : events) {
            for (LogEventListener l : listeners) {
                l.handleEvent(e);
            }
        }
    }

    public int getQueueCount() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public void setQueueCapacity(int capacity) {
        queueCapacity = capacity;
    }

    public void addLogEventListener(LogEventListener listener) {
        listeners.add(listener);
    }

    public void removeLogEventListener(LogEventListener listener) {
        listeners.remove(listener);
    }

    public void flush() {
        dump();
    }

    public void close() {
        dump();
    }
}
