/*
 * Adds and removes listeners for the storage system's events. Both calls declare the same four
 * exceptions, so registration and removal fail in the same ways.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

/**
 * Delivers the events of the storage system to the listeners added to it.
 */
public interface NIEventService {
    void addListener(NIEventListener listener) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The counterpart of addListener, taking the same listener type. A failed removal must be
     * handled like a failed add.
     */
    void removeListener(NIEventListener listener) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
