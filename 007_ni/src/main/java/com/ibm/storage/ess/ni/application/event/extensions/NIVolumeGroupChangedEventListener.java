package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeGroupChangedEvents.
 */
public interface NIVolumeGroupChangedEventListener extends NIEventListener {
}
