/*
 * Declares the calls a client makes on the ESSNI server itself. They cover the server's clients,
 * its command timeout and retry settings, its activity and status, usage logging and shutdown.
 * Every call but getStatusOfConnectionToHMC declares the same four exceptions: unavailable,
 * server, unsupported and unauthorized. A caller must therefore handle a refused or unreachable
 * server on each of them.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

/**
 * The ESSNI server itself: its clients, its settings and the state of its connections.
 */
public interface NIESSNIService {
    /**
     * Returns an array of client descriptors, the same type that whoami, who and whoOnServer
     * return.
     */
    NIClientDescriptor[] getConnectedClients() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIClientDescriptor whoami() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Read together with setCommandTimeout. The interface fixes no unit or range for the value.
     */
    long getCommandTimeout() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    void setCommandTimeout(long newValue) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Pairs with setRetryAmount. No range is declared here, so an implementation decides how zero
     * or negative counts are handled.
     */
    int getRetryAmount() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    void setRetryAmount(int newValue) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    int getNumberOfActiveCommands() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    boolean isOnlineAvailable() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Declares the same exceptions as the queries, so a refused or failed shutdown reaches the
     * caller as one of them.
     */
    void stopServer() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Status of the connection to the HMC with the given index (0 for the first, 1 for the
     * second): 0 while it is up, another value when it is not. The client answers it itself.
     */
    int getStatusOfConnectionToHMC(int hmcIndex) throws NIUnsupportedException;

    /**
     * Gives the descriptor array with the same element type as getConnectedClients, with no
     * parameter to narrow it.
     */
    NIClientDescriptor[] who() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    void logUsage(String message) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    int getESSNIServerStatus() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * A parameterless sibling of who that also returns an array of client descriptors.
     */
    NIClientDescriptor[] whoOnServer() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
