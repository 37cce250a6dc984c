package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEncryptionGroupCreatedEvents.
 */
public interface NIEncryptionGroupCreatedEventListener extends NIEventListener {
}
