package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFlashCopyChangedEvents.
 */
public interface NIFlashCopyChangedEventListener extends NIEventListener {
}
