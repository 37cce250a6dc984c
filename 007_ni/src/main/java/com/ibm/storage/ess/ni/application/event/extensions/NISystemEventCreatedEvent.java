package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The system event created event.
 */
public interface NISystemEventCreatedEvent extends NIEvent {
}
