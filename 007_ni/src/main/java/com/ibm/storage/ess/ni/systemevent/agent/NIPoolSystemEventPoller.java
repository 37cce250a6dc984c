package com.ibm.storage.ess.ni.systemevent.agent;

/**
 * Polls the extent pools of the storage image for the states that no event reports and queues the
 * system events they give. The services of this server offer no query of those states yet, so a
 * poll finds none.
 */
public class NIPoolSystemEventPoller implements Runnable {
    private final NISystemEventQueue systemEventQueue;
    private final NISystemEventAgent agent;

    public NIPoolSystemEventPoller(NISystemEventQueue systemEventQueue, NISystemEventAgent agent) {
        this.systemEventQueue = systemEventQueue;
        this.agent = agent;
    }

    public void run() {
    }
}
