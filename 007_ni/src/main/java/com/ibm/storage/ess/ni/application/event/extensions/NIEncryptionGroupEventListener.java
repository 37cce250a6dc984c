package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEncryptionGroupEvents.
 */
public interface NIEncryptionGroupEventListener extends NIEventListener {
}
