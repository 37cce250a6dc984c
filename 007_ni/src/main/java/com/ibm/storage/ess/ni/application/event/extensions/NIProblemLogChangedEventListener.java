package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIProblemLogChangedEvents.
 */
public interface NIProblemLogChangedEventListener extends NIEventListener {
}
