package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageServerChangedEvents.
 */
public interface NIStorageServerChangedEventListener extends NIEventListener {
}
