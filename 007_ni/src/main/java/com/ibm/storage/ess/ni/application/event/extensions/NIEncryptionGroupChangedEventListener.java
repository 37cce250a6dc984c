package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEncryptionGroupChangedEvents.
 */
public interface NIEncryptionGroupChangedEventListener extends NIEventListener {
}
