package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageUnitOnlineEvents.
 */
public interface NIStorageUnitOnlineEventListener extends NIEventListener {
}
