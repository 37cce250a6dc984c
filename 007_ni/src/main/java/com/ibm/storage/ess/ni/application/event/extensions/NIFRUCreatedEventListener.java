package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFRUCreatedEvents.
 */
public interface NIFRUCreatedEventListener extends NIEventListener {
}
