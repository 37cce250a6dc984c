package com.ibm.storage.ess.ni.communication.extensions.reliable;

import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * The client side of the connection to the NI servers of an HMC pair. It keeps a session to each
 * HMC and sends each service call over a live one, trying the other when one is lost.
 */
public interface NIReliableCommunicationsClient {
    /**
     * Opens the sessions.
     *
     * @return NIServices.CONNECTION_SUCCESSFUL when every server answered,
     *         NIServices.CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY when one of two did
     * @throws NIUnavailableServerException when no server answered
     * @throws NIAuthenticationFailureException when a server refused the user
     */
    int connect() throws NIUnavailableServerException, NIAuthenticationFailureException;

    void disconnect();

    /** Whether a session is still open. */
    boolean checkConnection();

    /** The kind of storage system connected to (NIServices.CONNECTION_TYPE_...). */
    int getConnectionType();

    InetAddress getRevertToAddress();

    void setRevertToAddress(InetAddress revertToAddress);

    /** Opens a session to a further HMC; returns an NIServices connection status. */
    int addPeerHMCConnection(InetAddress serverAddress) throws NIUnavailableServerException,
            NIAuthenticationFailureException;

    /** 0 while the session to the HMC with the index (0 first, 1 second) is open, else 1. */
    int getStatusOfConnectionToHMC(int hmcIndex);

    /** Calls the service method on the server and returns what it returned. */
    Object send(Method method, Object[] args) throws NIServerException;

    /** Calls NIFastCCWService.connect on a session of its own and returns that session as the channel. */
    NIFastCCWIOStream openFastCCWStream(Method connect, Object[] args) throws NIServerException;

    /** Where the events that the servers send, and those about the sessions, go. */
    void setEventListener(NIEventListener listener);
}
