package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPairDeletedEvents.
 */
public interface NIPPRCPairDeletedEventListener extends NIEventListener {
}
