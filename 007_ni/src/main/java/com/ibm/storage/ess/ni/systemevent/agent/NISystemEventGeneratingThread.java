/*
 * A daemon thread that takes each event from the event queue and passes it to every generator in
 * list order. Each system event a generator returns is put on the system event queue that the
 * delivery thread reads. With no peer monitor, every generator runs for every event.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.Iterator;
import java.util.List;

/**
 * Takes the events handed to the system event monitor and lets each generator make its system
 * events of them, which it queues for delivery. Where a peer monitor watches the peer LPAR, only
 * the LPAR it names generates, apart from the generators that own the event's resource locally.
 */
public class NISystemEventGeneratingThread extends Thread {
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventGeneratingThread.class);

    /**
     * Dequeue wait in milliseconds, so the running flag is rechecked at least every 3 seconds.
     */
    private static final long DEQUEUE_INTERVAL = 3000;

    private final NIEventQueue eventQueue;
    private final NISystemEventQueue systemEventQueue;
    /**
     * Raw list; each element is cast to NISystemEventGenerator when it is used.
     */
    private final List generators;
    private final NISystemEventPeerMonitor peerMonitor;
    private volatile boolean running = true;

    public NISystemEventGeneratingThread(NIEventQueue eventQueue, NISystemEventQueue systemEventQueue,
            List generators, NISystemEventPeerMonitor peerMonitor) {
        super("NISystemEventGeneratingThread");
        setDaemon(true);
        this.eventQueue = eventQueue;
        this.systemEventQueue = systemEventQueue;
        this.generators = generators;
        this.peerMonitor = peerMonitor;
    }

    public void run() {
        while (running) {
            try {
                NIEventImpl event = eventQueue.dequeueEvent(DEQUEUE_INTERVAL);
                // When generators is null, events are still taken off the queue and discarded.
                if (event == null || generators == null) {
                    continue;
                }
                for (Iterator it = generators.iterator(); it.hasNext();) {
                    NISystemEventGenerator generator = (NISystemEventGenerator) it.next();
                    // The generator is skipped only when a peer monitor exists, isGenerating() is
                    // false and the generator does not own the event's resource locally. For
                    // example, when the peer LPAR generates and ownResourceLocally is false, the
                    // generator produces nothing here.
                    if (peerMonitor != null && !peerMonitor.isGenerating() && !generator.ownResourceLocally(event)) {
                        continue;
                    }
                    List systemEvents = generator.generateFromEvent(event);
                    // A null or empty result queues nothing.
                    for (int i = 0; systemEvents != null && i < systemEvents.size(); i++) {
                        systemEventQueue.enqueueSystemEvent((NISystemEventImpl) systemEvents.get(i));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A failure in one generator skips the remaining generators for this event, and
                // the event is not retried.
                logger.throwable(e);
            }
        }
    }

    public void shutDown() {
        running = false;
        interrupt();
    }
}
