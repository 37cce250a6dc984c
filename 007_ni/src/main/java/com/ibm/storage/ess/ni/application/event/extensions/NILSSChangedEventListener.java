package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NILSSChangedEvents.
 */
public interface NILSSChangedEventListener extends NIEventListener {
}
