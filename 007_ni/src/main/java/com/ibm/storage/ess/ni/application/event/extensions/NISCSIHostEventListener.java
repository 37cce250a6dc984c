package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostEvents.
 */
public interface NISCSIHostEventListener extends NIEventListener {
}
