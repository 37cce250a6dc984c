/*
 * Event announcing a new system event; it carries the whole NISystemEvent resource, not just its
 * ID.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;

/**
 * The system event created event.
 */
public interface NISystemEventCreatedEvent extends NIEvent {
    NISystemEvent getSystemEvent();
}
