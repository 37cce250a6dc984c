package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAuxVolumeEvents.
 */
public interface NIAuxVolumeEventListener extends NIEventListener {
}
