package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeCreatedEvents.
 */
public interface NIVolumeCreatedEventListener extends NIEventListener {
}
