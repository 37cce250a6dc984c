package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NIInitialConfigurationEvents.
 */
public interface NIInitialConfigurationEventListener extends NIEventListener {
}
