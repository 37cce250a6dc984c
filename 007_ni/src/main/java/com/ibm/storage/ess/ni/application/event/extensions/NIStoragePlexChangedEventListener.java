package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexChangedEvents.
 */
public interface NIStoragePlexChangedEventListener extends NIEventListener {
}
