package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArrayCreatedEvents.
 */
public interface NIArrayCreatedEventListener extends NIEventListener {
}
