package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStoragePlexEvents.
 */
public interface NIStoragePlexEventListener extends NIEventListener {
}
