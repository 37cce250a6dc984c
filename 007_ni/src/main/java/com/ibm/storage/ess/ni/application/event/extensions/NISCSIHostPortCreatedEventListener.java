package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostPortCreatedEvents.
 */
public interface NISCSIHostPortCreatedEventListener extends NIEventListener {
}
