package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAuxVolumeDataStateChangeEvents.
 */
public interface NIAuxVolumeDataStateChangeEventListener extends NIEventListener {
}
