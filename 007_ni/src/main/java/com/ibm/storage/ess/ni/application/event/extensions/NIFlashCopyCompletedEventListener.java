package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFlashCopyCompletedEvents.
 */
public interface NIFlashCopyCompletedEventListener extends NIEventListener {
}
