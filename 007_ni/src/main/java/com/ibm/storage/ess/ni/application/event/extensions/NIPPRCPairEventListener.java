package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPairEvents.
 */
public interface NIPPRCPairEventListener extends NIEventListener {
}
