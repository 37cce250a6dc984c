package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The connection of the client to one of the HMCs went down or came back.
 */
public interface NIHMCConnectionStatusChangedEvent extends NIEvent {
    /** 0 for the first HMC, 1 for the second. */
    int getHMCNumber();

    /** 0 when the connection is up, another value when it is down. */
    int getConnectionStatus();
}
