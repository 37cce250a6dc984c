package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIStorageFacilityEvents.
 */
public interface NIStorageFacilityEventListener extends NIEventListener {
}
