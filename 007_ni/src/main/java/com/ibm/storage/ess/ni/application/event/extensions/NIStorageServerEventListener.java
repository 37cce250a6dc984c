package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageServerEvents.
 */
public interface NIStorageServerEventListener extends NIEventListener {
}
