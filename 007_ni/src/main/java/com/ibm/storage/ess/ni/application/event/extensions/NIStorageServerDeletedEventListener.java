package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageServerDeletedEvents.
 */
public interface NIStorageServerDeletedEventListener extends NIEventListener {
}
