package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFlashCopyCreatedEvents.
 */
public interface NIFlashCopyCreatedEventListener extends NIEventListener {
}
