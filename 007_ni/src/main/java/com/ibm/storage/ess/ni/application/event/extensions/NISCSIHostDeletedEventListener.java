package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostDeletedEvents.
 */
public interface NISCSIHostDeletedEventListener extends NIEventListener {
}
