/*
 * Wraps a reliable communications client of its own for a single server address, with unknown
 * client name and ID and no revert-to address or GUI protocol. Connect, disconnect and the
 * connection check go straight to it. Callers connect first, then call services through the
 * transport.
 */
package com.ibm.storage.ess.ni.communication.client;

import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClient;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClientImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.net.InetAddress;

/**
 * The connection to the NI server of a 2105 storage system (port 1718). The events the server
 * sends go to the given listener.
 */
public class NICommunicationClient {
    public static final int PORT_2105 = 1718;

    private final NIReliableCommunicationsClient client;

    public NICommunicationClient(InetAddress serverAddress, NIEventListener eventListener,
            NIAuthenticationInfo securityInfo) {
        // getDistinctInstance rather than getInstance, so two clients for the same server and user
        // share neither sessions nor event listener; passing this port rather than the default
        // keeps getServerPort from choosing one by security mode.
        client = NIReliableCommunicationsClientImpl.getDistinctInstance(new InetAddress[] { serverAddress },
                securityInfo, NIServices.CLIENT_UNKNOWN, NIServices.CLIENT_UNKNOWN, PORT_2105, null, null);
        client.setEventListener(eventListener);
    }

    public void connect() throws NIUnavailableServerException, NIAuthenticationFailureException {
        // The returned connection status is dropped; failure shows only as the thrown exceptions.
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public boolean checkConnection() {
        return client.checkConnection();
    }

    /** The connection the services of the 2105 server are called over. */
    public NIReliableCommunicationsClient getTransport() {
        return client;
    }
}
