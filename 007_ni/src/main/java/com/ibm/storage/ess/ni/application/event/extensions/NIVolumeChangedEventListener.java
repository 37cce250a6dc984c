package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeChangedEvents.
 */
public interface NIVolumeChangedEventListener extends NIEventListener {
}
