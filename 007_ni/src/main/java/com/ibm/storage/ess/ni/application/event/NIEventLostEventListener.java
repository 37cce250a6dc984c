package com.ibm.storage.ess.ni.application.event;

/**
 * Receives notice that events were lost on the way to the client.
 */
public interface NIEventLostEventListener extends NIEventListener {
}
