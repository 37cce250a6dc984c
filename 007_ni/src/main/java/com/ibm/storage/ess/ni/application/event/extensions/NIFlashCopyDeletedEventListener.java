package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIFlashCopyDeletedEvents.
 */
public interface NIFlashCopyDeletedEventListener extends NIEventListener {
}
