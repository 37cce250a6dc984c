package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIEnclosureChangedEvents.
 */
public interface NIEnclosureChangedEventListener extends NIEventListener {
}
