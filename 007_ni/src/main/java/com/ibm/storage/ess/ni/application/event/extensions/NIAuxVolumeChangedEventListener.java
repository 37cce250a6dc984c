package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAuxVolumeChangedEvents.
 */
public interface NIAuxVolumeChangedEventListener extends NIEventListener {
}
