package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeGroupEvents.
 */
public interface NIVolumeGroupEventListener extends NIEventListener {
}
