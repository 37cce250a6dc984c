package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;

import java.util.List;

/**
 * Turns the data a grouped system event keeps for its single events back into those events.
 */
public interface NISystemEventExtractor {
    /** The single system events, NISystemEventImpls, of the grouped event. */
    List extractEvents(Object eventData, NIGroupedSystemEvent groupedEvent);
}
