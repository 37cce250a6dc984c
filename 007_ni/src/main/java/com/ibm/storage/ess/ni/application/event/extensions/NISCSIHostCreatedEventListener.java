package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostCreatedEvents.
 */
public interface NISCSIHostCreatedEventListener extends NIEventListener {
}
