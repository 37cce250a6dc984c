package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIAuxVolumeDeletedEvents.
 */
public interface NIAuxVolumeDeletedEventListener extends NIEventListener {
}
