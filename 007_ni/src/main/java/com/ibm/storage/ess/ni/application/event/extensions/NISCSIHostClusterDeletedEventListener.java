package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostClusterDeletedEvents.
 */
public interface NISCSIHostClusterDeletedEventListener extends NIEventListener {
}
