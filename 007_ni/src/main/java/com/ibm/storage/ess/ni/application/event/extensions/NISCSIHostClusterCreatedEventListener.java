package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostClusterCreatedEvents.
 */
public interface NISCSIHostClusterCreatedEventListener extends NIEventListener {
}
