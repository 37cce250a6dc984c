package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIESSChangedEvents.
 */
public interface NIESSChangedEventListener extends NIEventListener {
}
