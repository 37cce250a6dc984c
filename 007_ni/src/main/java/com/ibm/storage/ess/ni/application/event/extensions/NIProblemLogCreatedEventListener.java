package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIProblemLogCreatedEvents.
 */
public interface NIProblemLogCreatedEventListener extends NIEventListener {
}
