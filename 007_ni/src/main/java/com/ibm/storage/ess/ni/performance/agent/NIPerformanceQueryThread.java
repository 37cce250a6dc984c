/*
 * Runs as a daemon loop. About every five minutes it lists the images known to the domain service
 * agent and, for each, calls the database manager's prepareTables and then removeExpiredSamples.
 * An exception ends the current pass, is logged, and the next pass starts after the sleep.
 * stopRunning ends the loop by clearing the flag and interrupting the thread.
 */
package com.ibm.storage.ess.ni.performance.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.performance.NIPerformanceDatabaseManager;

/**
 * Keeps the performance database of the primary HMC: every interval it prepares the sample tables of
 * each storage image that the domain service names and removes the expired samples, until
 * stopRunning().
 */
public class NIPerformanceQueryThread extends Thread {

    private static final Logger logger = NILoggerFactory.getLogger(NIPerformanceQueryThread.class);

    /**
     * The interval is 5 * 60 * 1000 = 300,000 ms.
     */
    private static final long INTERVAL_MILLIS = 5 * 60 * 1000L;

    private final NIDomainServiceAgent dsa;

    /**
     * The field is volatile so that a stopRunning call from another thread is seen at the next
     * loop check.
     */
    private volatile boolean running = true;

    public NIPerformanceQueryThread(NIDomainServiceAgent dsa) {
        super("NIPerformanceQueryThread");
        setDaemon(true);
        this.dsa = dsa;
    }

    public void run() {
        while (running) {
            try {
                if (dsa != null) {
                    for (Object o : dsa.getESSs().getResourceList()) {
                        NIESSID essId = (NIESSID) ((NIESS) o).getID();
                        NIPerformanceDatabaseManager.getInstance().prepareTables(essId);
                        NIPerformanceDatabaseManager.getInstance().removeExpiredSamples(essId);
                    }
                }
            } catch (Exception e) {
                logger.throwable(e);
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread at once rather than running
                // another pass.
                return;
            }
        }
    }

    public void stopRunning() {
        running = false;
        // The interrupt wakes a sleeping thread so that stopping does not wait up to five minutes.
        interrupt();
    }
}
