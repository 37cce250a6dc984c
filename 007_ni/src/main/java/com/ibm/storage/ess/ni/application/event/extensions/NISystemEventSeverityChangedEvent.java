/*
 * Event reporting that one system event's severity changed, giving its ID and only the new
 * severity as an integer code.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

/**
 * The system event severity changed event.
 */
public interface NISystemEventSeverityChangedEvent extends NIEvent {
    NISystemEventID getSystemEventID();

    int getNewSeverity();
}
