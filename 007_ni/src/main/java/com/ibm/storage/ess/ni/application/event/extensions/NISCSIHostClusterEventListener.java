package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostClusterEvents.
 */
public interface NISCSIHostClusterEventListener extends NIEventListener {
}
