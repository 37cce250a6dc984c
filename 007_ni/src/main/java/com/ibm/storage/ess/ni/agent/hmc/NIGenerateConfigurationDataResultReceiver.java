/*
 * Polls the communicator on a daemon thread, up to a second at a time, and passes each response it
 * gets to NIFileManagementServiceAgent.processCommand. It stops when shutdown clears the flag and
 * interrupts it; other exceptions are logged and polling goes on.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

/**
 * Receives the LPARs' responses to the configuration data commands of
 * NIFileManagementServiceAgent.exportConfigurationData and hands each to the agent, until shut down.
 */
public class NIGenerateConfigurationDataResultReceiver extends Thread {

    private static final Logger logger = NILoggerFactory.getLogger(NIGenerateConfigurationDataResultReceiver.class);

    private final NIMRCommandCommunicator communicator;

    /**
     * Volatile, so the loop sees the flag that shutdown clears from another thread.
     */
    private volatile boolean running = true;

    public NIGenerateConfigurationDataResultReceiver(NIMRCommandCommunicator communicator) {
        super("NIGenerateConfigurationDataResultReceiver");
        setDaemon(true);
        this.communicator = communicator;
    }

    public void run() {
        while (running) {
            try {
                // A null result means nothing arrived within the second; the loop then checks the
                // flag again.
                NICommand response = communicator.receive(1000L);
                if (response != null) {
                    NIFileManagementServiceAgent.processCommand(response);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.throwable(e);
                continue;
            }
        }
    }

    public void shutdown() {
        running = false;
        // An InterruptedException thrown by receive ends run at once, without waiting for the next
        // flag check.
        interrupt();
    }
}
