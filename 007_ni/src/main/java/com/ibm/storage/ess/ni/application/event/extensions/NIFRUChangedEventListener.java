package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFRUChangedEvents.
 */
public interface NIFRUChangedEventListener extends NIEventListener {
}
