package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISystemEventSeverityChangedEvents.
 */
public interface NISystemEventSeverityChangedEventListener extends NIEventListener {
}
