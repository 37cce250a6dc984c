/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

/** Starts and stops the transfer daemon of a service. */
public class SLDTDaemon {

    public static void run(SLDTDaemonService service) {
        service.setRunning(true);
    }

    public static void stop(SLDTDaemonService service) {
        service.setRunning(false);
    }
}
