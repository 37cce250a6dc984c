package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEventListener;

/**
 * Receives NISCSIHostPortEvents.
 */
public interface NISCSIHostPortEventListener extends NIEventListener {
}
