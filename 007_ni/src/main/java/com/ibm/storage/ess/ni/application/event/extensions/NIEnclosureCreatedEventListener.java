package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEnclosureCreatedEvents.
 */
public interface NIEnclosureCreatedEventListener extends NIEventListener {
}
