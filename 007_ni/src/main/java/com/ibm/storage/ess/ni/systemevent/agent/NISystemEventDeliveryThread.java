/*
 * A daemon thread that drains the system event queue with timed waits and hands each event on,
 * until shutDown stops it. When NIAgentProperties.is2107MC() is true, no channel is opened and
 * each event goes straight to the local NISystemEventManager. Otherwise one message router channel
 * is opened at start, used for every event, and closed once the loop ends. Each event is offered
 * to HMC1 and then HMC2, stopping at the first one that reports it delivered.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIAgentProperties;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouter;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterChannel;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterReturnStatus;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.NISystemEventManager;

import java.io.IOException;

/**
 * Delivers the generated system events to the system event manager that stores them: on an HMC
 * the manager of this process, from an LPAR the managers of the HMCs over the message router.
 */
public class NISystemEventDeliveryThread extends Thread {
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventDeliveryThread.class);

    /**
     * Wait in milliseconds for one dequeue, so the running flag is rechecked at least every 3
     * seconds.
     */
    private static final long DEQUEUE_INTERVAL = 3000;

    private final NISystemEventQueue systemEventQueue;
    private final NISystemEventAgent agent;
    /**
     * Volatile so that a shutDown called from another thread ends the loop.
     */
    private volatile boolean running = true;

    public NISystemEventDeliveryThread(NISystemEventQueue systemEventQueue, NISystemEventAgent agent) {
        super("NISystemEventDeliveryThread");
        setDaemon(true);
        this.systemEventQueue = systemEventQueue;
        this.agent = agent;
    }

    public void run() {
        NIMessageRouterChannel channel = null;
        // A null channel means local delivery in the loop below.
        if (!NIAgentProperties.is2107MC()) {
            channel = NIMessageRouter.openChannel(new NIMessageRouterAddress(
                    NIESSNIConstants.SYSTEM_EVENT_AGENT_CHANNEL_ID, NIMessageRouterMetaData.getEssServerName()), 1);
        }
        while (running) {
            try {
                NISystemEventImpl event = systemEventQueue.dequeueSystemEvent(DEQUEUE_INTERVAL);
                // Null means the wait timed out with no event.
                if (event == null) {
                    continue;
                }
                if (channel == null) {
                    NISystemEventManager.getSystemEventManager().addSystemEvent(event);
                } else {
                    deliverToHMCs(channel, event);
                }
            } catch (InterruptedException e) {
                // The interrupt from shutDown leaves the loop without returning, so the channel is
                // still closed below.
                break;
            } catch (RuntimeException e) {
                // The failed event is dropped, and the thread goes on with the next one.
                logger.throwable(e);
            }
        }
        if (channel != null) {
            NIMessageRouter.closeNIMessageRouterChannel(channel);
        }
    }

    private void deliverToHMCs(NIMessageRouterChannel channel, NISystemEventImpl event) {
        // The order matters: if HMC1 reports DELIVERED, nothing is sent to HMC2.
        String[] hmcs = { NIESSNIConstants.HMC1_SERVER_NAME, NIESSNIConstants.HMC2_SERVER_NAME };
        for (String hmc : hmcs) {
            try {
                NIMessageRouterReturnStatus status = channel.getNIMessageRouterOutputStream().send(
                        new NIMessageRouterAddress(NIESSNIConstants.SYSTEM_EVENT_MANAGER_CHANNEL_ID, hmc), event);
                // Any other status, or an IOException, moves on to the next HMC.
                if (status.getStatus() == NIMessageRouterReturnStatus.DELIVERED) {
                    return;
                }
            } catch (IOException e) {
                logger.debug_general("System event not sent to " + hmc + ": " + e);
            }
        }
        // Reached only when neither HMC took the event; it is not queued again.
        logger.warning("System event " + event + " reached no HMC");
    }

    public void shutDown() {
        // The interrupt ends a wait that is in progress, and the cleared flag stops the next
        // iteration.
        running = false;
        interrupt();
    }
}
