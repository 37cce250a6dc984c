package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISystemEventExpiredEvents.
 */
public interface NISystemEventExpiredEventListener extends NIEventListener {
}
