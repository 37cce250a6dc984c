package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostPortDeletedEvents.
 */
public interface NISCSIHostPortDeletedEventListener extends NIEventListener {
}
