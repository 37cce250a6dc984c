package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeGroupCreatedEvents.
 */
public interface NIVolumeGroupCreatedEventListener extends NIEventListener {
}
