package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexDiscontinuedEvents.
 */
public interface NIStoragePlexDiscontinuedEventListener extends NIEventListener {
}
