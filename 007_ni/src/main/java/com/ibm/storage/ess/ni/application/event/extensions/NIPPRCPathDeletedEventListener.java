package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPathDeletedEvents.
 */
public interface NIPPRCPathDeletedEventListener extends NIEventListener {
}
