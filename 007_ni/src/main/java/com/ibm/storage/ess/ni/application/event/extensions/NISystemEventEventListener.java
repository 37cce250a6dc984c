package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISystemEventEvents.
 */
public interface NISystemEventEventListener extends NIEventListener {
}
