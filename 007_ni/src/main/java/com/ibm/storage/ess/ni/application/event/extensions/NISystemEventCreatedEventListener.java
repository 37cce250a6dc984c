package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISystemEventCreatedEvents.
 */
public interface NISystemEventCreatedEventListener extends NIEventListener {
}
