package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NILSSCreatedEvents.
 */
public interface NILSSCreatedEventListener extends NIEventListener {
}
