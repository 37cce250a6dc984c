package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIPeerDeletedEvents.
 */
public interface NIPeerDeletedEventListener extends NIEventListener {
}
