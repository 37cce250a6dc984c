package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostPortChangedEvents.
 */
public interface NISCSIHostPortChangedEventListener extends NIEventListener {
}
