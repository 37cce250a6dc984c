package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPairChangedEvents.
 */
public interface NIPPRCPairChangedEventListener extends NIEventListener {
}
