package com.ibm.storage.ess.ni.eventManager.client;

import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * The event server of an NI server as its clients call it: a client names the kinds of events it
 * wants (by an event of each kind); a client that names none gets every event.
 */
public interface NIEventServer {
    void setSubscriber(NIClientConnectionToken clientToken, NIEventImpl[] events) throws NIServerException;
}
