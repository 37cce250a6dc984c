package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexCreatedEvents.
 */
public interface NIStoragePlexCreatedEventListener extends NIEventListener {
}
