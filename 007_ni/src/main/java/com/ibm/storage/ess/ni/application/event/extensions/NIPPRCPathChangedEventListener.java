package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPathChangedEvents.
 */
public interface NIPPRCPathChangedEventListener extends NIEventListener {
}
