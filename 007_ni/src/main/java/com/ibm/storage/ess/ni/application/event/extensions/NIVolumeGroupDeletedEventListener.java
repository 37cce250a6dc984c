package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeGroupDeletedEvents.
 */
public interface NIVolumeGroupDeletedEventListener extends NIEventListener {
}
