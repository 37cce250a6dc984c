package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostClusterChangedEvents.
 */
public interface NISCSIHostClusterChangedEventListener extends NIEventListener {
}
