package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEncryptionGroupDeletedEvents.
 */
public interface NIEncryptionGroupDeletedEventListener extends NIEventListener {
}
