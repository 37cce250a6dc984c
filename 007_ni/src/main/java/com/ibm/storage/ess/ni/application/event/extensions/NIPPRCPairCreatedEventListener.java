package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPairCreatedEvents.
 */
public interface NIPPRCPairCreatedEventListener extends NIEventListener {
}
