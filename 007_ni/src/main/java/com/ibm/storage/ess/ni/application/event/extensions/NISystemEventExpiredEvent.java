/*
 * Event listing the IDs of expired system events; one event can cover several expired entries at
 * once.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

/**
 * The system event expired event.
 */
public interface NISystemEventExpiredEvent extends NIEvent {
    NISystemEventID[] getSystemEventIDs();
}
