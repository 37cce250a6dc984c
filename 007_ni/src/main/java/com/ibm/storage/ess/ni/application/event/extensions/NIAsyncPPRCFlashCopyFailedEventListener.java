package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAsyncPPRCFlashCopyFailedEvents.
 */
public interface NIAsyncPPRCFlashCopyFailedEventListener extends NIEventListener {
}
