package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIArrayChangedEvents.
 */
public interface NIArrayChangedEventListener extends NIEventListener {
}
