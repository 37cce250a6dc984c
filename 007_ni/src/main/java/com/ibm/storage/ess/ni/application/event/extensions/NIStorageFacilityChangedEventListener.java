package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageFacilityChangedEvents.
 */
public interface NIStorageFacilityChangedEventListener extends NIEventListener {
}
