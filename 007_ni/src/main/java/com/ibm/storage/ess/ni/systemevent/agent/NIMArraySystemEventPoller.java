package com.ibm.storage.ess.ni.systemevent.agent;

/**
 * Polls the arrays of the storage image for the states that no event reports and queues the
 * system events they give. The services of this server offer no query of those states yet, so a
 * poll finds none.
 */
public class NIMArraySystemEventPoller implements Runnable {
    private final NISystemEventQueue systemEventQueue;
    private final NISystemEventAgent agent;

    public NIMArraySystemEventPoller(NISystemEventQueue systemEventQueue, NISystemEventAgent agent) {
        this.systemEventQueue = systemEventQueue;
        this.agent = agent;
    }

    public void run() {
    }
}
