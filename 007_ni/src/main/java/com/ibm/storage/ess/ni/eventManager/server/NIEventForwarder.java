package com.ibm.storage.ess.ni.eventManager.server;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;
import com.ibm.storage.ess.ni.util.NIQueueFullException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

/**
 * Takes the events that the server's parts raise and hands them, on its own thread and in the
 * order raised, to the event server, which sends them to the clients.
 */
public class NIEventForwarder implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NIEventForwarder.class);

    private final NIEventQueue queue = new NIEventQueue("EVENTFORWARDQ");
    private final NIEventServerImpl server;

    NIEventForwarder(NIEventServerImpl server) {
        this.server = server;
        Thread thread = new Thread(this, "NI event forwarder");
        thread.setDaemon(true);
        thread.start();
    }

    public void forwardEvent(NIEventImpl event) {
        if (event != null) {
            try {
                queue.enqueueEvent(event);
            } catch (NIQueueFullException e) {
                logger.warning(e.getMessage());
            }
        }
    }

    public void run() {
        while (true) {
            try {
                server.deliver(queue.dequeueEvent());
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                logger.throwable(e);
            }
        }
    }
}
