package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouter;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterChannel;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventQueue;

/**
 * The system event manager of an HMC: opens the system event database, stores the system events
 * handed to it here or sent by the LPARs to its message router channel, through the processor,
 * which numbers them, stores them and tells the clients.
 */
public class NISystemEventManager implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventManager.class);

    /** How many system events may wait at the channel. */
    private static final int CHANNEL_BUFFER_SIZE = 10000;

    private static NISystemEventManager instance;

    private final NISystemEventQueue queue = new NISystemEventQueue("SEMANAGERQ");
    private NISystemEventDatabaseManager databaseManager;
    private NIMessageRouterChannel channel;

    public static synchronized NISystemEventManager getSystemEventManager() {
        if (instance == null) {
            instance = new NISystemEventManager();
        }
        return instance;
    }

    /** The database manager, opened with its processor and channel at the first call. */
    public synchronized NISystemEventDatabaseManager getEventDatabaseManager() {
        if (databaseManager == null) {
            databaseManager = NISystemEventDatabaseManager.getInstance();
            databaseManager.openDataBase();
            new NISystemEventProcessor(queue, databaseManager).start();
            channel = NIMessageRouter.openChannel(new NIMessageRouterAddress(
                    NIESSNIConstants.SYSTEM_EVENT_MANAGER_CHANNEL_ID, NIMessageRouterMetaData.getEssServerName()),
                    CHANNEL_BUFFER_SIZE);
            channel.getNIMessageRouterInputStream().acceptMessage();
            Thread receiver = new Thread(this, "NISystemEventManager receiver");
            receiver.setDaemon(true);
            receiver.start();
        }
        return databaseManager;
    }

    public void addSystemEvent(NISystemEventImpl event) {
        getEventDatabaseManager();
        queue.enqueueSystemEvent(event);
    }

    public void run() {
        while (true) {
            try {
                Object message = channel.getNIMessageRouterInputStream().readObject();
                if (message instanceof NISystemEventImpl) {
                    queue.enqueueSystemEvent((NISystemEventImpl) message);
                }
            } catch (InterruptedException e) {
                return;
            } catch (NIMessageRouterException e) {
                logger.debug_general("System event channel closed: " + e);
                return;
            }
        }
    }
}
