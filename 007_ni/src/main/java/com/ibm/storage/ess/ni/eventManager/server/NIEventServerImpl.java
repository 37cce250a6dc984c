package com.ibm.storage.ess.ni.eventManager.server;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.server.NIClientConnection;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.client.NIEventServer;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.services.NIDomainService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The event server of the NI server: keeps which kinds of events each client subscribed to and
 * sends each forwarded event to the connected clients that want it.
 */
public class NIEventServerImpl implements NIEventServer {
    private static final Logger logger = NILoggerFactory.getLogger(NIEventServerImpl.class);

    private static NIEventServerImpl instance;
    private static NIEventForwarder forwarder;

    private final Map<NIClientConnectionToken, NIEventImpl[]> subscriptions =
            new HashMap<NIClientConnectionToken, NIEventImpl[]>();
    private NIDomainService domainService;

    public static synchronized NIEventServerImpl getInstance() {
        if (instance == null) {
            instance = new NIEventServerImpl();
            forwarder = new NIEventForwarder(instance);
        }
        return instance;
    }

    /** Where the server's parts hand their events. */
    public static synchronized NIEventForwarder getForwarder() {
        getInstance();
        return forwarder;
    }

    /** The domain service the events of the storage units are told apart by. */
    public void setDomainService(NIDomainService domainService) {
        this.domainService = domainService;
    }

    public NIDomainService getDomainService() {
        return domainService;
    }

    public synchronized void setSubscriber(NIClientConnectionToken clientToken, NIEventImpl[] events) {
        subscriptions.put(clientToken, events);
    }

    private synchronized boolean wants(NIClientConnectionToken token, NIEventImpl event) {
        NIEventImpl[] kinds = subscriptions.get(token);
        if (kinds == null || kinds.length == 0) {
            return true;
        }
        for (NIEventImpl kind : kinds) {
            if (kind.getClass().isInstance(event)) {
                return true;
            }
        }
        return false;
    }

    /** Sends the event to each connected client that wants it (a session turned into a channel is no event client). */
    void deliver(NIEventImpl event) {
        NICommunicationServer server;
        try {
            server = NICommunicationServer.getInstanceOf();
        } catch (IOException e) {
            return;
        }
        for (NIClientDescriptor client : server.getConnectedClients()) {
            if (wants(client.getToken(), event)) {
                NIClientConnection connection = server.getClient(client.getToken());
                try {
                    if (connection != null && !connection.isChannel()) {
                        connection.handleLowLevelCommunication(event, null);
                    }
                } catch (IOException e) {
                    logger.debug_general("Event not sent to " + client + ": " + e);
                }
            }
        }
    }
}
