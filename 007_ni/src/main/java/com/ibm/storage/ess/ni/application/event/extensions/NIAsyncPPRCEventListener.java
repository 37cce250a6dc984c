package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAsyncPPRCEvents.
 */
public interface NIAsyncPPRCEventListener extends NIEventListener {
}
