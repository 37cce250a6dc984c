package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPPRCPathCreatedEvents.
 */
public interface NIPPRCPathCreatedEventListener extends NIEventListener {
}
