package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

import java.util.HashMap;
import java.util.Map;

/**
 * Polls the volumes of the storage image for the states that no event reports and queues the
 * system events they give. The services of this server offer no query of those states yet, so a
 * poll finds none.
 */
public class NIVolumeSystemEventPoller implements Runnable {
    private final NISystemEventQueue systemEventQueue;
    private final NISystemEventAgent agent;

    public NIVolumeSystemEventPoller(NISystemEventQueue systemEventQueue, NISystemEventAgent agent) {
        this.systemEventQueue = systemEventQueue;
        this.agent = agent;
    }

    public void run() {
    }

    /** The segment size flags of the pools, by pool, as the arrays assigned to them tell. */
    private static final Map poolSegSizeMap = new HashMap();

    public static void addPoolSegSizeMap(NIExtentPoolID pool, int segmentSizeFlags) {
        synchronized (poolSegSizeMap) {
            poolSegSizeMap.put(pool, Integer.valueOf(segmentSizeFlags));
        }
    }
}
