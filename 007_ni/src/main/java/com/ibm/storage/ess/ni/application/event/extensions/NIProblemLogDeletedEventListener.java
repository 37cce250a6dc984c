package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIProblemLogDeletedEvents.
 */
public interface NIProblemLogDeletedEventListener extends NIEventListener {
}
