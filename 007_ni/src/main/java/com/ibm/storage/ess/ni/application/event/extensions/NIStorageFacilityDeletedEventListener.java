package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageFacilityDeletedEvents.
 */
public interface NIStorageFacilityDeletedEventListener extends NIEventListener {
}
