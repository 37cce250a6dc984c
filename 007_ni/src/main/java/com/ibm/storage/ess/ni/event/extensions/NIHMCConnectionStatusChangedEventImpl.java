/*
 * HMC connection-status event holding an HMC number and a status code as plain ints; unlike the
 * cached event types it rebuilds its listener array on each getListenerTypes call, and toString
 * prints both numbers.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;

/**
 * The client's connection to an HMC went down or came back; the client raises it itself.
 */
public class NIHMCConnectionStatusChangedEventImpl extends NIEventImpl implements NIHMCConnectionStatusChangedEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Both ints are stored as given with no range check; the no-arg constructor leaves them 0.
     */
    private int hmcNumber;
    private int connectionStatus;

    /** The instance the event type map keeps for the listener type. */
    public NIHMCConnectionStatusChangedEventImpl() {
    }

    public NIHMCConnectionStatusChangedEventImpl(int hmcNumber, int connectionStatus) {
        this.hmcNumber = hmcNumber;
        this.connectionStatus = connectionStatus;
    }

    public Class[] getListenerTypes() {
        // A fresh array each call, so a caller can alter the result without affecting later calls.
        Class[] base = super.getListenerTypes();
        Class[] types = new Class[base.length + 1];
        types[0] = NIHMCConnectionStatusChangedEventListener.class;
        System.arraycopy(base, 0, types, 1, base.length);
        return types;
    }

    public int getHMCNumber() {
        return hmcNumber;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public String toString() {
        // For HMC 2 and status 1 this yields "NIHMCConnectionStatusChangedEvent[HMC 2, status 1]".
        return "NIHMCConnectionStatusChangedEvent[HMC " + hmcNumber + ", status " + connectionStatus + "]";
    }
}
