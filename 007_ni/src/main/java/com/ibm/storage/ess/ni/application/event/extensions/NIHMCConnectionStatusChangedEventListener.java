package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIHMCConnectionStatusChangedEvents.
 */
public interface NIHMCConnectionStatusChangedEventListener extends NIEventListener {
}
