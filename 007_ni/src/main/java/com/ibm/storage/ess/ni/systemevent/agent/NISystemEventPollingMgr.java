package com.ibm.storage.ess.ni.systemevent.agent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the system event pollers (each a Runnable that looks at the storage system and queues the
 * system events it finds) one after the other, every polling interval.
 */
public class NISystemEventPollingMgr {
    /** The time between two polls, in milliseconds. */
    public static final long POLLING_INTERVAL = 5 * 60 * 1000L;

    private final List pollers;
    private Timer timer;

    public NISystemEventPollingMgr(List pollers) {
        this.pollers = pollers;
    }

    public synchronized void startPolling() {
        if (timer != null || pollers == null || pollers.isEmpty()) {
            return;
        }
        timer = new Timer("NISystemEventPolling", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                for (Object poller : pollers) {
                    ((Runnable) poller).run();
                }
            }
        }, POLLING_INTERVAL, POLLING_INTERVAL);
    }

    public synchronized void stopPolling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
