package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIVolumeDataStateChangeEvents.
 */
public interface NIVolumeDataStateChangeEventListener extends NIEventListener {
}
