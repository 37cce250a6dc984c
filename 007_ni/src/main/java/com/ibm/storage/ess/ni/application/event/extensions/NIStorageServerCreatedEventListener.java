package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageServerCreatedEvents.
 */
public interface NIStorageServerCreatedEventListener extends NIEventListener {
}
