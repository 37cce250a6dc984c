package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexInitiatedEvents.
 */
public interface NIStoragePlexInitiatedEventListener extends NIEventListener {
}
