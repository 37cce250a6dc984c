package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageFacilityCreatedEvents.
 */
public interface NIStorageFacilityCreatedEventListener extends NIEventListener {
}
