package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAuxVolumeCreatedEvents.
 */
public interface NIAuxVolumeCreatedEventListener extends NIEventListener {
}
