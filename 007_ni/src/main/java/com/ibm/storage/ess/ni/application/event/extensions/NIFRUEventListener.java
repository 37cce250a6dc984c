package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFRUEvents.
 */
public interface NIFRUEventListener extends NIEventListener {
}
