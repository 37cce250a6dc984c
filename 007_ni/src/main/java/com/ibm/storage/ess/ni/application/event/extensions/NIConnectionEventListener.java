package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIConnectionEvents.
 */
public interface NIConnectionEventListener extends NIEventListener {
}
