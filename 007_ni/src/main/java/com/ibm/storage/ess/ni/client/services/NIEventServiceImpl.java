package com.ibm.storage.ess.ni.client.services;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.services.NIEventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The event service of a 2105 connection: events the server sends are queued and handed to the
 * listeners, in order, by a thread of the service's own.
 */
public class NIEventServiceImpl implements NIEventService, Runnable {
    private final List<NIEventListener> listeners = new CopyOnWriteArrayList<NIEventListener>();
    private final LinkedBlockingQueue<NIEvent> queue = new LinkedBlockingQueue<NIEvent>();
    private NICommunicationClient transporter;
    private volatile Thread dequeuer;

    public void addListener(NIEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NIEventListener listener) {
        listeners.remove(listener);
    }

    /** The connection the events come over. */
    public void setCommunicationTransporter(NICommunicationClient transporter) {
        this.transporter = transporter;
    }

    public NICommunicationClient getCommunicationTransporter() {
        return transporter;
    }

    /** Queues an event for the listeners. */
    public void enqueue(NIEvent event) {
        queue.add(event);
    }

    /** Starts handing queued events to the listeners. */
    public synchronized void start() {
        if (dequeuer == null) {
            dequeuer = new Thread(this, "NI 2105 events");
            dequeuer.setDaemon(true);
            dequeuer.start();
        }
    }

    /** Stops handing out events; those still queued are dropped. */
    public synchronized void stopDequeuing() {
        Thread thread = dequeuer;
        dequeuer = null;
        if (thread != null) {
            thread.interrupt();
        }
        queue.clear();
    }

    public void run() {
        while (dequeuer == Thread.currentThread()) {
            NIEvent event;
            try {
                event = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            for (NIEventListener listener : listeners) {
                if (!(event instanceof NIEventImpl) || ((NIEventImpl) event).isListenedToBy(listener)) {
                    try {
                        listener.process(event);
                    } catch (RuntimeException e) {
                        // a failing listener does not keep the others or later events from being handled
                    }
                }
            }
        }
    }
}
