/*
 * Runs one daemon thread that sleeps for the configured wait and then sends a heartbeat to each
 * connection. start and stop are synchronized and switch the volatile running flag that the loop
 * reads.
 */
package com.ibm.csm.server.connections;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

/**
 * Checks the host connections at a steady pace: every csm.server.connection.monitor.wait
 * milliseconds each connection gets a heartbeat, which finds lost connections and reconnects.
 */
public class ConnectionMonitor implements Runnable {

    private static final long DEFAULT_WAIT = 60000L;

    private final Connections connections;

    private Thread thread = null;

    private volatile boolean running = false;

    public ConnectionMonitor(Connections connections) {
        this.connections = connections;
    }

    public synchronized void start() {
        // A second start while running returns early, so only one monitor thread exists.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "ConnectionMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            // The interrupt wakes the thread from its sleep so it sees running false and exits
            // without waiting out the interval.
            thread.interrupt();
            thread = null;
        }
    }

    public void run() {
        while (running) {
            try {
                // The wait is read on every pass, so a changed setting applies from the next
                // sleep; when it is unset the wait is 60000 ms, one minute.
                Thread.sleep(CSMConfiguration.get(CSMConfiguration.CONNECTION_MONITOR_WAIT, DEFAULT_WAIT));
            } catch (InterruptedException e) {
                // An interrupt goes back to the loop test, so only a stop ends the loop.
                continue;
            }
            if (!running) {
                break;
            }
            try {
                for (Connection connection : connections.getAllConnections()) {
                    connections.doHeartbeat(connection);
                }
            } catch (Throwable t) {
                // the monitor keeps running whatever a pass meets
                Log.exception(this, "run", t);
            }
        }
    }
}
