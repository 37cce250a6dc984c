package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexDeletedEvents.
 */
public interface NIStoragePlexDeletedEventListener extends NIEventListener {
}
